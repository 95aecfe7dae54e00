/*
 * The voice catalog for the stand-in server: /model/list on the membership service answers the
 * catalog of the voice files under stubs/files/voice, which files.example serves as static files
 * (https://files.example/voice/...). Sizes and sha256 are read from the files at each request, and
 * an archive lists its entries with theirs. main() in this file made those files once (they are
 * committed): base.zip with the two base models, and per voice NNNNNN/ a model.zip with its two
 * graphs, a preview.wav (half a second of a sine) and a portrait.png (one solid colour), plus
 * artwork.zip with every portrait. The models are the tiny graphs of TinyRvcModels, so the engine
 * can run an installed voice.
 */
package com.syvofen.galvolia.stub

import com.syvofen.galvolia.stubs.TinyRvcModels
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

const val FILES_HOST = "files.example"

/** A voice of the stand-in: catalog fields, and the portrait colour and preview pitch its files were made with. */
class StubVoice(val id: Int, val title: String, val category: String, val description: String, val semitones: Int?, val colour: Int, val hz: Int) {
    val dir get() = "%06d".format(id)
}

val stubVoices = listOf(
    StubVoice(1, "清甜少女", "聊天", "明亮清甜的少女音", 12, 0xE57373, 440),
    StubVoice(2, "沉稳大叔", "游戏", "低沉稳重的成熟男声", null, 0x64B5F6, 150),
)

internal fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun StubServer.catalog() {
    static(FILES_HOST, "files")
    api("/model/list") { _, _ -> voiceCatalog(File(dir, "files/voice")) }
}

/** /model/list's data for the files under [root]: version 2, base, artwork and voices. */
fun voiceCatalog(root: File): JSONObject {
    fun file(path: String, name: String = path.substringAfterLast('/'), bytes: ByteArray = File(root, path).readBytes()) =
        JSONObject().put("name", name).put("path", path).put("bytes", bytes.size).put("sha256", sha256(bytes))
    fun archive(path: String) = file(path).put("files", JSONArray(ZipFile(File(root, path)).use { zip ->
        zip.entries().toList().map { file(it.name, bytes = zip.getInputStream(it).readBytes()) }
    }))
    return JSONObject().put("version", 2).put("baseUrl", "https://$FILES_HOST/voice/")
        .put("base", archive("base.zip")).put("artwork", file("artwork.zip"))
        .put("voices", JSONArray(stubVoices.map { v ->
            JSONObject().put("id", v.id).put("title", v.title).put("category", v.category).put("description", v.description)
                .put("initialSemitones", v.semitones)
                .put("preview", file("${v.dir}/preview.wav")).put("image", file("${v.dir}/portrait.png"))
                .put("model", archive("${v.dir}/model.zip"))
        }))
}

private fun zip(target: File, entries: List<Pair<String, ByteArray>>) {
    target.parentFile.mkdirs()
    ZipOutputStream(target.outputStream()).use { out ->
        // a fixed time keeps the archives the same on every run
        entries.forEach { (name, bytes) -> out.putNextEntry(ZipEntry(name).apply { time = 315_532_800_000L }); out.write(bytes); out.closeEntry() }
    }
}

/** 16 kHz mono 16-bit WAV: half a second of a sine at [hz]. */
private fun wav(hz: Int): ByteArray {
    val n = 8000
    val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(2 * n)
    repeat(n) { b.putShort((sin(2 * PI * hz * it / 16000) * 9000).toInt().toShort()) }
    return b.array()
}

private fun png(rgb: Int): ByteArray {
    val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until 64) for (x in 0 until 64) image.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** Makes the voice files under stubs/files/voice (run from the project folder). */
fun main() {
    val root = File("stubs/files/voice")
    val models = Files.createTempDirectory("tiny-rvc").toFile()
    TinyRvcModels.writeBase(models)
    zip(File(root, "base.zip"), listOf("hubert_dyn8.onnx", "rmvpe_q8.onnx").map { it to File(models, it).readBytes() })
    val portraits = stubVoices.map { v ->
        val id = "m${v.dir}"
        TinyRvcModels.writeVoice(models, id)
        zip(File(root, "${v.dir}/model.zip"), listOf("_stream_qdq.onnx", "_stream_b50_qdq.onnx").map { id + it to File(models, id + it).readBytes() })
        File(root, "${v.dir}/preview.wav").writeBytes(wav(v.hz))
        "${v.dir}/portrait.png" to png(v.colour).also { File(root, "${v.dir}/portrait.png").writeBytes(it) }
    }
    zip(File(root, "artwork.zip"), portraits)
    models.deleteRecursively()
}
