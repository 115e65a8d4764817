import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.video.Capture;

/**
 * The jobs run on the sketch started for real, its webcam playing the frames under
 * src/test/resources; the rules run on the sketch's own Ball class.
 */
class GGJspectrumTest {

  static GGJspectrum twoPlayers;

  static GGJspectrum start(String frames) throws Exception {
    // A null folder leaves the property empty, so the camera loads no frames and shows blank
    // images. Resources become file paths because the camera lists a folder on disk.
    System.setProperty("capture.frames",
        frames == null ? "" : new File(GGJspectrumTest.class.getResource(frames).toURI()).getPath());
    GGJspectrum sketch = new GGJspectrum();
    PApplet.runSketch(new String[] {"GGJspectrum"}, sketch);
    // Returns only once the sketch has drawn, so its fields are set up before any test reads them.
    await(() -> sketch.frameCount > 0);
    return sketch;
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Polls every 100 ms for at most 300 tries, about 30 seconds. The final assert fails the test
    // if the condition never came true.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * Synchronized so that tests running at once cannot launch two shared sketches. Every caller
   * still waits for status 2, because the shared sketch may have left it.
   */
  static synchronized GGJspectrum playing() throws Exception {
    if (twoPlayers == null) {
      twoPlayers = start("/two");
    }
    await(() -> twoPlayers.status == 2);
    return twoPlayers;
  }

  @Test
  void welcomeCountsThePeopleFound() throws Exception {
    GGJspectrum nobody = start(null);
    GGJspectrum one = start("/one");
    await(() -> nobody.waitTime > 100 && one.waitTime > 100 && one.numPlayers == 1);
    assertNotNull(nobody.musicintro);
    assertNotNull(nobody.musicgame);
    assertNotNull(nobody.musicend);
    assertEquals(0, nobody.status);
    assertEquals(0, nobody.numPlayers);
    assertEquals(0, one.status);
    // The title moves over time, so the test waits until its position is within a pixel of (800,
    // 400).
    await(() -> Math.abs(nobody.titleX - 800) < 1 && Math.abs(nobody.titleY - 400) < 1);
    // Stops drawing so these windows no longer change their fields after the test.
    nobody.noLoop();
    one.noLoop();
  }

  // Losing the faces, here to a camera that is never started, goes back to the welcome screen in
  // the countdown and shows a warning in play.
  @Test
  void twoFacesStartTheCountdownThenPlay() throws Exception {
    GGJspectrum sketch = start("/two");
    await(() -> sketch.status == 1);
    assertTrue(sketch.elapsedTime < 400);
    Capture camera = sketch.video;
    Capture blind = new Capture(sketch, 640, 480);
    sketch.video = blind;
    await(() -> sketch.status == 0);
    sketch.video = camera;
    await(() -> sketch.status == 2);
    assertEquals(400, sketch.elapsedTime);
    sketch.video = blind;
    // Gives play time to notice the blind camera. The sketch then stops drawing, and the test
    // waits again so the last frame is on screen before its pixels are read.
    Thread.sleep(500);
    sketch.noLoop();
    Thread.sleep(200);
    int litColumns = 0;
    // Counts the columns in this band that have at least one bright pixel; the break counts each
    // column once.
    for (int x = 600; x < 790; x++) {
      for (int y = 235; y < 265; y++) {
        if (sketch.brightness(sketch.get(x, y)) > 128) {
          litColumns++;
          break;
        }
      }
    }
    assertEquals(2, sketch.status);
    // The ball lights at most 20 columns; the warning's text more.
    assertTrue(litColumns > 30, "Player Lost shown");
  }

  // two.png's faces are found at y 39 (image left) and 101 (image right) in the half-size image;
  // the player on the screen's left is the one on the image's right.
  @Test
  void paddlesFollowTheFaces() throws Exception {
    GGJspectrum sketch = playing();
    await(() -> Math.abs(sketch.paddleLeftPosition - 202) <= 6
        && Math.abs(sketch.paddleRightPosition - 78) <= 6);
  }

  @Test
  void boostLapsesAfterTwoSecondsInPlay() throws Exception {
    GGJspectrum sketch = playing();
    // A timer a minute ahead keeps the boost. A timer 2001 ms in the past must clear it on a later
    // frame.
    sketch.boostTimer = sketch.millis() + 60000;
    sketch.boost = 1.5f;
    Thread.sleep(200);
    assertTrue(sketch.boost >= 1.5f);
    sketch.boostTimer = sketch.millis() - 2001;
    await(() -> sketch.boost == 0);
  }

  @Test
  void twentyPointsEndTheGameWithItsMusic() throws Exception {
    GGJspectrum sketch = start(null);
    await(() -> sketch.status == 0);
    // Setting the left score to 20, even on the welcome screen, must reach status 3.
    sketch.lScore = 20;
    await(() -> sketch.status == 3 && sketch.musicend.isPlaying());
    sketch.noLoop();
  }

  static GGJspectrum.Ball ball(GGJspectrum sketch, float x, float y, float d) {
    // Ball is an inner class, so it is built on the sketch and added to that sketch's balls list,
    // which Score recentres.
    GGJspectrum.Ball ball = sketch.new Ball(x, y, 0);
    ball.d = d;
    sketch.balls.add(ball);
    return ball;
  }

  @Test
  void ballsPastAnEdgeScoreForTheOtherSideAndEveryScoreEventResets() {
    GGJspectrum sketch = new GGJspectrum();
    // x 801 lies past the right edge. The ball scores one point for the left and returns to (400,
    // 225).
    GGJspectrum.Ball ball = ball(sketch, 801, 100, 1);
    ball.update();
    assertEquals(1, sketch.lScore);
    assertEquals(400, ball.x);
    assertEquals(225, ball.y);
    ball.x = -20;
    ball.update();
    assertEquals(1, sketch.rScore);
    ball.x = 10;
    ball.y = 10;
    sketch.Score(2);
    assertEquals(0, sketch.lScore + sketch.rScore);
    assertEquals(400, ball.x);
    assertEquals(225, ball.y);
  }

  @Test
  void wallsFlipTheVerticalDirection() {
    GGJspectrum sketch = new GGJspectrum();
    // y 3 is inside the top margin, so the ball is pushed to y 5 and d becomes PI - d, here PI -
    // 1.
    GGJspectrum.Ball top = ball(sketch, 400, 3, 1);
    top.update();
    assertEquals(5, top.y);
    assertEquals(PConstants.PI - 1, top.d, 1e-5);
    GGJspectrum.Ball bottom = ball(sketch, 400, 447, 1);
    bottom.update();
    assertEquals(445, bottom.y);
    assertEquals(PConstants.PI - 1, bottom.d, 1e-5);
  }

  // A hit 17.5 below the paddle's y leaves Angle's turn at 0.
  @Test
  void paddlesSendTheBallBackFasterFromTheirFront() {
    GGJspectrum sketch = new GGJspectrum();
    sketch.paddleLeftPosition = 200;
    sketch.paddleRightPosition = 200;
    GGJspectrum.Ball left = ball(sketch, 15, 217.5f, 4);
    left.update();
    assertEquals(30, left.x);
    assertEquals(PConstants.TWO_PI - 4, left.d, 1e-5);
    assertEquals(0.5f, left.s);
    // Clears the boost before each further hit so that one hit cannot carry its boost into the
    // next.
    sketch.boost = 0;
    GGJspectrum.Ball right = ball(sketch, 780, 217.5f, 2);
    right.update();
    assertEquals(765, right.x);
    assertEquals(PConstants.TWO_PI - 2, right.d, 1e-5);
    sketch.boost = 0;
    // At y 400 the ball is far from the paddle at 200, so x and d stay as they were.
    GGJspectrum.Ball outOfReach = ball(sketch, 780, 400, 2);
    outOfReach.update();
    assertEquals(780, outOfReach.x);
    assertEquals(2, outOfReach.d);
  }

  @Test
  void onlyHitsJustBelowThePaddleBoost() {
    GGJspectrum sketch = new GGJspectrum();
    // A hit 10 below the paddle boosts to 1.5. The hits 40 and 4 below leave that value unchanged.
    ball(sketch, 20, 210, 4).Angle(200);
    assertEquals(1.5f, sketch.boost);
    ball(sketch, 20, 240, 4).Angle(200);
    ball(sketch, 20, 204, 4).Angle(200);
    assertEquals(1.5f, sketch.boost);
  }

  @Test
  void angleKeepsTheBallOffItsOwnSide() {
    GGJspectrum sketch = new GGJspectrum();
    // Angle clamps d to PI/10 through 9PI/10 for the left ball and to 11PI/10 through 19PI/10 for
    // the right one.
    GGJspectrum.Ball left = ball(sketch, 30, 300, 2.5f);
    left.Angle(0);
    assertEquals(9 * PConstants.PI / 10, left.d, 1e-5);
    left.y = 0;
    left.d = 0.1f;
    left.Angle(100);
    assertEquals(PConstants.PI / 10, left.d, 1e-5);
    GGJspectrum.Ball right = ball(sketch, 770, 0, 4);
    right.Angle(100);
    assertEquals(11 * PConstants.PI / 10, right.d, 1e-5);
    right.y = 300;
    right.d = 6;
    right.Angle(0);
    assertEquals(19 * PConstants.PI / 10, right.d, 1e-5);
  }

  @Test
  void startsAreNeverNearVertical() {
    GGJspectrum.Ball ball = new GGJspectrum().new Ball(400, 225, 10);
    // 1000 random draws check that every start has |sin d| of at least sin(PI/4).
    for (int i = 0; i < 1000; i++) {
      float d = ball.startDirection();
      assertTrue(Math.abs(Math.sin(d)) >= Math.sin(PConstants.PI / 4) - 1e-5, "d " + d);
    }
  }
}
