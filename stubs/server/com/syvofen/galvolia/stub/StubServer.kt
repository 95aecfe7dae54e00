/*
 * Stand-in server (test side, and the app's start command runs main): it answers for every host
 * that the code names (stubs/hosts maps them to the loopback address stub.ip), over HTTPS on 443
 * with the self-signed certificate stubs/stub-server.p12 and over plain HTTP on 80. What it
 * answers comes from a route table: [route] for one host and path, [api] for the membership
 * service's signed JSON calls (code/msg/data), and [static] for a host that serves a folder under
 * stubs/. MemberStub.kt registers the membership service; later parts add theirs in init.
 */
package com.syvofen.galvolia.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StubServer(
    val ip: String = System.getProperty("stub.ip", "127.0.0.1"),
    /** stubs/: certificate, data files and static folders */
    val dir: File = File(System.getProperty("stub.dir", "stubs")),
) {
    /** One request: parameters from the query and from a form or flat JSON body. */
    class Call(val params: Map<String, String>, val headers: Headers)

    /** One answer: a body in memory or a file streamed as it is. */
    class Reply(val status: Int, val type: String, val body: ByteArray = ByteArray(0), val file: File? = null)

    private val routes = ConcurrentHashMap<String, (Call) -> Reply>()
    private val folders = ConcurrentHashMap<String, File>()
    private val servers = mutableListOf<HttpServer>()
    private val pool = Executors.newCachedThreadPool()

    /** "host path" of each request in turn, for tests that follow a conversation. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Membership state: issued token → device_id, order id → order. */
    internal val tokens = ConcurrentHashMap<String, String>()
    internal val orders = ConcurrentHashMap<String, MemberOrder>()

    init {
        membership()
        catalog()
        version()
        modelRepo()
    }

    fun route(host: String, path: String, handler: (Call) -> Reply) {
        routes["$host $path"] = handler
    }

    /** Serves the files under [folder] (relative to stubs/) at https://[host]/ and http://[host]/. */
    fun static(host: String, folder: String) {
        folders[host] = File(dir, folder).canonicalFile
    }

    fun start(): StubServer = apply {
        val context = SSLContext.getInstance("TLS")
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "stub-server.p12").inputStream().use { keys.load(it, PASSWORD) }
        context.init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, PASSWORD) }.keyManagers, null, null)
        val https = HttpsServer.create(InetSocketAddress(ip, 443), 0).apply { httpsConfigurator = HttpsConfigurator(context) }
        for (server in listOf(https, HttpServer.create(InetSocketAddress(ip, 80), 0))) {
            server.createContext("/") { exchange -> exchange.use(::handle) }
            server.executor = pool
            server.start()
            servers += server
        }
    }

    fun stop() {
        servers.forEach { it.stop(0) }
        servers.clear()
        pool.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val params = query(exchange.requestURI.rawQuery) + when {
            type.startsWith("application/json") -> JSONObject(body).let { json -> json.keys().asSequence().associateWith(json::getString) }
            type.startsWith("application/x-www-form-urlencoded") -> query(body)
            else -> emptyMap()
        }
        log += "$host $path"
        val call = Call(params, exchange.requestHeaders)
        val reply = try {
            routes["$host $path"]?.invoke(call) ?: folders[host]?.let { file(it, path) } ?: text(404, "not found")
        } catch (error: Exception) {
            text(500, error.toString())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        val length = reply.file?.length() ?: reply.body.size.toLong()
        exchange.sendResponseHeaders(reply.status, if (length == 0L) -1 else length)
        exchange.responseBody.use { out -> reply.file?.inputStream()?.use { it.copyTo(out) } ?: out.write(reply.body) }
    }

    private fun file(folder: File, path: String): Reply {
        val file = File(folder, URLDecoder.decode(path, "UTF-8")).canonicalFile
        if (!file.path.startsWith(folder.path + File.separator) || !file.isFile) return text(404, "not found")
        return Reply(200, URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream", file = file)
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()

        fun text(status: Int, text: String, type: String = "text/plain; charset=UTF-8") =
            Reply(status, type, text.toByteArray(Charsets.UTF_8))

        private fun query(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter(String::isNotEmpty).associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
    }
}

/** Runs the stand-in server until the process ends (the app's start command). */
fun main() {
    val server = StubServer().start()
    println("stand-in server on ${server.ip}:443 (HTTPS) and :80, files from ${server.dir.absolutePath}")
    Thread.currentThread().join()
}
