package processing.video;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Stand-in for the webcam of Processing's video library. Its frames are the images of the folder
 * that the system property capture.frames names, in name order, one a frame, looping; without it
 * the frames are blank. As a camera does, it calls the sketch's captureEvent(Capture) for each new
 * frame, here once before each draw.
 */
public class Capture extends PImage {

  PApplet parent;
  ArrayList<PImage> frames = new ArrayList<PImage>();
  int frame = -1;
  Method captureEvent;

  public Capture(PApplet parent, int width, int height) {
    super(width, height);
    this.parent = parent;
  }

  public void start() {
    String folder = System.getProperty("capture.frames", "");
    if (folder.length() > 0) {
      String[] names = new File(folder).list();
      Arrays.sort(names);
      for (String name : names) {
        PImage img = parent.loadImage(new File(folder, name).getAbsolutePath());
        if (img != null) {
          frames.add(img);
        }
      }
    }
    try {
      captureEvent = parent.getClass().getMethod("captureEvent", Capture.class);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
    parent.registerMethod("pre", this);
  }

  public void pre() {
    frame++;
    try {
      captureEvent.invoke(parent, this);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  public void read() {
    if (frames.size() > 0) {
      PImage img = frames.get(frame % frames.size());
      copy(img, 0, 0, img.width, img.height, 0, 0, width, height);
    }
  }
}
