/*
 * Gives four untyped fields a meaning that depends on the method using them. The store methods
 * treat first as a directory of per-key JSON files written through AtomicFile, with an index of
 * keys to counts kept in _index-v2.json. Other methods read the same fields as text and span data,
 * HMAC settings, AES-CTR-HMAC key parts, or parser maps. Keys map to filenames by base64url
 * encoding, so listValidKeys recovers keys from the directory listing, and readValue, getAll and
 * readIndex read through it. writeIndex persists the index through writeAndVerify, which commits
 * and then reads the file back.
 */
package app.storage

import android.content.Context
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.AtomicFile
import android.util.Base64

import androidx.lifecycle.i_2

import app.storage.a_2
import app.storage.j_2
import app.storage.p_2
import app.storage.q
import app.storage.s_2
import app.storage.u_2

import h3.l0_2

import io.flutter.embedding.engine.FlutterJNI

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import z.c0_2

/** Crash-safe JSON key/value store backed by one AtomicFile per key (base64url-no-pad filename).
 * For the store, [first] holds the directory and [fourth] caches the index. */
public class FileBackedStore {

  /**
   * Each method casts these fields to its own types. A non-null field of another type fails with
   * ClassCastException only when that method runs.
   */
  @JvmField var first: Any? = null
  @JvmField var second: Any? = null
  @JvmField var third: Any? = null
  @JvmField var fourth: Any? = null

  /**
   * Kind 6 creates a HashSet and two w0.a_2 objects and leaves fourth null. Every other kind
   * creates four empty HashMaps.
   */
  constructor(kind: Int) {
    when (kind) {
      6 -> {
        val secondHelper = w0.a_2()
        val thirdHelper = w0.a_2()
        first = HashSet<Any?>()
        second = secondHelper
        third = thirdHelper
      }
      else -> {
        first = HashMap<Any?, Any?>()
        second = HashMap<Any?, Any?>()
        third = HashMap<Any?, Any?>()
        fourth = HashMap<Any?, Any?>()
      }
    }
  }

  /**
   * The maps are copied, so registering parsers here never adds entries to the registry's own
   * maps.
   */
  constructor(registry: u_2) {
    first = HashMap(registry.a)
    second = HashMap(registry.b)
    third = HashMap(registry.c)
    fourth = HashMap(registry.d)
  }

  /**
   * Leaves all four fields null; first must hold the directory before any file method is called.
   */
  constructor()

  /**
   * Reads first as the text, second as the attribute list, third as a locale tag and fourth as a
   * URL. It returns null when there is no text. Attribute type 0 adds a verbatim TtsSpan and type
   * 1 adds a LocaleSpan over the attribute's range; other types are skipped.
   */
  public fun toSpannableString(): SpannableString? {
    if ((first as String?) == null) return null
    val string = SpannableString(first as String)
    val attributes = second as List<*>?
    if (attributes != null) {
      for (attribute in attributes as List<io.flutter.view.m_2>) {
        val type = b0.j_2.a(attribute.c)
        if (type != 0) {
          if (type != 1) continue
          val locale = Locale.forLanguageTag((attribute as io.flutter.view.k_2).d)
          string.setSpan(LocaleSpan(locale), attribute.a, attribute.b, 0)
          continue
        }
        string.setSpan(TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(), attribute.a, attribute.b, 0)
      }
    }
    val url = fourth as String?
    if (url != null && !url.isEmpty()) {
      // The URL and locale spans cover the whole text, from 0 to its length.
      string.setSpan(URLSpan(fourth as String), 0, (first as String).length, 0)
    }
    val localeTag = third as String?
    if (localeTag != null && !localeTag.isEmpty()) {
      val locale = Locale.forLanguageTag(third as String)
      string.setSpan(LocaleSpan(locale), 0, (first as String).length, 0)
    }
    return string
  }

