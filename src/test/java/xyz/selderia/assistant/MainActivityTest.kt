/*
 * Checks MainActivity after a start through AppHost: the secure window flag, the registered
 * plugins, the splash background, keyboard padding, back press routing, the keep-awake flag, app
 * info and opening links.
 */
package xyz.selderia.assistant

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import androidx.core.content.ContextCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Each test builds a new instance, so each test gets a freshly started app.
   */
  private val host = AppHost().start()

  private fun flags() = host.activity.window.attributes.flags

  @Test
  fun startRegistersThePluginsAndSecuresAndPadsTheWindow() {
    assertTrue(flags() and WindowManager.LayoutParams.FLAG_SECURE != 0)
    for (name in listOf("Keychain", "SecureFs", "AppLifecycle", "AppInfo", "LlmStream", "DappBrowser", "AndroidBack")) {
      assertNotNull(name, host.activity.bridge.getPlugin(name))
    }
    val splash = ContextCompat.getColor(host.activity, R.color.splashBackground)
    assertEquals(splash, (host.webParent().background as ColorDrawable).color)
    // A keyboard inset of 320 at the bottom becomes 320 of bottom padding on the WebView's parent.
    host.host(JSONObject("""{"host":"ime","bottom":320}"""))
    assertEquals(320, host.webParent().paddingBottom)
  }

  @Test
  fun backPressReachesTheWebLayerOnlyAfterSetHandled() {
    val back = host.call("AndroidBack", "addListener", """{"eventName":"back"}""")
    // With setHandled true, the back press goes to the `back` listener and the activity stays
    // open.
    host.call("AndroidBack", "setHandled", """{"handled":true}""")
    host.activity.onBackPressed()
    host.answer(back)
    assertFalse(host.activity.isFinishing)

    host.call("AndroidBack", "setHandled", """{"handled":false}""")
    host.activity.onBackPressed()
    host.settle()
    // After setHandled false, the listener still has only its one event, and the back press
    // finishes the activity.
    assertEquals(1, host.answers(back).size)
    assertTrue(host.activity.isFinishing)
  }

  @Test
  fun setKeepAwakeSetsAndClearsTheFlag() {
    host.answer(host.call("AppLifecycle", "setKeepAwake", """{"on":true}"""))
    // settle runs what the plugin posted to the main looper before the flag is read.
    host.settle()
    assertTrue(flags() and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    host.call("AppLifecycle", "setKeepAwake", """{"on":false}""")
    host.settle()
    assertFalse(flags() and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
  }

  @Test
  fun getInfoGivesTheInstalledVersion() {
    val info = host.answer(host.call("AppInfo", "getInfo")).getJSONObject("data")
    assertEquals(1, info.getInt("versionCode"))
    assertEquals("1.0", info.getString("versionName"))
  }

  @Test
  fun openUrlStartsAViewIntentForHttpsOnly() {
    // An http url is refused and starts nothing; only an https url goes out as an ACTION_VIEW
    // intent.
    assertFalse(host.answer(host.call("AppInfo", "openUrl", """{"url":"http://selderia.xyz/"}""")).getBoolean("success"))
    assertNull(shadowOf(host.activity).peekNextStartedActivity())

    assertTrue(host.answer(host.call("AppInfo", "openUrl", """{"url":"https://selderia.xyz/help"}""")).getBoolean("success"))
    val started = shadowOf(host.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("https://selderia.xyz/help", started.dataString)
  }
}
