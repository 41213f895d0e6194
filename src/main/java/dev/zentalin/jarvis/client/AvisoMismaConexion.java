package dev.zentalin.jarvis.client;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Aviso "esta persona comparte conexión con otras que ya están dentro". Decide a quién nombrar
 * sin repetir parejas ya avisadas y monta el texto del aviso.
 */
public final class AvisoMismaConexion {

  /** Máximo de nombres citados en el texto (el resto se resume con "+N"). */
  static final int MAX_NOMBRES = 5;

  /** Memoria de parejas ya avisadas: una pareja repetida no vuelve a avisarse durante 12 horas. */
  static final Duration RECUERDO = Duration.ofHours(12);

  /**
   * Keys are canonical pairs from pareja. The cache holds at most 20000 pairs, and each is
   * forgotten 12 hours after being written, so after that the same pair can be named again.
   */
  private final Cache<String, Boolean> avisadas =
      Caffeine.newBuilder().maximumSize(20000).expireAfterWrite(RECUERDO).build();

  /**
   * @return los nombres de {@code yaDentro} cuya pareja con {@code nuevo} aún no se avisó (quedan
   *     marcados como avisados), ordenados sin distinguir mayúsculas. Vacío = no avisar.
   *     {@code callar} excluye a los nombres que no deben avisarse.
   */
  public List<String> aQuienNombrar(String nuevo, Collection<String> yaDentro, Predicate<String> callar) {
    if (nuevo == null || nuevo.isBlank() || yaDentro == null || yaDentro.isEmpty()) return List.of();
    if (callar != null && callar.test(nuevo)) return List.of();
    String yo = nuevo.toLowerCase(Locale.ROOT);
    List<String> out = new ArrayList<>();
    Set<String> vistos = new HashSet<>();
    for (String otro : yaDentro) {
      if (otro == null || otro.isBlank()) continue;
      String l = otro.toLowerCase(Locale.ROOT);
      // Matching ignores case. The newcomer is never named against itself, and names that differ
      // only in case are named once, in the first spelling seen.
      if (l.equals(yo) || !vistos.add(l)) continue;
      if (callar != null && callar.test(otro)) continue;
      // putIfAbsent checks and marks in one step, so two concurrent joins cannot both name the
      // same pair. Names skipped earlier in the loop are never marked.
      if (avisadas.asMap().putIfAbsent(pareja(yo, l), Boolean.TRUE) != null) continue; // ya avisado
      out.add(otro);
    }
    out.sort(String.CASE_INSENSITIVE_ORDER);
    return out;
  }

  /** Clave canónica de la pareja (mismas dos cuentas en cualquier orden). */
  static String pareja(String a, String b) {
    // Both names arrive lowercased, so ("bob","ann") and ("ann","bob") both give "ann|bob".
    return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
  }

  /**
   * Rellena {name} y {others} de la plantilla; cada nombre pasa por {@code escapar}. Vacío si no
   * hay plantilla ni otros nombres.
   */
  public static String texto(String plantilla, String nuevo, List<String> otros,
      UnaryOperator<String> escapar) {
    if (plantilla == null || otros == null || otros.isEmpty()) return "";
    StringBuilder lista = new StringBuilder();
    for (int i = 0; i < otros.size() && i < MAX_NOMBRES; i++) {
      if (i > 0) lista.append(", ");
      lista.append(escapar.apply(otros.get(i)));
    }
    // With 7 names, the first 5 in list order are written, followed by " (+2)".
    if (otros.size() > MAX_NOMBRES) lista.append(" (+").append(otros.size() - MAX_NOMBRES).append(')');
    return plantilla
        .replace("{name}", escapar.apply(nuevo == null ? "?" : nuevo))
        .replace("{others}", lista.toString());
  }
}
