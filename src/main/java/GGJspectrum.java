/*
 * A two-player Pong game in which each paddle follows one player's face, found by OpenCV Haar
 * cascade detection in a webcam image. captureEvent shrinks each camera frame into a half-size
 * image. draw runs face detection on that image every frame and picks one of four screens:
 * welcome, countdown, play or game over. The choice depends on how many faces are seen, the
 * starting flag and the scores. During play the paddle fields take the face heights, each Ball
 * moves against those fields, and a point goes through Score, which puts every ball back at the
 * centre.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import de.looksgood.ani.Ani;

import gab.opencv.OpenCV;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.video.Capture;

public class GGJspectrum extends PApplet {

  Minim minim;
  AudioPlayer musicintro, musicgame, musicend;
  Capture video;
  OpenCV opencv;

  Ball ball;
  int paddleLeftPosition = 300;
  int paddleRightPosition = 300;
  float speed = 3;
  boolean wpress = false;
  int leftState = 0;
  int rightState = 0;
  int lScore = 0;
  int rScore = 0;
  /**
   * Extra speed added to every ball at once. Angle raises it by 1.5 on a hit near a paddle's top,
   * and draw clears it 2000 ms after the last such hit.
   */
  float boost = 0;
  float boostTimer;
  ArrayList<Ball> balls = new ArrayList<Ball>();

  /**
   * 0 welcome, 1 countdown, 2 play, 3 game over. draw works it out again at the start of every
   * frame.
   */
  int status = 0;

  PFont titleFont;

  int waitTime;

  int numPlayers = 0;

  int elapsedTime;

  boolean playerOneFound, playerTwoFound, starting;

  //Animation Vars
  float titleX = width / 2;
  /**
   * Ani tweens these fields by looking up their names, so a renamed field must also be renamed in
   * the strings passed to Ani.to.
   */
  float titleY = -100;

  float subX = 800;
  float subY = 1000;

  float faceFoundTextX = 800;
  float faceFoundTextY = 450;

  float countDownY = 400;
  boolean  beginGameTimer;
  boolean startingCd;

  /**
   * Camera-to-detection ratio: a 640x480 frame is detected at 320x240, and face y is multiplied
   * back by this factor to get paddle y.
   */
  int scale = 2;

  PImage smaller;
 

  public void settings() {
    size(1600, 900);
  }

  public void setup() {
    frameRate(60);

    minim = new Minim(this);
    musicintro = minim.loadFile("musicintro.mp3");
    musicgame = minim.loadFile("musicgame.wav");
    musicend = minim.loadFile("musicend.wav");

    video = new Capture(this, 640, 480);
    video.start();


    opencv = new OpenCV(this, video.width / scale, video.height / scale);
    opencv.loadCascade("haarcascade_frontalface_alt.xml");
    smaller = createImage(opencv.width, opencv.height, RGB);

    balls.add(new Ball(400, 300, 10)); 

    titleFont = createFont("pixelated.ttf", 64);

    Ani.init(this);

    // The intro and game tracks loop from the start but stay muted, so switching screens only
    // mutes or unmutes them. The end track waits paused until game over.
    musicintro.loop();
    musicgame.loop();

    musicintro.mute();
    musicgame.mute();
    musicend.pause();
  }

  public void draw() { 

    opencv.loadImage(smaller);
    Rectangle[] faces = opencv.detect();
    // The camera faces the players, so the player at the screen's left is the face furthest right
    // in its image. Sorting right first gives faces[0] to the left paddle in every frame.
    Arrays.sort(faces, (a, b) -> b.x - a.x);


    // Three faces make playerOneFound true and playerTwoFound false, because two players needs
    // exactly two faces.
    playerOneFound = faces.length > 0;
    playerTwoFound = faces.length == 2;

    // Any case not listed keeps last frame's status. For example, losing a face mid-game leaves
    // status at 2, which is when the "Player Lost" message shows.
    if (playerOneFound==true && playerTwoFound==true && starting==false) {
      status=1;
    } else if (playerOneFound==true && playerTwoFound==true && starting==true) {
      status =2;
    } else if (playerOneFound==false && starting==false) {
      status = 0;
    }
    // Checked last so a score of 20 overrides every other screen on each frame.
    if (rScore >= 20 || lScore >= 20) {
      status=3;
    }

    switch (status) {
      //Welcome Screen
    case 0: 
    
    musicintro.unmute();
    musicgame.mute();
    musicend.mute();
    musicend.pause();
    
      background(0, 0, 0);
      Ani.to(this, 1, "titleX", width / 2);
      Ani.to(this, 1, "titleY", height / 2 - 50);
      textSize(64);
      textFont(titleFont);
      textAlign(CENTER, CENTER);
      text("Welcome.", titleX, titleY);

      // Counts frames, so at 60 fps the subtitle and face count appear after about 1.7 seconds.
      waitTime++;

      if (waitTime > 100) {
        Ani.to(this, 1, "subY", height / 1.8f);
        textSize(24);
        text("Find a friend and face the screen to get started", subX, subY);


        Ani.to(this, 1, "faceFoundTextX", width / 2);
        Ani.to(this, 1, "faceFoundTextY", 800);
        textAlign(CENTER, CENTER);
        textFont(titleFont);

        textSize(24);
        numPlayers = faces.length;
        text(numPlayers + " of 2 people found", faceFoundTextX, faceFoundTextY);

        starting = false;
        // Arms case 1 to clear the screen and restart elapsedTime on its first frame.
        beginGameTimer = true;
      }

      break;
      //Count down
    case 1: 
      if (beginGameTimer == true) {
        background(0, 0, 0); 
        elapsedTime = 0;
      }
      beginGameTimer = false;
      elapsedTime ++; 

      if (elapsedTime < 100) {
        textSize(64);
        text("Get Ready!", width / 2, height / 2);
        textSize(24);
        text("Move your head to control the paddle", width / 2, height / 2 -200);
      }
      // Each number is drawn on one exact frame only and stays visible because the background is
      // not cleared until the next step. "3" shows from frame 100 to 199, and play starts at 400,
      // about 6.7 s.
      if (elapsedTime == 100) {
        background(0, 0, 0); 
        textSize(32);
        textSize(64);
        text("3", width / 2, height / 2);
        textSize(24);
        text("Move your head to control the paddle", width / 2, height / 2 -200);
      } else if (elapsedTime == 200) {
        background(0, 0, 0);
        textSize(64);
        text("2", width / 2, height / 2);
        textSize(24);
        text("Move your head to control the paddle", width / 2, height / 2 -200);
      } else if (elapsedTime == 300) {
        background(0, 0, 0);
        textSize(64);
        text("1", width / 2, height / 2);
        textSize(24);
        text("Move your head to control the paddle", width / 2, height / 2 -200);
      } else if (elapsedTime == 400) {
        starting = true;
      }
      break;
      //Main Game
    case 2: 
    musicintro.mute();
    musicgame.unmute();
    musicend.pause(); 
      background(0, 0, 0);

      if ((playerOneFound==false || playerTwoFound==false) && starting == true) {
        textSize(20);
        textAlign(CENTER, CENTER);
        text("Player Lost. Reposition on screen", width / 2, (height/2 -200));
      }


      textSize(64);
      // Doubling the scale lets the game use an 800x450 field on the 1600x900 window, matching the
      // ball's 800 and 450 bounds.
      scale(2.0f);
      rectMode(CENTER);
      color(0, 0, 0);

      for (int i = 0; i < faces.length; i++) {
      }
      // Paddles update only with exactly two faces, otherwise they keep their last height.
      // rectMode(CENTER) centres each 100-tall paddle on that height.
      if (faces.length == 2) {
        fill(color(255));
        rect(15, faces[0].y * scale, 10, 100);
        rect(780, faces[1].y * scale, 10, 100);
        paddleLeftPosition = (faces[0].y * scale);
        paddleRightPosition = (faces[1].y * scale);
      }

      // update can call Score, which moves every ball back to the centre in the middle of this
      // loop.
      for (int g = 0; g < balls.size(); g++) {
        Ball part = balls.get(g);
        part.update();
        part.render();
      }

      fill(color(255, 255, 255, 125));
      rect(400, 0, 4, 450);
      textSize(20);
      fill(color(255));
      text(lScore, 40, 40);
      text(rScore, 760, 40);


      if (boost <= 0 || millis() >= boostTimer + 2000) {
        boost =0;
      } 
      break; 
      //Game Over Screen
    case 3: 
      background(0, 0, 0);
      text("Game over", width / 2, height / 2);
      musicintro.mute();
      musicgame.mute();
      
      // Without this guard the end track would restart on every game-over frame.
      if(musicend.isPlaying() == false){
        musicend.unmute();
        musicend.rewind();
        musicend.play();
      }
      
      textSize(20);
      fill(color(255));
      text(lScore, (width/2 - 40), (height/2 + 60));
      text(rScore, (width/2 + 40), (height/2 + 60));
      break;
    }
  }

  /**
   * Event 0 counts for the left player and is raised when a ball passes x 800. Event 1 counts for
   * the right player when a ball passes x 0.
   */
  public void Score(int event) {
    switch(event) {
    case 0: // Left  
      lScore++;
      break;
    case 1: // Right
      rScore++;
      break;
    case 2: // Reset
      lScore = 0;
      rScore = 0;
      break;
    }
    // Every scoring event puts all balls back at the field centre (400, 225) with a fresh start
    // direction and the start speed of 10.
    for (int g = 0; g < balls.size(); g++) {
      Ball part = balls.get(g);
      part.x = 400;
      part.y = 225;
      part.d = part.startDirection();
      part.s = 10;
    }
  }

  // Downscale each camera frame for faster face detection
  public void captureEvent(Capture c) {
    // Copying with resizing shrinks the 640x480 frame to the size of smaller before draw detects
    // on it.
    video.read();
    smaller.copy(video, 0, 0, video.width, video.height, 0, 0, smaller.width, smaller.height);
    smaller.updatePixels();
  }

  /**
   * d is an angle where x moves by sin(d) and y by cos(d), so d = 0 moves straight down and PI/2
   * moves right.
   */
  class Ball {

    float x, y;     // Position
    float d;        // Angle
    float s;        // Speed
    float r;        // Radius
    boolean fresh;  

    Ball (float xInit, float yInit, float sInit) {
      x = xInit;
      y = yInit;
      d = startDirection();
      s = sInit;
      r = 5;
    }

    public void update() {

      x = x + (s + boost) * sin(d);
      y = y + (s + boost) * cos(d);

      // y is pulled back inside before reflecting so the ball cannot stay past the wall and bounce
      // again next frame.
      if (y - r <= 0) {
        y = r;
        Collide(true);
      } else if (y + r >= 450) {
        y = 450 - r;
        Collide(true);
      }

      // The hit zone reaches 55 above and below the paddle centre, slightly more than the drawn
      // half-height of 50.
      if (5 < x && x < 25 && (paddleLeftPosition - 55) < y && y < (paddleLeftPosition + 55)) {

        // Setting x to 30 moves the ball outside the 5–25 zone, so one hit is not counted twice.
        x = 25 + r;
        Collide(false);
        Angle(paddleLeftPosition);
      } else if (770 < x && x < 790 && (paddleRightPosition - 55) < y && y < (paddleRightPosition + 55)) {
        x = 770 - r;
        Collide(false);
        Angle(paddleRightPosition);
      } else if (800 < x) {
        Score(0);
      } else if (x < 0) {
        Score(1);
      }

      // Collide and Angle can push d outside 0 to TWO_PI. For example, PI - d is negative for any
      // d above PI.
      if (d < 0) {
        d = d + TWO_PI;
      } else if (d > TWO_PI) {
        d = d - TWO_PI;
      }
    }

    public void render() {
      noStroke();
      fill(255);
      rectMode(RADIUS);
      rect(x, y, r, r);
      rectMode(CORNER);
    }

    public void Collide(boolean wall) {
      if (wall) {
        // PI - d flips the cos term and so reverses vertical motion. TWO_PI - d flips the sin
        // term, reversing horizontal motion and adding 0.5 speed.
        d = PI - d;
      } else {
        d = TWO_PI - d;
        s = s + 0.5f;
      }
    }

    public void Angle(int paddleY) {
      if (paddleY +5 < y && y < paddleY + 30) {
        boost = boost + 1.5f;
        boostTimer = millis();
      }
      // y = paddleY + 50 adds 32.5 / 66.845, about 0.49 rad. Hits above paddleY + 17.5 turn d the
      // other way.
      d += (y - (paddleY + 17.5f)) / 66.845f;
      // These limits keep the ball within PI/10 of vertical at most, moving right after a
      // left-half hit (PI/10 to 9PI/10) and left after a right-half hit (11PI/10 to 19PI/10).
      if (9 * PI / 10 < d && x < 400) {
        d = 9 * PI / 10;
      } else if (d < 11 * PI / 10 && 400 < x) {
        d = 11 * PI / 10;
      } else if (d < 0) {
        d = PI / 10;
      } else if (TWO_PI < d) {
        d = 19 * PI / 10;
      }
    }

    /**
     * Draws from PI/4 to 7PI/4 and retries inside 3PI/4 to 5PI/4, so a serve never starts within
     * PI/4 of straight up or down. About half the draws pass, so recursion is short.
     */
    public float startDirection() {
      float z = 
        random(PI / 4, 7 * PI / 4);

      if (3 * PI / 4 < z && z < 5 * PI / 4) {
        return startDirection();
      }
      return z;
    }
  }

  /**
   * Starts the sketch by class name and passes any command-line arguments on after it.
   */
  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "GGJspectrum" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
