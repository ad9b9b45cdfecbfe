/*
 * Exception carrying either an integer error code, optionally with a cause, or a text reason, each
 * passed unchanged to GlibException.
 */
package it.ct.glib.java;

import it.ct.common.java.Maintain;

import unnamed.GlibException;

@Maintain
public class LibreException extends GlibException {

  public static final int ERR_SENSOR_LOST = 264;

  @Maintain
  public LibreException(int code) {
    super(code);
  }

  @Maintain
  public LibreException(int code, Throwable cause) {
    super(code, cause);
  }

  @Maintain
  public LibreException(String reason) {
    super(reason);
  }

}
