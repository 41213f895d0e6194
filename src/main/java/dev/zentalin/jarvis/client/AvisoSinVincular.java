/*
 * Holds shared pieces of the chat notices: a colour tone, a line that can carry a link, and the
 * client's language code.
 */
package dev.zentalin.jarvis.client;

import java.util.Locale;

/** Piezas comunes de los avisos en el chat: filas con tono y enlace, e idioma del cliente. */
public final class AvisoSinVincular {

  /** Color de una fila del aviso. */
  public enum Tono { AMBAR, GRIS }

  /** Una fila del aviso en el chat; {@code url} null = sin enlace. */
  public record Linea(Tono tono, String texto, String url) {}

  /** Idioma para Messages a partir del locale que manda el cliente ("es_es" → "es"); null o vacío = inglés. */
  public static String idiomaDelCliente(String localeCliente) {
    if (localeCliente == null || localeCliente.isBlank()) return "en";
    // Only the part before the first "_" or "-" is kept, lowercased, so "es_ES" and "es-MX" both
    // give "es".
    return localeCliente.trim().split("[_-]", 2)[0].toLowerCase(Locale.ROOT);
  }
}
