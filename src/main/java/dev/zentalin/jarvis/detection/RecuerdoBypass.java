package dev.zentalin.jarvis.detection;

import dev.zentalin.jarvis.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Recuerdo de quién pasó el bypass en los últimos días. Persiste en un snapshot que sobrevive al
 * reinicio; un permiso actual denegado manda sobre el recuerdo.
 *
 * <p>Privacidad: en memoria y en disco solo van hashes con sal local aleatoria y la hora del último
 * acceso. El formato se valida al cargar (cabecera b1, sal y hashes de 32 hex, un acceso por línea,
 * con topes) y en POSIX el archivo nace con permisos 0600.
 */
public final class RecuerdoBypass {

  /** Archivo del snapshot bajo la carpeta de datos. */
  static final String FICHERO = "bypass.snapshot";
  static final String CABECERA = "b1";

  /** Vigencia: una semana desde el último acceso. */
  static final long CADUCIDAD_MS = 7L * 24 * 3600 * 1000;
  /**
   * 7 days is 604,800,000 ms, which is 604,800,000,000,000 ns and fits comfortably in a long.
   */
  private static final long CADUCIDAD_NANOS = CADUCIDAD_MS * 1_000_000L;
  /** Tope del mapa en memoria. */
  static final int MAX_ENTRADAS = 10000;
  static final long MAX_BYTES = 1_048_576; // snapshots mayores se ignoran
  static final long FUTURO_MAX_MS = 60_000; // tolera desfase de reloj; más = entrada descartada
  private static final Pattern HEX32 = Pattern.compile("[0-9a-f]{32}");

  private final Path fichero;
  private final Log logger;
  private final LongSupplier relojMs;
  private final LongSupplier relojNanos;
  private final Executor escritor;
  private final String sal;
  /**
   * Values are System.nanoTime readings of the last access. They are only ever subtracted from
   * each other, so wall-clock changes while running do not shift expiry.
   */
  private final Map<String, Long> accesos = new ConcurrentHashMap<>();
  private final AtomicBoolean escrituraEnCola = new AtomicBoolean(false);
  private final AtomicLong cambios = new AtomicLong(0);
  private final Object cerrojoFichero = new Object();
  /**
   * Read and written only while holding cerrojoFichero.
   */
  private long cambiosEscritos = 0;
  private volatile boolean cerrado = false;
  private boolean descartadoAlCargar = false;

  /** Producción: escritor propio de hilo único. */
  public RecuerdoBypass(Path dataDirectory, Log logger) {
    this(dataDirectory, logger, System::currentTimeMillis, System::nanoTime, escritorPropio());
  }

  /** Relojes y escritor inyectables. */
  RecuerdoBypass(Path dataDirectory, Log logger, LongSupplier relojMs, LongSupplier relojNanos, Executor escritor) {
    this.fichero = dataDirectory == null ? null : dataDirectory.resolve(FICHERO);
    this.logger = logger;
    this.relojMs = relojMs;
    this.relojNanos = relojNanos;
    this.escritor = escritor;
    // cargar fills accesos and sets descartadoAlCargar, so it must run before the check below. The
    // salt it returns keeps hashes from the snapshot matching.
    this.sal = cargar();
    // Si al cargar se descartaron entradas del futuro, se reescribe el snapshot sin ellas.
    if (descartadoAlCargar) programarEscritura();
  }

  /** ¿Puede pasar por el recuerdo? Solo con recuerdo vigente (que se renueva). {@code permisoAhora}
   *  en false borra el recuerdo y deniega; null, o un supplier que devuelve null o lanza, deja
   *  mandar al recuerdo. */
  public boolean alEntrar(String nombre, Supplier<Boolean> permisoAhora) {
    if (nombre == null) return false;
    String h = hash(nombre);
    // vigente renews a live entry first. A current denial below then removes it anyway.
    if (!vigente(h)) return false;
    if (permisoAhora == null) return true;
    Boolean ahora;
    try {
      ahora = permisoAhora.get();
    } catch (Throwable t) { // un supplier roto cuenta como sin dato
      ahora = null;
    }
    if (ahora != null && !ahora) {
      if (accesos.remove(h) != null) programarEscritura();
      return false;
    }
    return true;
  }

