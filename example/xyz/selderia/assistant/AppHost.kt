package xyz.selderia.assistant

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.startup.InitializationProvider
import com.getcapacitor.MessageHandler
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import xyz.selderia.assistant.stubs.AndroidKeyStore
import xyz.selderia.assistant.stubs.RecordingWebView
import xyz.selderia.assistant.stubs.installWebView

/**
 * Starts the app as Android does, here under Robolectric, and plays the web layer's part against it.
 *
 * Run: `mvn -q test -Dtest=AppHost -Dscript=example/calls.jsonl`. Each line of the script is a plugin
 * call `{"pluginId","methodName","options"}`, a host action `{"host": back | background | foreground
 * | screenOff | ime (with "bottom") | wait (with "ms")}`, or `{"page": message}`, posted from the
 * open dapp page to its provider channel. It prints every script the native side evaluates in a
 * WebView, and after each host action what a person would see.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
  lateinit var controller: ActivityController<MainActivity>
  val activity: MainActivity get() = controller.get()
  private var callbackId = 0

  /** Does the host's part (the WebView, the keystore, androidx.startup), then starts MainActivity. */
  fun start(): AppHost {
    installWebView()
    AndroidKeyStore.install()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "xyz.selderia.assistant.androidx-startup")
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    return this
  }

  /** Posts a plugin call as the web layer's native bridge does, waits for the plugin thread; returns its callbackId. */
  fun call(pluginId: String, methodName: String, options: String = "{}"): String {
    val id = (++callbackId).toString()
    val message = JSONObject().put("callbackId", id).put("pluginId", pluginId).put("methodName", methodName)
    val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    handler.postMessage(message.put("options", JSONObject(options)).toString())
    settle()
    return id
  }

  /** Posts a message from the open dapp page to its `SeldeRiaProvider` channel. */
  fun page(message: String) {
    val channel = shadowOf(dappPage() ?: error("no dapp page is open")).getJavascriptInterface("SeldeRiaProvider")
    channel.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(channel, message)
    settle()
  }

  fun host(action: JSONObject) {
    when (action.getString("host")) {
      "back" -> activity.onBackPressed()
      "background" -> controller.pause().stop()
      "foreground" -> controller.restart().resume()
      "screenOff" -> activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
      "ime" -> ViewCompat.dispatchApplyWindowInsets(
          webParent(),
          WindowInsetsCompat.Builder()
              .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, action.getInt("bottom")))
              .build())
      "wait" -> Unit
      else -> throw IllegalArgumentException("unknown host action")
    }
    pass(action.optLong("ms", 0))
  }

  /** Lets real time pass for the network and the plugin thread, and the main looper's clock with it. */
  fun pass(ms: Long) {
    var left = ms
    do {
      settle()
      Thread.sleep(minOf(left, 10))
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 10)))
      left -= 10
    } while (left > 0)
  }

  /** Waits until the plugin thread has run what was posted to it, then runs what it posted back. */
  fun settle() {
    val done = CountDownLatch(1)
    activity.bridge.execute { done.countDown() }
    done.await(5, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Scripts evaluated in a WebView, by default the app's own. */
  fun scripts(view: WebView = activity.bridge.webView): List<String> =
      RecordingWebView.evaluated.filter { it.first == view }.map { it.second }

  /** The bridge's answers to a call, or the events to a listener, as the JSON handed to `fromNative`. */
  fun answers(callbackId: String): List<JSONObject> =
      scripts().mapNotNull { fromNative(it) }.filter { it.optString("callbackId") == callbackId }

  /** Waits for the latest answer to a call or event to a listener. */
  fun answer(callbackId: String): JSONObject {
    val deadline = System.currentTimeMillis() + 5000
    while (true) {
      answers(callbackId).lastOrNull()?.let { return it }
      if (System.currentTimeMillis() > deadline) throw AssertionError("no answer to call $callbackId")
      pass(10)
    }
  }

  fun webParent(): ViewGroup = activity.bridge.webView.parent as ViewGroup

  /** The dapp page's WebView, laid over the app's own, if one is open. */
  fun dappPage(): WebView? =
      (0 until webParent().childCount).map { webParent().getChildAt(it) }
          .firstOrNull { it is WebView && it != activity.bridge.webView } as WebView?

  /** What a person would see: the window's flags, the WebView parent's padding and colour, the activity. */
  fun state(): String {
    val flags = activity.window.attributes.flags
    val background = (webParent().background as? ColorDrawable)?.color
    return "secure=${flags and WindowManager.LayoutParams.FLAG_SECURE != 0}" +
        " keepScreenOn=${flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0}" +
        " imePadding=${webParent().paddingBottom} background=#%08X".format(background) +
        " finishing=${activity.isFinishing} dappOpen=${dappPage() != null}" +
        " lastStarted=${shadowOf(activity).peekNextStartedActivity()?.toUri(0)}"
  }

  @Test
  fun run() {
    val script = System.getProperty("script") ?: return
    start()
    println("started: ${state()}")
    var printed = RecordingWebView.evaluated.size
    File(script).forEachLine { line ->
      if (line.isBlank()) return@forEachLine
      println("> $line")
      val json = try { JSONObject(line) } catch (e: JSONException) { null }
      try {
        when {
          json == null -> println("cannot read: not a JSON object")
          json.has("pluginId") ->
            call(json.getString("pluginId"), json.getString("methodName"), json.optJSONObject("options")?.toString() ?: "{}")
          json.has("page") -> page(json.get("page").toString())
          json.has("host") -> host(json)
          else -> println("cannot read: neither a plugin call, a page message nor a host action")
        }
      } catch (e: Exception) {
        println("cannot read: ${e.message}")
      }
      while (printed < RecordingWebView.evaluated.size) {
        val (view, js) = RecordingWebView.evaluated[printed++]
        val where = if (view == activity.bridge.webView) "app" else "dapp"
        println("  $where: ${js.replace(Regex("\\s+"), " ").let { if (it.length > 240) it.take(240) + "..." else it }}")
      }
      if (json?.has("host") == true) println("  state: ${state()}")
    }
  }

  private fun fromNative(script: String): JSONObject? =
      if (script.startsWith("window.Capacitor.fromNative(")) JSONObject(script.substring(28, script.length - 1)) else null
}
