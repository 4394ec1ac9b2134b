package xyz.selderia.assistant.plugins

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

/**
 * Streams a chat completion (SSE) natively. The request lives in this plugin
 * and each complete line is handed to the JS layer via events as it is read,
 * in order.
 *
 * The line stream is forwarded verbatim ("data: ...").
 */
@CapacitorPlugin(name = "LlmStream")
class LlmStreamPlugin : Plugin() {

    companion object {
        /**
         * Caps how many bytes one socket read can pull in, so one chunk event carries the complete
         * lines gathered from at most this many new bytes.
         */
        private const val READ_SIZE = 8192
        /**
         * Lines are split on this raw byte, never inside a decoded string. A 0x0A byte cannot
         * occur within a multi-byte UTF-8 sequence, so a split never cuts a character.
         */
        private const val NEWLINE = '\n'.code.toByte()
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            // Streams stay open arbitrarily long between chunks — no read timeout.
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    // id -> in-flight call, so cancel() can tear a request down.
    private val calls = ConcurrentHashMap<String, Call>()

    @PluginMethod
    fun start(call: PluginCall) {
        val id = call.getString("id")
        val url = call.getString("url")
        val authorization = call.getString("authorization")
        val bodyJson = call.getString("body")
        if (id == null || url == null || authorization == null || bodyJson == null) {
            call.reject("id, url, authorization and body are required")
            return
        }

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", authorization)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "text/event-stream")
            .post(bodyJson.toRequestBody(JSON))
            .build()

        val okCall = client.newCall(request)
        // The call is registered before resolving, so a cancel() issued as soon as start() returns
        // can already find it. A reused id cancels and replaces the earlier call.
        calls.put(id, okCall)?.cancel()
        // Resolve as soon as the request is dispatched. Chunks / done / errors
        // follow as events.
        call.resolve()

        okCall.enqueue(object : Callback {
            // This also runs when cancel() hits the call before a response arrives, so a cancelled
            // stream can still end with an llmStreamError.
            override fun onFailure(c: Call, e: IOException) {
                calls.remove(id, c)
                emitError(id, null, e.message ?: "network error")
            }

            override fun onResponse(c: Call, response: Response) {
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        // Only the first 300 characters of the error body are forwarded. If
                        // reading the body fails, the error carries an empty message.
                        val errText = try { resp.body?.string()?.take(300).orEmpty() } catch (_: Exception) { "" }
                        calls.remove(id, c)
                        emitError(id, resp.code, errText)
                        return
                    }
                    try {
                        val source = resp.body?.source()
                        if (source == null) {
                            calls.remove(id, c)
                            emitError(id, null, "empty response body")
                            return
                        }
                        // Split the body into complete SSE lines and forward them;
                        // any trailing partial line is sent once the body ends.
                        val buffer = Buffer()
                        val data = ByteArray(READ_SIZE)
                        while (!source.exhausted()) {
                            val n = source.read(data, 0, READ_SIZE)
                            if (n <= 0) break
                            buffer.write(data, 0, n)
                            // All complete lines from one read are batched into a single event,
                            // each keeping its trailing newline. A read that ends mid-line sends
                            // nothing until the newline arrives.
                            val sb = StringBuilder()
                            while (true) {
                                val nl = buffer.indexOf(NEWLINE)
                                if (nl == -1L) break
                                // nl + 1 consumes the newline too. Any partial line stays in the
                                // buffer.
                                sb.append(buffer.readUtf8(nl + 1))
                            }
                            if (sb.isNotEmpty()) emitChunk(id, sb.toString())
                        }
                        // This handles a body that does not end in a newline. Its last bytes are
                        // sent as a final chunk before done.
                        if (buffer.size > 0) emitChunk(id, buffer.readUtf8())
                        calls.remove(id, c)
                        notifyListeners("llmStreamDone", JSObject().put("id", id))
                    } catch (e: Exception) {
                        calls.remove(id, c)
                        emitError(id, null, e.message ?: "stream read failed")
                    }
                }
            }
        })
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        // A missing or unknown id is a no-op, and the call still resolves.
        call.getString("id")?.let { id -> calls.remove(id)?.cancel() }
        call.resolve()
    }

    override fun handleOnDestroy() {
        calls.values.forEach { it.cancel() }
        calls.clear()
    }

    private fun emitChunk(id: String, data: String) {
        notifyListeners("llmStreamChunk", JSObject().put("id", id).put("data", data))
    }

    private fun emitError(id: String, status: Int?, message: String) {
        val obj = JSObject().put("id", id).put("message", message)
        // status is present only for non-2xx HTTP responses, never for transport or read failures.
        if (status != null) obj.put("status", status)
        notifyListeners("llmStreamError", obj)
    }
}
