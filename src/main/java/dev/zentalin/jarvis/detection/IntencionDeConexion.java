package dev.zentalin.jarvis.detection;

import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * La intención de la conexión según el handshake: transfer (TRANSFER) o inicio de sesión (LOGIN);
 * sin señal = null.
 */
public final class IntencionDeConexion {
  public static final String TRANSFER = "TRANSFER";
  public static final String LOGIN = "LOGIN";

  private IntencionDeConexion() {}

  /** Estado solicitado en el handshake → intención; null para cualquier otro valor. */
  public static String deProtocolo(int solicitado) {
    // In the handshake's next-state field, 2 means login and 3 means transfer. Status (1) and any
    // other value give null.
    if (solicitado == 3) return TRANSFER;
    if (solicitado == 2) return LOGIN;
    return null;
  }

  /** Nombre → intención conocida; null si no lo es. */
  public static String deNombre(String nombre) {
    if (nombre == null) return null;
    // Input is trimmed and case-insensitive, so " transfer " gives TRANSFER.
    String n = nombre.trim().toUpperCase(Locale.ROOT);
    return n.equals(TRANSFER) ? TRANSFER : n.equals(LOGIN) ? LOGIN : null;
  }

  /** Clave "ip:puerto" de la dirección; null si no hay dirección resuelta. */
  public static String clave(InetSocketAddress a) {
    // Unresolved addresses give null, so a host name is never used as a key.
    return a == null || a.getAddress() == null ? null : a.getAddress().getHostAddress() + ":" + a.getPort();
  }
}
