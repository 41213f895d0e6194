package dev.zentalin.jarvis.client;

import dev.zentalin.jarvis.i18n.Messages;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lógica del aviso de actualización: decide si hay una versión más nueva que la instalada y si
 * ya toca decírselo a esta persona (una vez por jugador y versión nueva).
 */
public final class AvisoVersion {

  /** Tope de memoria por jugador avisado (mantiene el mapa acotado si se conectan muchos). */
  static final int MAX_RECORDADOS = 2000;

  /**
   * Maps each player to the last new version they were warned about. A later version replaces the
   * stored one, so it warns again.
   */
  private final Map<UUID, String> avisados = new ConcurrentHashMap<>();
  /** Última versión anunciada en consola (evita repetir la línea). */
  private String enConsola = null;

  /** La descarga: siempre el panel. */
  public static final String PANEL = "https://jarvis.example/panel";

  /**
   * ¿{@code ultima} es estrictamente posterior a {@code actual}? Compara por tramos numéricos;
   * el tramo que falta cuenta como 0. Versiones no comparables → false.
   */
  public static boolean hayNueva(String actual, String ultima) {
    int[] a = tramos(actual), u = tramos(ultima);
    if (a == null || u == null) return false;
    for (int i = 0; i < Math.max(a.length, u.length); i++) {
      // A missing segment counts as 0: "1.5" against "1.5.0" is false, and "1.5" against "1.5.1"
      // is true.
      int x = i < a.length ? a[i] : 0, y = i < u.length ? u[i] : 0;
      if (x != y) return y > x;
    }
    return false;
  }

  /** "1.5.1.2" → {1,5,1,2}; null si no son únicamente tramos numéricos (máximo 4 tramos de
   *  hasta 6 dígitos). */
  static int[] tramos(String v) {
    if (v == null) return null;
    // The -1 limit keeps trailing empty segments, so "1.5." yields an empty segment and is
    // rejected instead of being read as "1.5".
    String[] p = v.trim().split("\\.", -1);
    if (p.length > 4) return null;
    int[] out = new int[p.length];
    for (int i = 0; i < p.length; i++) {
      // At most 6 digits (999999) keeps parseInt inside int range and rules out overflow.
      if (p[i].isEmpty() || p[i].length() > 6) return null;
      for (int j = 0; j < p[i].length(); j++) {
        char c = p[i].charAt(j);
        if (c < '0' || c > '9') return null;
      }
      out[i] = Integer.parseInt(p[i]);
    }
    return out;
  }

  /** ¿Toca anunciar en la consola? Una línea por versión anunciada. */
  public synchronized boolean tocaConsola(String nueva) {
    // Only the last announced version is remembered. Going A, then B, then A again announces A
    // twice. Synchronized so concurrent callers announce a version once.
    if (nueva == null || nueva.equals(enConsola)) return false;
    enConsola = nueva;
    return true;
  }

  /**
   * ¿Toca avisar a esta persona? Sí la primera vez que ve esta versión nueva; no otra vez a la misma
   * (aunque reconecte). Jugador o versión null → no se avisa.
   */
  public boolean tocaAvisar(UUID jugador, String nueva) {
    if (jugador == null || nueva == null) return false;
    // Clearing the whole map lets every remembered player be warned again about the same version.
    if (avisados.size() >= MAX_RECORDADOS) avisados.clear(); // tope: mejor repetir un aviso que crecer
    // put returns the previous version for this player. The player is warned unless that equals
    // the new one, which also covers a first sighting (null).
    return !nueva.equals(avisados.put(jugador, nueva));
  }

  /** La línea de consola: el aviso + la descarga en un mensaje (la URL es el panel). */
  public static String lineaDeConsola(String locale, String actual, String nueva) {
    return texto(locale, actual, nueva) + " " + Messages.get(locale, "update.download") + " " + PANEL;
  }

  /** Las dos filas del aviso (tono, texto, URL) en el idioma del cliente. */
  public static List<AvisoSinVincular.Linea> lineas(String localeCliente, String actual, String nueva) {
    String loc = AvisoSinVincular.idiomaDelCliente(localeCliente);
    return List.of(
        new AvisoSinVincular.Linea(AvisoSinVincular.Tono.AMBAR, texto(loc, actual, nueva), null),
        new AvisoSinVincular.Linea(AvisoSinVincular.Tono.GRIS, Messages.get(loc, "update.download"), PANEL));
  }

  private static String texto(String locale, String actual, String nueva) {
    return Messages.get(locale, "update.available")
        .replace("{latest}", nueva)
        .replace("{current}", actual == null ? "?" : actual);
  }
}
