/*
 * Checks RecuerdoBypass using hand-advanced clocks and a writer that saves at once. Remembered
 * names survive a restart and are matched ignoring case. A denial erases a name, entries expire
 * seven days after their last access, and any malformed snapshot is dropped whole. Entries stamped
 * in the future are discarded and the file is rewritten, and on POSIX only the owner may read or
 * write it.
 */
package dev.zentalin.jarvis.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.zentalin.jarvis.util.Log;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class RecuerdoBypassTest {

  private static final long DIA_NANOS = 24L * 3600 * 1_000_000_000L;

  @TempDir Path dir;
  /**
   * Both clocks are one-element arrays so the lambdas in nuevo() read whatever value a test last
   * set.
   */
  private final long[] ms = {1_700_000_000_000L};
  private final long[] nanos = {5_000_000_000L};

  /** Relojes del test y un escritor que escribe en el acto. */
  private RecuerdoBypass nuevo() {
    // Runnable::run makes every save run on the calling thread, so the file is current as soon as
    // each call returns.
    return new RecuerdoBypass(dir, new Log(LoggerFactory.getLogger(RecuerdoBypassTest.class)),
        () -> ms[0], () -> nanos[0], Runnable::run);
  }

  private Path fichero() {
    return dir.resolve(RecuerdoBypass.FICHERO);
  }

  @Test
  void recordadoPasaTrasReiniciar() {
    RecuerdoBypass antes = nuevo();
    antes.recordar("Steve");
    antes.cerrar();
    RecuerdoBypass despues = nuevo();
    assertTrue(despues.alEntrar("steve", null));
    assertFalse(despues.alEntrar("Alex", null));
  }

  @Test
  void sinDatoMandaElRecuerdoYUnaDenegacionLoBorra() {
    RecuerdoBypass r = nuevo();
    r.recordar("Steve");
    assertTrue(r.alEntrar("Steve", () -> null));
    // A supplier that throws is treated like one that has no answer, so the memory still lets
    // Steve in.
    assertTrue(r.alEntrar("Steve", () -> { throw new IllegalStateException("roto"); }));
    assertFalse(r.alEntrar("Steve", () -> false));
    // Once erased, the result stays false even when the supplier answers true.
    assertFalse(r.alEntrar("Steve", () -> true));
    assertFalse(nuevo().alEntrar("Steve", null)); // el borrado también llegó a disco
    r.recordar("Alex");
    r.olvidar("ALEX");
    assertFalse(r.alEntrar("Alex", null));
  }

  @Test
  void caducaASieteDiasDelUltimoAcceso() {
    RecuerdoBypass r = nuevo();
    r.recordar("Steve");
    // Just under seven days of nanos later, Steve still passes and the access is renewed, so the
    // second almost-seven-day step also passes.
    nanos[0] += 7 * DIA_NANOS - 1;
    assertTrue(r.alEntrar("Steve", null)); // y se renueva
    nanos[0] += 7 * DIA_NANOS - 1;
    assertTrue(r.alEntrar("Steve", null));
    // Advancing ms by CADUCIDAD_MS makes a new instance load nothing. The snapshot expires by ms,
    // while the live entry expires by nanos.
    ms[0] += RecuerdoBypass.CADUCIDAD_MS;
    assertEquals(0, nuevo().tamano()); // en el snapshot también caduca
    nanos[0] += 7 * DIA_NANOS;
    assertFalse(r.alEntrar("Steve", null));
  }

  @Test
  void snapshotMalFormadoSeIgnoraEntero() throws Exception {
    RecuerdoBypass r = nuevo();
    r.recordar("Steve");
    String bueno = Files.readString(fichero());
    assertEquals(1, nuevo().tamano());
    // Three corruptions are tried: the first "b1" turned into "b2", the 32-hex-digit line replaced
    // by "sal", and an extra trailing line. Each one is expected to empty the whole load.
    for (String malo : List.of(bueno.replaceFirst("b1", "b2"), bueno.replaceFirst("\n[0-9a-f]{32}\n", "\nsal\n"),
        bueno + "zz|1\n")) {
      Files.writeString(fichero(), malo);
      assertEquals(0, nuevo().tamano(), malo);
    }
  }

  @Test
  void entradaDelFuturoSeDescartaYSeReescribe() throws Exception {
    RecuerdoBypass r = nuevo();
    r.recordar("Steve");
    r.recordar("Alex");
    String alex = r.hash("Alex");
    // Alex's stored time is moved 120000 ms past the test clock. The load is expected to drop
    // Alex, keep Steve, and rewrite the file without Alex's hash.
    Files.writeString(fichero(), Files.readString(fichero()).replace(alex + "|" + ms[0], alex + "|" + (ms[0] + 120_000)));
    assertEquals(1, nuevo().tamano());
    String reescrito = Files.readString(fichero());
    assertFalse(reescrito.contains(alex));
    assertTrue(reescrito.contains(r.hash("Steve")));
  }

  @Test
  void snapshotSoloDelDueno() throws Exception {
    // The test is skipped where POSIX attributes are unsupported.
    assumeTrue(FileSystems.getDefault().supportedFileAttributeViews().contains("posix"));
    nuevo().recordar("Steve");
    assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(fichero())));
  }
}
