/*
 * Passes debug messages and their placeholder arguments straight to the slf4j Logger given at
 * construction.
 */
package dev.zentalin.jarvis.util;

import org.slf4j.Logger;

/** Registro del plugin sobre el logger de slf4j que da el proxy. */
public final class Log {

  private final Logger logger;

  public Log(Logger logger) {
    this.logger = logger;
  }

  /** Mensaje de depuración con marcadores {@code {}}, rellenados con {@code args}. */
  public void debug(String mensaje, Object... args) {
    logger.debug(mensaje, args);
  }
}
