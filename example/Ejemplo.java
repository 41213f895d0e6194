/*
 * Runs each of the library's jobs once and prints what each returns. The jobs are naming players
 * who share a connection, update notices, connection intent, and a bypass memory kept in a
 * temporary directory. The second RecuerdoBypass is built only after the first is closed, on the
 * same directory.
 */
import dev.zentalin.jarvis.client.AvisoMismaConexion;
import dev.zentalin.jarvis.client.AvisoVersion;
import dev.zentalin.jarvis.detection.IntencionDeConexion;
import dev.zentalin.jarvis.detection.RecuerdoBypass;
import dev.zentalin.jarvis.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.slf4j.LoggerFactory;

/** Cada trabajo de la librería una vez, imprimiendo lo que devuelve. */
public class Ejemplo {
  public static void main(String[] args) throws Exception {
    // 1. Aviso de misma conexión: "ALEX" es el recién llegado con otras mayúsculas, "Notch" se calla.
    AvisoMismaConexion misma = new AvisoMismaConexion();
    List<String> dentro = List.of("Steve", "ALEX", "Notch", "herobrine");
    List<String> nombrar = misma.aQuienNombrar("Alex", dentro, n -> n.equals("Notch"));
    System.out.println("1. a quien nombrar: " + nombrar);
    System.out.println("   texto: " + AvisoMismaConexion.texto("{name} comparte conexion con {others}", "Alex", nombrar, n -> "<" + n + ">"));
    // The same call is repeated. The tests expect a pair that has already been named to be
    // skipped, so this list shows that memory.
    System.out.println("   otra vez: " + misma.aQuienNombrar("Alex", dentro, n -> n.equals("Notch")));

    // 2. Aviso de actualización.
    AvisoVersion version = new AvisoVersion();
    System.out.println("2. hay nueva 1.4.2 -> 1.5: " + AvisoVersion.hayNueva("1.4.2", "1.5"));
    // The tests expect tocaConsola and tocaAvisar to answer true the first time for a version
    // (and, for tocaAvisar, for a player) and false on a repeat.
    if (version.tocaConsola("1.5")) System.out.println("   consola: " + AvisoVersion.lineaDeConsola("en", "1.4.2", "1.5"));
    if (version.tocaAvisar(UUID.randomUUID(), "1.5")) {
      AvisoVersion.lineas("es_es", "1.4.2", "1.5").forEach(l -> System.out.println("   jugador: " + l));
    }

    // 3. Intención de conexión.
    System.out.println("3. protocolo 3: " + IntencionDeConexion.deProtocolo(3) + ", protocolo 2: "
        + IntencionDeConexion.deProtocolo(2) + ", nombre \" login \": " + IntencionDeConexion.deNombre(" login "));
    System.out.println("   clave: " + IntencionDeConexion.clave(new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565)));

    // 4. Recuerdo del bypass que sobrevive al reinicio.
    Path datos = Files.createTempDirectory("bypass");
    Log log = new Log(LoggerFactory.getLogger("Ejemplo"));
    RecuerdoBypass antes = new RecuerdoBypass(datos, log);
    antes.recordar("Steve");
    antes.cerrar();
    RecuerdoBypass despues = new RecuerdoBypass(datos, log);
    // Lowercase "steve" is expected to pass because the closed instance saved "Steve". A supplier
    // that returns null leaves the decision to the memory.
    System.out.println("4. tras reiniciar, steve entra: " + despues.alEntrar("steve", () -> null));
    // A false is expected to deny and erase the memory, so the later call without a supplier
    // prints false.
    System.out.println("   con permiso denegado: " + despues.alEntrar("Steve", () -> false));
    System.out.println("   y despues: " + despues.alEntrar("Steve", null));
    despues.cerrar();
  }
}
