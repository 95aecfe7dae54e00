/*
 * The backup file format: a zip holding manifest.json (when, from which version, counts), one
 * prefs/<group>.json per settings file with each value tagged by its type, and the files of each
 * file group under files/<group>/. read unpacks a zip into a directory and returns what it holds;
 * values of a type this version doesn't know are left out.
 */
package com.syvofen.galvolia.backup

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Packs settings groups and file folders into one zip and unpacks such a zip again. write puts
 * manifest.json first, then one prefs/<group>.json per group with each value wrapped as {"t": type
 * tag, "v": value}, then every file under each group's root as files/<group>/<relative path>. read
 * wipes the target directory, streams the entries, rebuilds the manifest, decodes tagged values
 * through prefsOf and extracts files in the same layout. The returned Unpacked maps a group and
 * relative path back to the extracted file. A zip without manifest.json is refused only after
 * every entry has been read.
 */
object BackupCodec {
    /**
     * Written into each manifest; read stores the number but never compares it with this value.
     */
    const val FORMAT = 1

    data class Manifest(
        val format: Int,
        val createdAt: String,
        val appVersionName: String,
        val appVersionCode: Int,
        val counts: Map<String, Int>,
    )

    /** 解开的备份：[dir] 下 files/<组>/ 存着文件，[files] 列出各组的相对路径。 */
    class Unpacked(
        val dir: File,
        val manifest: Manifest,
        val prefs: Map<String, Map<String, Any>>,
        val files: Map<String, List<String>>,
    ) {
        fun file(group: String, path: String) = File(dir, "files/$group/$path")
    }

    /** [files]：组名 → 目录，目录下的文件全部写入。 */
    fun write(out: OutputStream, manifest: Manifest, prefs: Map<String, Map<String, *>>, files: Map<String, File>) {
        ZipOutputStream(out).use { zip ->
            fun put(name: String, bytes: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
            val m = JSONObject().put("format", manifest.format).put("createdAt", manifest.createdAt)
                .put("appVersionName", manifest.appVersionName).put("appVersionCode", manifest.appVersionCode)
                .put("counts", JSONObject(manifest.counts))
            put("manifest.json", m.toString(1).toByteArray())
            for ((group, values) in prefs) {
                val o = JSONObject()
                for ((k, v) in values) {
                    // Any other value type hits continue, so that key is simply absent from the
                    // group's JSON.
                    val t = when (v) {
                        is Boolean -> "b"; is Int -> "i"; is Long -> "l"; is Float -> "f"; is String -> "s"
                        is Set<*> -> "set"; else -> continue
                    }
                    // Sets go out as a JSONArray of their elements; a Float goes out as a JSON
                    // number and comes back through getDouble in prefsOf.
                    o.put(k, JSONObject().put("t", t).put("v", if (v is Set<*>) JSONArray(v.toList()) else v))
                }
                put("prefs/$group.json", o.toString(1).toByteArray())
            }
            for ((group, root) in files) {
                // invariantSeparatorsPath always uses '/', matching the split in read;
                // root/a/b.wav in group voiceprint becomes files/voiceprint/a/b.wav.
                root.walkTopDown().filter { it.isFile }.forEach { f ->
                    zip.putNextEntry(ZipEntry("files/$group/" + f.relativeTo(root).invariantSeparatorsPath))
                    f.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
    }

    fun read(input: InputStream, dir: File): Unpacked {
        // Clearing first keeps files from an earlier unpack out of the new result.
        dir.deleteRecursively()
        dir.mkdirs()
        var manifest: Manifest? = null
        val prefs = linkedMapOf<String, Map<String, Any>>()
        val files = linkedMapOf<String, MutableList<String>>()
        ZipInputStream(input).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                val name = e.name
                // Folders are recreated from file paths below, so directory entries carry nothing
                // needed.
                if (e.isDirectory) continue
                when {
                    // format is required and getInt throws without it; the other fields fall back
                    // to empty text, 0 or an empty counts map.
                    name == "manifest.json" -> manifest = JSONObject(zip.readBytes().decodeToString()).let { o ->
                        val c = o.optJSONObject("counts") ?: JSONObject()
                        Manifest(o.getInt("format"), o.optString("createdAt"), o.optString("appVersionName"),
                            o.optInt("appVersionCode"), c.keys().asSequence().associateWith { c.optInt(it) })
                    }
                    name.startsWith("prefs/") && name.endsWith(".json") ->
                        prefs[name.removePrefix("prefs/").removeSuffix(".json")] = prefsOf(JSONObject(zip.readBytes().decodeToString()))
                    name.startsWith("files/") -> {
                        // Example: files/tts_library/x/y.wav gives group tts_library and path
                        // x/y.wav. An empty, "." or ".." segment in the path then throws, so every
                        // extracted file stays under dir/files/<group>.
                        val group = name.removePrefix("files/").substringBefore('/')
                        val path = name.removePrefix("files/$group/")
                        // 只收目录内的相对路径
                        if (path.split('/').any { it.isEmpty() || it == "." || it == ".." }) throw IOException("备份里有非法路径：$name")
                        // copyTo reads only up to the end of the current entry, not the rest of
                        // the zip.
                        File(dir, "files/$group/$path").apply { parentFile?.mkdirs() }.outputStream().use { zip.copyTo(it) }
                        files.getOrPut(group) { mutableListOf() } += path
                    }
                }
            }
        }
        return Unpacked(dir, manifest ?: throw IOException("不是备份文件（缺 manifest.json）"), prefs, files)
    }

    /**
     * A key whose value is not an object, or whose tag is unknown, is dropped; a tagged value of
     * the wrong JSON type makes the getters throw.
     */
    private fun prefsOf(o: JSONObject): Map<String, Any> = o.keys().asSequence().mapNotNull { k ->
        val e = o.optJSONObject(k) ?: return@mapNotNull null
        val v: Any = when (e.optString("t")) {
            "b" -> e.getBoolean("v"); "i" -> e.getInt("v"); "l" -> e.getLong("v")
            "f" -> e.getDouble("v").toFloat(); "s" -> e.getString("v")
            "set" -> e.getJSONArray("v").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
            else -> return@mapNotNull null
        }
        k to v
    }.toMap()
}
