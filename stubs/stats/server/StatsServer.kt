// Stand-in for the stats server (stats-service.example), which cannot be had here. It listens on
// 127.0.0.1, reverses StatsUtils.encryptAndCompress (Base64, gunzip, AES/CBC with the IV first),
// keeps each decoded request, and answers {"status":"ok","settings":{...}} or, when told to, another
// status or an HTTP error status with a plain error page.
package stats.server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class StatsServer : AutoCloseable {
    val received: MutableList<JSONObject> = CopyOnWriteArrayList()

    /** Settings sent back with each good answer, e.g. "stats-request-interval" to 4. */
    var settings: Map<String, Any> = emptyMap()

    /** The answer's status field: "ok" is a good answer. */
    @Volatile
    var status: String = "ok"

    /** When set, every answer has this HTTP status and an error page that is not JSON. */
    @Volatile
    var errorStatus: Int? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/stats") { exchange ->
            received += JSONObject(decode(exchange.requestBody.readBytes().decodeToString()))
            val error = errorStatus
            if (error != null) {
                val page = "<html><body>Error $error</body></html>".toByteArray()
                exchange.sendResponseHeaders(error, page.size.toLong())
                exchange.responseBody.write(page)
            } else {
                val body = JSONObject().put("status", status).put("settings", JSONObject(settings)).toString().toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/stats"

    override fun close() = server.stop(0)

    private fun decode(body: String): String {
        val bytes = GZIPInputStream(Base64.getDecoder().decode(body).inputStream()).readBytes()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY, "AES"), IvParameterSpec(bytes, 0, 16))
        return cipher.doFinal(bytes, 16, bytes.size - 16).decodeToString()
    }

    private companion object {
        val KEY = "appvestor-stats!".toByteArray()
    }
}
