/*
 * Checks who AvisoMismaConexion names when a player joins alongside others on one connection, and
 * how the notice text is built. Each test uses a fresh instance because an instance remembers the
 * pairs it has already named.
 */
package dev.zentalin.jarvis.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class AvisoMismaConexionTest {

  @Test
  void parejaSeNombraUnaVezEnCualquierOrdenYMayusculas() {
    AvisoMismaConexion aviso = new AvisoMismaConexion();
    assertEquals(List.of("Steve"), aviso.aQuienNombrar("Alex", List.of("Steve"), null));
    assertEquals(List.of(), aviso.aQuienNombrar("steve", List.of("ALEX"), null));
  }

  @Test
  void saltaAlPropioCalladosYVaciosYOrdenaSinMayusculas() {
    AvisoMismaConexion aviso = new AvisoMismaConexion();
    List<String> dentro = Arrays.asList("ALEX", null, " ", "Zed", "bob", "Notch");
    // Traced: "ALEX" is the joining player in other case, null and blank entries are dropped, and
    // "Notch" is silenced. That leaves "Zed" and "bob", sorted ignoring case into bob, Zed.
    assertEquals(List.of("bob", "Zed"), aviso.aQuienNombrar("Alex", dentro, n -> n.equals("Notch")));
    assertEquals(List.of(), aviso.aQuienNombrar("Notch", List.of("Carl"), n -> n.equals("Notch")));
    // Lo callado no queda marcado: sin callar sí se nombra.
    assertEquals(List.of("Notch"), aviso.aQuienNombrar("Alex", dentro, null));
    assertEquals(List.of("Carl"), aviso.aQuienNombrar("Notch", List.of("Carl"), null));
  }

  @Test
  void textoCitaCincoNombresEscapadosYResumeElResto() {
    List<String> otros = List.of("a", "b", "c", "d", "e", "f", "g");
    // With seven others, five are escaped and listed and the remaining two become "(+2)". An empty
    // list or a null template gives "".
    assertEquals("[x] con [a], [b], [c], [d], [e] (+2)",
        AvisoMismaConexion.texto("{name} con {others}", "x", otros, n -> "[" + n + "]"));
    assertEquals("", AvisoMismaConexion.texto("{name} con {others}", "x", List.of(), n -> n));
    assertEquals("", AvisoMismaConexion.texto(null, "x", otros, n -> n));
  }
}