  /** Registra o refresca el acceso del nombre y programa el volcado. */
  public void recordar(String nombre) {
    if (nombre == null) return;
    accesos.put(hash(nombre), relojNanos.getAsLong());
    // Trimming runs only once the map is past the cap. The entry just written has the newest time,
    // so it is removed last.
    if (accesos.size() > MAX_ENTRADAS) recortar();
    programarEscritura();
  }

  /** Borra el recuerdo del nombre. */
  public void olvidar(String nombre) {
    if (nombre == null) return;
    if (accesos.remove(hash(nombre)) != null) programarEscritura();
  }

  /** Apagado: último volcado (si hay algo pendiente); después ya no se escribe más. */
  public void cerrar() {
    escribirAhora(true);
  }

  int tamano() {
    return accesos.size();
  }

  /** ¿Hay recuerdo vigente? Si lo hay se renueva; si caducó se borra. */
  private boolean vigente(String h) {
    long ahora = relojNanos.getAsLong();
    // A one-element array, because the lambda can only capture effectively final locals.
    boolean[] vivo = {false};
    accesos.computeIfPresent(h, (k, ultimo) -> {
      // Comparing by subtraction stays correct even if nanoTime wraps. Returning null from
      // computeIfPresent removes the expired entry.
      if (ahora - ultimo >= CADUCIDAD_NANOS) return null;
      vivo[0] = true;
      return ahora;
    });
    if (vivo[0]) programarEscritura(); // acceso renovado: a disco
    return vivo[0];
  }

  /** Freno de memoria: primero los caducados, luego el más viejo hasta caber en el tope. */
  private void recortar() {
    long ahora = relojNanos.getAsLong();
    accesos.entrySet().removeIf(ent -> ahora - ent.getValue() >= CADUCIDAD_NANOS);
    // Each pass scans the whole map to find the minimum. Called right after a single put, this
    // usually means one pass.
    while (accesos.size() > MAX_ENTRADAS) {
      String masViejo = null;
      long minimo = Long.MAX_VALUE;
      for (Map.Entry<String, Long> e : accesos.entrySet()) {
        if (e.getValue() < minimo) {
          minimo = e.getValue();
          masViejo = e.getKey();
        }
      }
      if (masViejo == null) break;
      accesos.remove(masViejo);
    }
  }

  /** A lo sumo un volcado en cola; tras el cierre no se programa ninguno. Si el escritor rechaza
   *  la tarea, el siguiente cambio vuelve a intentarlo. */
  private void programarEscritura() {
    // Counted even when closed or without a file, so the closing write still sees changes made
    // after the last write.
    cambios.incrementAndGet();
    if (fichero == null || cerrado) return;
    // At most one task is queued. Changes made before it runs are included because it snapshots
    // the map as it is then.
    if (!escrituraEnCola.compareAndSet(false, true)) return;
    try {
      escritor.execute(() -> {
        // The flag is cleared before writing, so a change during the write queues another write
        // instead of being lost.
        escrituraEnCola.set(false);
        escribirAhora(false);
      });
    } catch (RuntimeException rechazada) { // escritor saturado o apagado
      escrituraEnCola.set(false);
    }
  }

  /** Hilo único daemon que se apaga tras 5 s sin trabajo. */
  private static Executor escritorPropio() {
    ThreadPoolExecutor ex = new ThreadPoolExecutor(1, 1, 5L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(), tarea -> { Thread t = new Thread(tarea, "Jarvis-bypass-snapshot"); t.setDaemon(true); return t; });
    // Lets the single thread end after 5 s idle. As a daemon, it does not keep the JVM alive.
    ex.allowCoreThreadTimeOut(true);
    return ex;
  }

