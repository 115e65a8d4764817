package de.looksgood.ani;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

import processing.core.PApplet;

/**
 * Replacement for the Ani animation library's Ani class, with init and to only: each to() tweens
 * one float field of a target to an end value, easing out, and the sketch's frame loop drives it.
 */
public class Ani {

  static PApplet parent;
  static HashMap<String, Ani> running = new HashMap<String, Ani>();

  Object target;
  Field field;
  float begin, end, duration;
  int started;

  public static void init(PApplet sketch) {
    parent = sketch;
    sketch.registerMethod("pre", new Ani());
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
      ani.started = parent.millis();
      running.put(System.identityHashCode(target) + "." + fieldName, ani);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Ani cannot tween " + fieldName, e);
    }
  }

  public void pre() {
    Iterator<Ani> it = running.values().iterator();
    while (it.hasNext()) {
      Ani ani = it.next();
      float t = Math.min(1, (parent.millis() - ani.started) / ani.duration);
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