  /**
   * Reads first as the key size, second as the tag size, third as the hash type and fourth as the
   * variant. A missing value goes to w1.j_2.c and returns null. Tags must be at least 10 bytes,
   * with a per-hash maximum: a 33-byte tag throws for SHA256 but passes for SHA384.
   */
  @Throws(GeneralSecurityException::class)
  public fun buildHmacParameters(): f1.j_2? {
    val keySize = first as Int?
    if (keySize == null) { w1.j_2.c("key size is not set"); return null }
    if ((second as Int?) == null) { w1.j_2.c("tag size is not set"); return null }
    if ((third as f1.c_2?) == null) { w1.j_2.c("hash type is not set"); return null }
    if ((fourth as f1.c_2?) == null) { w1.j_2.c("variant is not set"); return null }
    if (keySize < 16) {
      throw InvalidAlgorithmParameterException(
          String.format("Invalid key size in bytes %d; must be at least 16 bytes", first as Int?))
    }
    val tagSize = second as Int
    val hashType = third as f1.c_2
    if (tagSize < 10) {
      throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; must be at least 10 bytes", tagSize))
    }
    if (hashType === f1.c_2.g) {
      if (tagSize > 20) {
        throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tagSize))
      }
    } else if (hashType === f1.c_2.h) {
      if (tagSize > 28) {
        throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tagSize))
      }
    } else if (hashType === f1.c_2.i) {
      if (tagSize > 32) {
        throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tagSize))
      }
    } else if (hashType === f1.c_2.j) {
      if (tagSize > 48) {
        throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tagSize))
      }
    } else {
      if (hashType !== f1.c_2.k) {
        w1.j_2.c("unknown hash type; must be SHA256, SHA384 or SHA512")
        return null
      }
      if (tagSize > 64) {
        throw GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tagSize))
      }
    }
    // The variant (fourth) is passed before the hash type (third).
    return f1.j_2(first as Int, second as Int, fourth as f1.c_2, third as f1.c_2)
  }

  /**
   * Reads first as parameters, second and third as the AES and HMAC keys, and fourth as the ID
   * requirement. The key lengths must equal parameters.b and parameters.c. An ID is required
   * exactly when the variant is not y0.f_2.j.
   */
  public fun buildAesCtrHmacAeadKey(): y0.e_2? {
    val parameters = first as y0.g_2?
    if (parameters == null) { w1.j_2.c("Cannot build without parameters"); return null }
    val aesKey = second as k3.q?
    val hmacKey = third as k3.q?
    if (aesKey == null || hmacKey == null) { w1.j_2.c("Cannot build without key material"); return null }
    if (parameters.b != (aesKey.e as l1.a_2).a_3.size) { w1.j_2.c("AES key size mismatch"); return null }
    if (parameters.c != (hmacKey.e as l1.a_2).a_3.size) { w1.j_2.c("HMAC key size mismatch"); return null }
    val variant = parameters.e
    val noPrefix = y0.f_2.j
    if (variant !== noPrefix && (fourth as Int?) == null) {
      w1.j_2.c("Cannot create key without ID requirement with parameters with ID requirement")
      return null
    }
    if (variant === noPrefix && (fourth as Int?) != null) {
      w1.j_2.c("Cannot create key with ID requirement with parameters without ID requirement")
      return null
    }
    // Output prefix: empty, or a marker byte followed by the ID requirement.
    if (variant === noPrefix) {
      l1.a_2.a(ByteArray(0))
    } else if (variant === y0.f_2.i) {
      // The prefix is a marker byte followed by the ID in big-endian order. For example, ID 258
      // with variant i gives 00 00 00 01 02; variant h uses marker 1 instead.
      l1.a_2.a(ByteBuffer.allocate(5).put(0.toByte()).putInt((fourth as Int).toInt()).array())
    } else {
      if (variant !== y0.f_2.h) {
        i_2.h((first as y0.g_2).e, "Unknown AesCtrHmacAeadParameters.Variant: ")
        return null
      }
      l1.a_2.a(ByteBuffer.allocate(5).put(1.toByte()).putInt((fourth as Int).toInt()).array())
    }
    return y0.e_2()
  }

  /** Returns the index of keys to cached message counts, rebuilding it from the files on first use. */
  public fun readIndex(): Map<String, Int?> {
    // After the first call the cached map is returned, so later file changes are not seen here.
    val existing = fourth as LinkedHashMap<String, Int?>?
    if (existing != null) return existing

    val result = linkedMapOf<String, Int?>()
    try {
      val json = AtomicFile(File(first as File, "_index-v2.json")).openRead().bufferedReader().use { it.readText() }
      val entries = JSONObject(json).getJSONObject("entries")
      // Null counts stay null rather than being read as 0.
      for (key in entries.keys()) result[key] = if (entries.isNull(key)) null else entries.getInt(key)
    } catch (e: Exception) { /* Missing or corrupt indexes are derived from the valid per-key files. */ }

    val actualKeys = listValidKeys() ?: emptySet()
    // Reconciles the index with the files on disk. With an index of {a:3, b:5} and files for a and
    // c, the result is {a:3, c:null}.
    result.keys.retainAll(actualKeys)
    for (key in actualKeys) if (key !in result) result[key] = null
    // The result is cached in fourth even when the write fails.
    try { writeIndex(result) } catch (e: Exception) { /* The in-memory value is still usable. */ }
    fourth = result
    return result
  }

  /** Base64url filenames are reversible, so the directory listing itself is the key index. */
  public fun listValidKeys(): Set<String>? {
    // An unreadable directory goes to i_2.s and returns null, which callers treat as an empty set.
    val files = (first as File).listFiles() ?: run { i_2.s("directory_unreadable"); return null }
    return files.mapNotNull { file ->
      val name = file.name.removeSuffix(".bak")
      if (!name.endsWith(".json") || name.startsWith("_")) return@mapNotNull null
      try {
        // Names that do not decode, or do not decode to a key with the eldatix: prefix, are
        // skipped.
        String(Base64.decode(name.removeSuffix(".json"), Base64.URL_SAFE or Base64.NO_WRAP))
            .takeIf { it.startsWith("eldatix:") }
      } catch (e: IllegalArgumentException) { null }
    }.toSet()
  }

  /** Loads the initial data, under the coordinator's lock when there are init tasks, and caches it. */
  public suspend fun initialize() {
    // Reads fourth as a c0_2 and third as a task list. A non-empty list goes through store.g().b;
    // otherwise c0_2.f is called with false. Either way, the result is passed to k.f.
    val store = fourth as c0_2
    val tasks = third as List<*>?
    val data = if (tasks != null && !tasks.isEmpty()) {
      store.g().b(z.k_2(store, this, null)) as z.c_2
    } else {
      c0_2.f(store, false) as z.c_2
    }
    (fourth as c0_2).k.f(data)
  }

  public fun fileFor(key: String): AtomicFile {
    // For example, key "ab" encodes to "YWI", giving the file YWI.json.
    val name = Base64.encodeToString(key.toByteArray(Charsets.UTF_8),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    return AtomicFile(File(first as File, "$name.json"))
  }

  public fun flutterLibraryFile(context: Context): File {
    // On Android this gives libflutter.so inside the app's private lib directory.
    val name = System.mapLibraryName("flutter")
    return File(context.getDir("lib", 0), name)
  }

  public fun log(format: String, vararg args: Any?) {
    // Locale.US keeps number formatting independent of the device locale. The message is formatted
    // even when fourth is null and nothing is forwarded.
    val message = String.format(Locale.US, format, *args)
    if ((fourth as w1.j_2?) != null) {
      FlutterJNI.a(message)
    }
  }

  @Throws(IOException::class, JSONException::class)
  public fun readValue(key: String): Serializable? {
    val file = fileFor(key)
    // Returns null only when neither the file nor its backup exists; AtomicFile.openRead falls
    // back to the backup.
    if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
    val json = file.openRead().bufferedReader().use { it.readText() }
    val entry = JSONObject(json)
    // The key stored inside the file must match the key asked for.
    if (entry.getString("key") != key) { i_2.s("invalid_key"); return null }
    // Only strings and JSON arrays are accepted, and arrays become lists of strings.
    return when (val value = entry.get("value")) {
      is String -> value as Serializable
      is JSONArray -> List(value.length()) { value.getString(it) } as Serializable
      else -> { i_2.s("invalid_value"); null }
    }
  }

  /** Returns every readable value with the directory path and the number of damaged entries. A single
   * unreadable entry must not abort the whole read (per-entry isolation). */
  public fun getAll(): Map<String, Any> {
    // Entries that throw are counted as damaged. Entries that return null are neither stored nor
    // counted: with three keys where one throws and one returns null, the map holds 1 value and
    // damaged is 1.
    val values = LinkedHashMap<String, Any?>()
    var damaged = 0
    for (key in listValidKeys() ?: emptySet()) {
      try { readValue(key)?.also { values[key] = it } } catch (e: Exception) { damaged++ }
    }
    return mapOf("values" to values, "directory" to (first as File).absolutePath, "damaged" to damaged)
  }

  @Throws(GeneralSecurityException::class)
  public fun registerParser(parser: a_2) {
    // Keyed by the p_2 class and parser.a, in the map held in second. Registering an equal parser
    // again returns quietly; a non-equal one goes to w1.j_2.b.
    val index = s_2(p_2::class.java, parser.a)
    val parsers = second as HashMap<s_2, a_2>
    if (parsers.containsKey(index)) {
      val existing = parsers[index] as a_2
      if (existing == parser && parser == existing) return
      w1.j_2.b(index, "Attempt to register non-equal parser for already existing object of type: ")
      return
    }
    parsers[index] = parser
  }

  @Throws(GeneralSecurityException::class)
  public fun registerAlternateParser(parser: j_2) {
    val index = s_2(q::class.java, parser.a)
    // Same rules as registerParser, but keyed by the q class and stored in the map held in fourth.
    val parsers = fourth as HashMap<s_2, j_2>
    if (parsers.containsKey(index)) {
      val existing = parsers[index] as j_2
      if (existing == parser && parser == existing) return
      w1.j_2.b(index, "Attempt to register non-equal parser for already existing object of type: ")
      return
    }
    parsers[index] = parser
  }

  /** Runs [initialize] once under the mutex and then completes the pending state. */
  public suspend fun initializeIfNeeded() {
    // Skips the mutex entirely once A() is no longer an l0_2.
    if ((second as h3.j_2).A() !is l0_2) return
    val mutex = first as p3.c_2
    mutex.c()
    try {
      // Checked again after c() returns, so initialize and H run only if A() is still an l0_2 at
      // that point.
      if ((second as h3.j_2).A() is l0_2) {
        initialize()
        (second as h3.j_2).H(Unit)
      }
    } finally {
      // In finally, so e is called even when initialize throws.
      mutex.e(null)
    }
  }

  @Throws(IOException::class, JSONException::class)
  public fun writeIndex(index: Map<String, Int?>) {
    val entries = JSONObject()
    // Null counts are written as JSON null, so the key stays in the file and readIndex reads it
    // back as null.
    for ((key, count) in index) entries.put(key, count ?: JSONObject.NULL)
    val file = AtomicFile(File(first as File, "_index-v2.json"))
    val json = JSONObject().put("version", 2).put("entries", entries).toString()
    writeAndVerify(file, json)
  }

  companion object {
    /** Writes atomically, then verifies by reading back. A commit that can't be proven is a failure. */
    @JvmStatic
    @Throws(IOException::class)
    public fun writeAndVerify(file: AtomicFile, json: String) {
      val out: FileOutputStream = file.startWrite()
      try {
        out.write(json.toByteArray(Charsets.UTF_8))
        file.finishWrite(out)
      } catch (e: Exception) {
        // On any exception, failWrite discards the partial write and the exception is rethrown,
        // leaving the previous file in place.
        file.failWrite(out)
        throw e
      }
      // Compares the decoded text with the string that was written; a mismatch goes to i_2.s.
      val readBack = file.openRead().bufferedReader().use { it.readText() }
      if (readBack != json) i_2.s("readback_failed")
    }

    /** Number of messages in a chat value, or of entries in a conversation or archive list. */
    @JvmStatic
    public fun countMessages(value: Any?, key: String): Int? {
      // Values that are not strings, or that fail to parse, give null. For example, a ":chat:" key
      // whose value has three messages gives 3, and a key ending in ":archived" with a two-element
      // array gives 2.
      if (value !is String) return null
      return try {
        if (key.indexOf(":chat:") >= 0) JSONObject(value).optJSONArray("messages")?.length()
        else if (key.endsWith(":conversations") || key.endsWith(":archived")) JSONArray(value).length()
        else null
      } catch (e: Exception) { null }
    }
  }
}
