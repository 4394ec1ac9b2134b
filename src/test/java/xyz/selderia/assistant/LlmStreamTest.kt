/*
 * Drives the LlmStream plugin against a MockWebServer with a throttled event stream, a 429 answer
 * and a request that is never answered, and checks which of the three listeners hears what.
 */
package xyz.selderia.assistant

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LlmStreamTest {
  private val server = MockWebServer()
  private val host = AppHost().start()
  /**
   * Indexes 0, 1 and 2 are the chunk, done and error listeners, in that order.
   */
  private val listeners =
      listOf("llmStreamChunk", "llmStreamDone", "llmStreamError").map {
        host.call("LlmStream", "addListener", """{"eventName":"$it"}""")
      }

  @After fun stop() = server.shutdown()

  private fun start(id: String) =
      host.answer(host.call("LlmStream", "start",
          """{"id":"$id","url":"${server.url("/v1/chat")}","authorization":"Bearer k","body":"{\"stream\":true}"}"""))

  private fun events(listener: Int) = host.answers(listeners[listener]).map { it.getJSONObject("data") }

  @Test
  fun forwardsTheEventLinesInOrderThenDone() {
    val body = (1..40).joinToString("") { "data: {\"n\":$it}\n\n" } + "data: [DONE]"
    // The server sends 64 bytes every 5 ms, so the 40 events arrive over many reads.
    server.enqueue(MockResponse().setBody(body).throttleBody(64, 5, TimeUnit.MILLISECONDS))
    start("s1")
    assertEquals("s1", host.answer(listeners[1]).getJSONObject("data").getString("id"))
    val chunks = events(0).map { it.getString("data") }
    // Joined, the chunks give back the body exactly. Every chunk but the last ends at a newline,
    // so the stream is split only at line ends.
    assertEquals(body, chunks.joinToString(""))
    assertTrue(chunks.size > 1 && chunks.dropLast(1).all { it.endsWith("\n") })

    val request = server.takeRequest()
    assertEquals("POST", request.method)
    assertEquals("Bearer k", request.getHeader("Authorization"))
    assertEquals("{\"stream\":true}", request.body.readUtf8())
  }

  @Test
  fun endsInAnErrorWithTheStatusOfANon2xxAnswer() {
    server.enqueue(MockResponse().setResponseCode(429).setBody("slow down"))
    start("s2")
    // A non-2xx answer ends in the error event, with the status and the body as its message, and
    // no done event.
    val error = host.answer(listeners[2]).getJSONObject("data")
    assertEquals(429, error.getInt("status"))
    assertEquals("slow down", error.getString("message"))
    assertEquals(0, events(1).size)
  }

  @Test
  fun cancelTearsTheRequestDown() {
    // The server takes the request and never answers, so only cancel can end it.
    server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
    start("s3")
    // Waiting for the request makes the cancel arrive while the call is still in flight.
    server.takeRequest()
    host.answer(host.call("LlmStream", "cancel", """{"id":"s3"}"""))
    val error = host.answer(listeners[2]).getJSONObject("data")
    assertEquals("s3", error.getString("id"))
    // A cancel ends in an error without a status, and no chunk or done event is sent.
    assertTrue(!error.has("status") && events(0).isEmpty() && events(1).isEmpty())
  }
}
