package xyz.selderia.assistant

import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.BridgeActivity
import xyz.selderia.assistant.plugins.AndroidBackPlugin
import xyz.selderia.assistant.plugins.AppInfoPlugin
import xyz.selderia.assistant.plugins.AppLifecyclePlugin
import xyz.selderia.assistant.plugins.DappBrowserPlugin
import xyz.selderia.assistant.plugins.KeychainPlugin
import xyz.selderia.assistant.plugins.LlmStreamPlugin
import xyz.selderia.assistant.plugins.SecureFsPlugin

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The app's own plugins are registered before the bridge initializes.
    registerPlugin(KeychainPlugin::class.java)
    registerPlugin(SecureFsPlugin::class.java)
    registerPlugin(AppLifecyclePlugin::class.java)
    registerPlugin(AppInfoPlugin::class.java)
    registerPlugin(LlmStreamPlugin::class.java)
    registerPlugin(DappBrowserPlugin::class.java)
    registerPlugin(AndroidBackPlugin::class.java)

    // The bridge and its WebView exist only after this call, so applyKeyboardInsets must run after
    // it and registerPlugin before it.
    super.onCreate(savedInstanceState)
    // Blocks screenshots and screen recording of the app's window.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    applyKeyboardInsets()
  }

  // Shrinks the WebView viewport for the IME:
  //   1. Padding goes on the WebView's PARENT, sized to the IME's bottom inset.
  //   2. The parent gets the splash background color so the padded bottom strip
  //      matches the app instead of showing a default background.
  private fun applyKeyboardInsets() {
    // If the bridge or WebView isn't ready, no listener is installed and the IME padding is never
    // applied.
    val webView: WebView = bridge?.webView ?: return
    val parent = webView.parent as? ViewGroup ?: return
    parent.setBackgroundColor(ContextCompat.getColor(this, R.color.splashBackground))
    ViewCompat.setOnApplyWindowInsetsListener(parent) { v, insets ->
      val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
      v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, imeBottom)
      // Insets are passed on unconsumed so child views still receive them.
      insets
    }
  }

  override fun onBackPressed() {
    val plugin =
        bridge?.getPlugin("AndroidBack")?.instance as? AndroidBackPlugin
    // Falls through to the default back behaviour when the plugin isn't registered or declines the
    // press.
    if (plugin?.dispatch() == true) return
    super.onBackPressed()
  }
}
