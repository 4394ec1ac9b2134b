/*
 * Checks that sending the app to the background, bringing it back and turning the screen off each
 * reach the web layer as exactly one AppLifecycle event.
 */
package xyz.selderia.assistant

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Alone in its class: ProcessLifecycleOwner stays bound to the first Application of a JVM.
@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
  @Test
  fun pauseResumeAndLockReachTheWebLayer() {
    val host = AppHost().start()
    val (pause, resume, lock) =
        listOf("pause", "resume", "lock").map { host.call("AppLifecycle", "addListener", """{"eventName":"$it"}""") }
    // The 1000 ms that pass here give the pause event time to arrive before the foreground step.
    host.host(JSONObject("""{"host":"background","ms":1000}"""))
    host.answer(pause)
    host.host(JSONObject("""{"host":"foreground"}"""))
    host.answer(resume)
    host.host(JSONObject("""{"host":"screenOff"}"""))
    host.answer(lock)
    assertEquals(listOf(1, 1, 1), listOf(pause, resume, lock).map { host.answers(it).size })
  }
}
