/*
 * A model repository for the stand-in server: https://repo.example/ serves the files under
 * stubs/repo, and /manifest.json lists them (name, path, bytes, sha256, read from the files at each
 * request). main() in this file made stubs/repo/fcpe_q8.onnx once (committed): the tiny FCPE graph
 * of TinyRvcModels, 165 Hz wherever there is sound.
 */
package com.syvofen.galvolia.stub

import com.syvofen.galvolia.stubs.TinyRvcModels
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject

const val REPO_HOST = "repo.example"

internal fun StubServer.modelRepo() {
    static(REPO_HOST, "repo")
    route(REPO_HOST, "/manifest.json") {
        val files = File(dir, "repo").listFiles()!!.filter { it.isFile }.sortedBy { it.name }.map {
            JSONObject().put("name", it.name).put("path", it.name).put("bytes", it.length()).put("sha256", sha256(it.readBytes()))
        }
        StubServer.Reply(200, "application/json", JSONObject().put("files", JSONArray(files)).toString().toByteArray())
    }
}

/** Makes stubs/repo/fcpe_q8.onnx (run from the project folder). */
fun main() {
    val models = Files.createTempDirectory("tiny-rvc").toFile()
    TinyRvcModels.writeBase(models)
    File(models, "fcpe_q8.onnx").copyTo(File("stubs/repo/fcpe_q8.onnx"), true)
    models.deleteRecursively()
}
