/*
 * Looks up plugin texts by turning the caller's language tag into a Locale and reading the fixed
 * properties bundle.
 */
package dev.zentalin.jarvis.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/** Textos del plugin por idioma: messages.properties (inglés) y messages_es.properties (español). */
public final class Messages {

  private static final String BUNDLE = "dev.zentalin.jarvis.i18n.messages";
  /** Sin recurrir al idioma de la JVM: lo que no es español cae al inglés base. */
  private static final ResourceBundle.Control SIN_RESPALDO =
      ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

  private Messages() {}

  /** Texto de la clave en el idioma de {@code locale} ("es", "es_ES", "es-MX"...); null = inglés. */
  public static String get(String locale, String key) {
    // Locale.forLanguageTag only parses hyphenated tags, so "es_es" becomes "es-es". Null becomes
    // Locale.ROOT, the base bundle.
    Locale l = locale == null ? Locale.ROOT : Locale.forLanguageTag(locale.replace('_', '-'));
    // Under the no-fallback control an unmatched language such as "fr" gets the base bundle, never
    // the JVM default. A missing key throws MissingResourceException.
    return ResourceBundle.getBundle(BUNDLE, l, SIN_RESPALDO).getString(key);
  }
}