  private void escribirAhora(boolean alCerrar) {
    if (fichero == null) return;
    // Sección crítica: dos escritores nunca se pisan el .tmp y tras el cierre solo escribe el
    // propio cierre. Sin cambios nuevos no se toca el disco.
    synchronized (cerrojoFichero) {
      if (cerrado && !alCerrar) return;
      // Set under the lock, so a background write that runs after close returns without touching
      // the file.
      if (alCerrar) cerrado = true;
      long version = cambios.get(); // antes de la foto: lo mutado a partir de aquí vuelve a programar
      if (version == cambiosEscritos) return; // sin cambios nuevos
      long nanos = relojNanos.getAsLong();
      long pared = relojMs.getAsLong();
      StringBuilder sb = new StringBuilder(64 + accesos.size() * 48);
      sb.append(CABECERA).append('\n').append(sal).append('\n');
      for (Map.Entry<String, Long> e : accesos.entrySet()) {
        long edadNanos = nanos - e.getValue();
        if (edadNanos >= CADUCIDAD_NANOS) continue;
        // Hora de pared derivada de la edad monotónica al escribir; una edad negativa cuenta como cero.
        long ultimoMs = pared - Math.max(0, edadNanos) / 1_000_000L;
        sb.append(e.getKey()).append('|').append(ultimoMs).append('\n');
      }
      try {
        escribir0600(sb.toString().getBytes(StandardCharsets.UTF_8));
        cambiosEscritos = version; // solo tras escribir de verdad: si falla, el siguiente volcado reintenta
      } catch (Exception ex) {
        logger.debug("[bypass] could not write the snapshot: {}", ex.toString());
      }
    }
  }

  /** Carga el snapshot; devuelve la sal con la que se guardará de aquí en adelante. */
  private String cargar() {
    if (fichero == null) return nuevaSal(); // sin carpeta de datos no hay recuerdo en disco
    try {
      if (Files.notExists(fichero)) return nuevaSal(); // nada que cargar
      if (Files.size(fichero) > MAX_BYTES) {
        logger.debug("[bypass] snapshot too large, ignored.");
        return nuevaSal();
      }
      List<String> lineas = Files.readAllLines(fichero, StandardCharsets.UTF_8);
      // Fewer than two lines, or a header other than b1, drops the whole snapshot and starts a new
      // salt.
      if (lineas.size() < 2 || !CABECERA.equals(lineas.get(0).trim())) return ignorado("unknown format");
      String salLeida = lineas.get(1).trim();
      if (!HEX32.matcher(salLeida).matches()) return ignorado("bad salt");
      long pared = relojMs.getAsLong();
      long nanos = relojNanos.getAsLong();
      Map<String, Long> leidas = new HashMap<>();
      boolean delFuturo = false;
      for (int i = 2; i < lineas.size(); i++) {
        String l = lineas.get(i).trim();
        if (l.isEmpty()) continue;
        int sep = l.indexOf('|');
        // sep below 1 means either no separator or an empty hash.
        if (sep <= 0) return ignorado("bad line");
        String h = l.substring(0, sep);
        long ultimoMs;
        try {
          ultimoMs = Long.parseLong(l.substring(sep + 1));
        } catch (NumberFormatException mal) {
          return ignorado("bad line");
        }
        if (!HEX32.matcher(h).matches()) return ignorado("bad line");
        if (ultimoMs > pared + FUTURO_MAX_MS) { // demasiado en el futuro: se descarta
          delFuturo = true;
          continue;
        }
        // Entries up to 60 s in the future count by their distance, so 30 s ahead is treated as 30
        // s old.
        long edadMs = Math.abs(pared - ultimoMs);
        if (edadMs >= CADUCIDAD_MS) continue; // caducado
        // Converts wall-clock age to the monotonic clock. A 1-day age is stored as nanos minus
        // 86,400,000,000,000.
        leidas.merge(h, nanos - edadMs * 1_000_000L, Math::max); // el acceso más reciente gana
      }
      if (leidas.size() > MAX_ENTRADAS) return ignorado("too many entries"); // se ignora entero, sin recortar
      accesos.putAll(leidas);
      descartadoAlCargar = delFuturo; // obliga a reescribir el snapshot sin las entradas descartadas
      logger.debug("[bypass] {} names loaded from the last run.", leidas.size());
      return salLeida; // se reutiliza: el mismo nombre da el mismo hash entre reinicios
    } catch (Exception e) {
      accesos.clear(); // una carga a medias no deja nada en memoria
      logger.debug("[bypass] snapshot unreadable: {}", e.toString());
      return nuevaSal();
    }
  }

