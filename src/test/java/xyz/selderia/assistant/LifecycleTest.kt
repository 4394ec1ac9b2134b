package xyz.selderia.assistant

import android.content.Intent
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
    host.controller.pause().stop()
    host.pass(1000)
    host.answer(pause)
    host.controller.restart().resume()
    host.answer(resume)
    host.activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    host.answer(lock)
    assertEquals(listOf(1, 1, 1), listOf(pause, resume, lock).map { host.answers(it).size })
  }
}
