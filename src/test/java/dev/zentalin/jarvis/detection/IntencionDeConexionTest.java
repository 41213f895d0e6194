/*
 * Checks IntencionDeConexion. Protocol numbers 2 and 3 and the names "login" and "transfer" map to
 * intents, ignoring case and surrounding spaces. Anything else maps to null, and only a resolved
 * address yields a key.
 */
package dev.zentalin.jarvis.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.junit.jupiter.api.Test;

class IntencionDeConexionTest {

  @Test
  void intencionDelProtocoloYDelNombre() {
    assertEquals(IntencionDeConexion.LOGIN, IntencionDeConexion.deProtocolo(2));
    assertEquals(IntencionDeConexion.TRANSFER, IntencionDeConexion.deProtocolo(3));
    assertNull(IntencionDeConexion.deProtocolo(1));
    assertEquals(IntencionDeConexion.TRANSFER, IntencionDeConexion.deNombre(" transfer "));
    assertEquals(IntencionDeConexion.LOGIN, IntencionDeConexion.deNombre("Login"));
    assertNull(IntencionDeConexion.deNombre("status"));
  }

  @Test
  void claveSoloDeDireccionResuelta() {
    assertEquals("127.0.0.1:25565",
        IntencionDeConexion.clave(new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565)));
    assertNull(IntencionDeConexion.clave(InetSocketAddress.createUnresolved("localhost", 25565)));
  }
}
