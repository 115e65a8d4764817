package de.looksgood.ani;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import processing.core.PApplet;

/**
 * Replacement for the Ani animation library's Ani class, with init and to only: each to() tweens
 * one float field of a target to an end value, easing out, and the sketch's frame loop drives it.
 */
public class Ani {

  static PApplet parent;
  static Map<String, Ani> running = new ConcurrentHashMap<String, Ani>();

  PApplet sketch;  // the sketch whose frames drive this tween (for init's Ani, the one it serves)
  Object target;
  Field field;
  float begin, end, duration;
  int started;

  public static void init(PApplet sketch) {
    parent = sketch;
    Ani frames = new Ani();
    frames.sketch = sketch;
    sketch.registerMethod("pre", frames);
  }

  // Starts the tween of that field, or restarts it from the field's current value.
  public static void to(Object target, float duration, String fieldName, float end) {
    try {
      Ani ani = new Ani();
      ani.target = target;
      ani.field = target.getClass().getDeclaredField(fieldName);
      ani.field.setAccessible(true);
      ani.begin = ani.field.getFloat(target);
      ani.end = end;
      ani.duration = duration * 1000;
      ani.sketch = target instanceof PApplet ? (PApplet) target : parent;
      ani.started = ani.sketch.millis();
      running.put(System.identityHashCode(target) + "." + fieldName, ani);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Ani cannot tween " + fieldName, e);
    }
  }

  public void pre() {
    Iterator<Ani> it = running.values().iterator();
    while (it.hasNext()) {
      Ani ani = it.next();
      if (ani.sketch != sketch) {
        continue;
      }
      float t = Math.min(1, (sketch.millis() - ani.started) / ani.duration);
      try {
        ani.field.setFloat(ani.target, t < 1 ? ani.begin + (ani.end - ani.begin) * (1 - (float) Math.pow(2, -10 * t)) : ani.end);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
      if (t >= 1) {
        it.remove();
      }
    }
  }
}
