package gab.opencv;

import java.awt.Rectangle;

import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.RectVector;
import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier;

import processing.core.PApplet;
import processing.core.PImage;

import static org.bytedeco.opencv.global.opencv_core.CV_8UC4;
import static org.bytedeco.opencv.global.opencv_imgproc.COLOR_BGRA2GRAY;
import static org.bytedeco.opencv.global.opencv_imgproc.cvtColor;

/**
 * Replacement for the gab.opencv library's OpenCV class, with only the members the sketch calls.
 * The face detection is OpenCV's own (org.bytedeco:opencv), with the cascades its native jar holds.
 */
public class OpenCV {

  public int width, height;
  CascadeClassifier classifier;
  Mat grey = new Mat();

  public OpenCV(PApplet parent, int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void loadCascade(String name) {
    try {
      String path = "/org/bytedeco/opencv/" + Loader.getPlatform() + "/share/opencv4/haarcascades/" + name;
      classifier = new CascadeClassifier(Loader.cacheResource(OpenCV.class, path).getAbsolutePath());
    } catch (Exception e) {
      throw new RuntimeException("Cannot load cascade " + name, e);
    }
  }

  // ARGB ints are B, G, R, A bytes in a little-endian machine's memory.
  public void loadImage(PImage img) {
    img.loadPixels();
    IntPointer pixels = new IntPointer(img.pixels);
    cvtColor(new Mat(img.height, img.width, CV_8UC4, pixels), grey, COLOR_BGRA2GRAY);
    pixels.close();
  }

  public Rectangle[] detect() {
    RectVector found = new RectVector();
    classifier.detectMultiScale(grey, found);
    Rectangle[] faces = new Rectangle[(int) found.size()];
    for (int i = 0; i < faces.length; i++) {
      Rect r = found.get(i);
      faces[i] = new Rectangle(r.x(), r.y(), r.width(), r.height());
    }
    return faces;
  }
}
