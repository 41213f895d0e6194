/*
 * Checks AvisoVersion. Versions are compared segment by segment as numbers, and malformed versions
 * are rejected. The console notice appears once per version, and the player notice once per player
 * and version, each tracked by the instance. The English and Spanish texts carry the PANEL link.
 */
package dev.zentalin.jarvis.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zentalin.jarvis.client.AvisoSinVincular.Linea;
import dev.zentalin.jarvis.client.AvisoSinVincular.Tono;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class AvisoVersionTest {

  @Test
  void hayNuevaComparaPorTramosNumericos() {
    assertTrue(AvisoVersion.hayNueva("1.5", "1.5.1"));
    // "1.10" is newer than "1.9" because 10 > 9 as numbers, although the text would sort the other
    // way.
    assertTrue(AvisoVersion.hayNueva("1.9", "1.10"));
    // A trailing ".0" does not count as a newer version.
    assertFalse(AvisoVersion.hayNueva("1.5", "1.5.0"));
    assertFalse(AvisoVersion.hayNueva("1.5.1", "1.5"));
    // Each of these is expected to give false: a non-numeric segment, five segments, a seven-digit
    // segment and a trailing dot.
    for (String mala : List.of("1.x", "1.2.3.4.5", "1.1234567", "1.6.")) {
      assertFalse(AvisoVersion.hayNueva("1.5", mala), mala);
    }
  }

  @Test
  void consolaUnaVezPorVersion() {
    AvisoVersion aviso = new AvisoVersion();
    assertTrue(aviso.tocaConsola("1.6"));
    assertFalse(aviso.tocaConsola("1.6"));
    assertTrue(aviso.tocaConsola("1.7"));
  }

  @Test
  void jugadorUnaVezPorVersion() {
    AvisoVersion aviso = new AvisoVersion();
    UUID jugador = UUID.randomUUID();
    assertTrue(aviso.tocaAvisar(jugador, "1.6"));
    assertFalse(aviso.tocaAvisar(jugador, "1.6"));
    assertTrue(aviso.tocaAvisar(UUID.randomUUID(), "1.6"));
    assertTrue(aviso.tocaAvisar(jugador, "1.7"));
  }

  @Test
  void textosEnEspanolEInglesConElPanel() {
    Locale antes = Locale.getDefault();
    // With the default forced to Spanish, the "fr" case proves the fallback goes to English. The
    // finally block restores the default for other tests.
    Locale.setDefault(new Locale("es", "ES")); // el idioma de la JVM no cuenta
    try {
      assertEquals("A new version is available: 2.0 (you have 1.0). Download it from the panel: " + AvisoVersion.PANEL,
          AvisoVersion.lineaDeConsola("fr", "1.0", "2.0"));
      assertEquals("Hay una versión nueva disponible: 2.0 (tienes 1.0). Descárgala desde el panel: " + AvisoVersion.PANEL,
          AvisoVersion.lineaDeConsola("es-MX", "1.0", "2.0"));
      // A null current version shows as "?", and only the grey second line carries the PANEL link.
      assertEquals(List.of(new Linea(Tono.AMBAR, "Hay una versión nueva disponible: 2.0 (tienes ?).", null),
          new Linea(Tono.GRIS, "Descárgala desde el panel:", AvisoVersion.PANEL)),
          AvisoVersion.lineas("es_es", null, "2.0"));
      assertEquals("A new version is available: 2.0 (you have 1.0).", AvisoVersion.lineas(null, "1.0", "2.0").get(0).texto());
    } finally {
      Locale.setDefault(antes);
    }
  }
}
