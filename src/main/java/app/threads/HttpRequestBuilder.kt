/*
 * A small HttpURLConnection client. Set uri and headers, give a body, then call send, which blocks
 * until the answer arrives and passes it to a ProviderCallback. ResponseBodyReader turns the
 * answer's stream into text.
 */
package app.threads

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * A POST of a text body to uri with the given headers. The answer, whatever its status, goes to
 * onSuccess; a failure to connect or transfer goes to onFailure.
 */
class HttpRequestBuilder {
    var uri: String = ""
    val headers: MutableMap<String, String> = mutableMapOf()
    private var body: String = ""

    fun body(body: String): HttpRequestBuilder = apply { this.body = body }

    /**
     * The whole exchange runs on the calling thread, and exactly one of the two callbacks is
     * called.
     */
    fun send(callback: ProviderCallback) {
        val connection: HttpURLConnection
        val code: Int
        try {
            connection = URL(uri).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode is what sends the request and waits for the status line.
            code = connection.responseCode
        } catch (e: IOException) {
            callback.onFailure(e)
            return
        }
        try {
            // Below 400 the body comes from inputStream. From 400 up, HttpURLConnection serves it
            // only as errorStream, which may be null.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            callback.onSuccess(HttpResponse(code, connection.responseMessage, stream))
        } finally {
            connection.disconnect()
        }
    }
}

class HttpResponse(val code: Int, val message: String?, val body: InputStream?)

interface ProviderCallback {
    fun onSuccess(response: HttpResponse?)

    fun onFailure(exception: Exception?)
}

object ResponseBodyReader {
    /**
     * A null stream reads as empty text, and the reader is closed after reading.
     */
    fun readBody(body: InputStream?): String = body?.bufferedReader()?.use { it.readText() } ?: ""
}