  /** Snapshot inválido: se ignora entero y se empieza con sal nueva. */
  private String ignorado(String motivo) {
    accesos.clear();
    logger.debug("[bypass] snapshot ignored ({}).", motivo);
    return nuevaSal();
  }

  /** SHA-256(sal|nombre en minúsculas) truncado a 128 bits, en hex. */
  String hash(String nombre) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // Lowercasing with Locale.ROOT makes "Steve" and "steve" share a hash. Changing the salt,
      // the separator or the case rule invalidates every stored hash.
      byte[] digest = md.digest((sal + "|" + nombre.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
      // Los primeros 16 bytes del digest dan los 32 hex.
      StringBuilder sb = new StringBuilder(32);
      for (int i = 0; i < 16; i++) {
        // Shifting a negative byte sign-extends it, but the & 0xf mask keeps only the high nibble.
        sb.append(Character.forDigit(digest[i] >> 4 & 0xf, 16)).append(Character.forDigit(digest[i] & 0xf, 16));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException("SHA-256 not available", e); // la JVM garantiza SHA-256
    }
  }

  /** Volcado atómico vía .tmp; en POSIX el archivo nace con permisos 0600. */
  private void escribir0600(byte[] datos) throws Exception {
    final Path tmp = fichero.resolveSibling(FICHERO + ".tmp");
    Files.createDirectories(fichero.getParent()); // la carpeta puede no existir en la primera escritura
    Files.deleteIfExists(tmp); // un .tmp colgado de un crash no puede bloquear el CREATE_NEW
    if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
      FileAttribute<?> attr = PosixFilePermissions
          .asFileAttribute(EnumSet.of(PosixFilePermission.OWNER_READ,
              PosixFilePermission.OWNER_WRITE));
      // CREATE_NEW with the attribute applies the owner-only permissions at creation instead of
      // changing them afterwards.
      try (SeekableByteChannel ch = Files.newByteChannel(tmp,
          EnumSet.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), attr)) {
        ch.write(ByteBuffer.wrap(datos));
      }
    } else {
      Files.write(tmp, datos); // sin POSIX: se intenta restringir la lectura al dueño
      try {
        File jf = tmp.toFile();
        // First removes read access for everyone, then gives it back to the owner only.
        jf.setReadable(false, false);
        jf.setReadable(true, true);
      } catch (Exception ignored) { /* mejor esfuerzo */ }
    }
    try {
      // Readers see either the previous or the new complete snapshot, never a partial one.
      Files.move(tmp, fichero, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException noAtomico) {
      // Sistema de archivos sin move atómico: reemplazo normal.
      Files.move(tmp, fichero, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static String nuevaSal() {
    // 16 random bytes give 32 lowercase hex characters, which is exactly what HEX32 accepts on
    // load.
    byte[] bytes = new byte[16];
    new SecureRandom().nextBytes(bytes);
    StringBuilder sb = new StringBuilder(32);
    for (byte x : bytes) {
      sb.append(Character.forDigit(x >> 4 & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
    }
    return sb.toString();
  }
}
