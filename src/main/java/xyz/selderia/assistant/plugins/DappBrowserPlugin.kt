package xyz.selderia.assistant.plugins

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException
import org.json.JSONObject

// In-app dapp browser: a WebView laid over the app's own, with DAPP_PROVIDER_SHIM injected. Each
// page request reaches JS as a `request` event; JS answers with `respond` and pushes provider
// events with `emit`. `MainActivity`'s back press reaches `handleEscape` first.
//
// JS surface: `DappBrowser.open/respond/emit/close`, events `request` and `closed`.
@CapacitorPlugin(name = "DappBrowser")
class DappBrowserPlugin : Plugin() {
  // The open browser and its document-start shim. Touched on the UI thread only.
  private var browser: WebView? = null
  private var shimScript: ScriptHandler? = null
  // Pages loaded later get this chain id; `open` and a `chainChanged` emit set it.
  private var chainIdHex = "0x1"

  @SuppressLint("SetJavaScriptEnabled")
  @PluginMethod
  fun open(call: PluginCall) {
    val url = call.getString("url") ?: return call.reject("url is required")
    val chainId = call.getString("chainId")
    bridge.executeOnMainThread {
      // One browser at a time: a second open replaces the first without a `closed` event.
      discard()
      chainId?.let { chainIdHex = it }
      val view = WebView(activity)
      view.settings.javaScriptEnabled = true
      view.settings.domStorageEnabled = true
      browser = view
      if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
          WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        injectShim(view)
        WebViewCompat.addWebMessageListener(view, CHANNEL, setOf("*")) { _, message, origin, isMainFrame, _ ->
          // As with Capacitor's own bridge, only the main frame may talk to the host.
          if (isMainFrame) message.data?.let { relay(it, origin.toString()) }
        }
      } else {
        // Without those features, as Capacitor's MessageHandler does: a JS interface under the same
        // name, and the shim evaluated as each page starts.
        view.addJavascriptInterface(ProviderChannel(view), CHANNEL)
      }
      view.webViewClient =
          object : WebViewClient() {
            override fun onPageStarted(v: WebView, pageUrl: String?, favicon: Bitmap?) {
              if (shimScript == null) v.evaluateJavascript(shim(), null)
            }
          }
      (bridge.webView.parent as ViewGroup).addView(
          view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      view.loadUrl(url)
      call.resolve()
    }
  }

  @PluginMethod
  fun respond(call: PluginCall) {
    val id = call.getString("id") ?: return call.reject("id is required")
    // A missing result or error reaches the page as null.
    evaluate("window.__selderiaResolve(${js(id)}, ${js(call.data.opt("result"))}, ${js(call.data.opt("error"))})")
    call.resolve()
  }

  @PluginMethod
  fun emit(call: PluginCall) {
    val event = call.getString("event") ?: return call.reject("event is required")
    val data = call.data.opt("data")
    if (event == "chainChanged" && data is String) {
      bridge.executeOnMainThread {
        chainIdHex = data
        // The fallback reads chainIdHex as each page starts; a document-start shim is replaced.
        if (shimScript != null) browser?.let { injectShim(it) }
      }
    }
    evaluate("window.__selderiaEmit(${js(event)}, ${js(data)})")
    call.resolve()
  }

  @PluginMethod
  fun close(call: PluginCall) {
    bridge.executeOnMainThread {
      closeBrowser()
      call.resolve()
    }
  }

  /**
   * Called on the UI thread by `AndroidBackPlugin.dispatch`. Returns false when no browser is open;
   * otherwise goes back in the page's history, or closes the browser when it can't, and returns true.
   */
  fun handleEscape(): Boolean {
    val view = browser ?: return false
    if (view.canGoBack()) view.goBack() else closeBrowser()
    return true
  }

  override fun handleOnDestroy() {
    discard()
  }

  private fun closeBrowser() {
    if (browser == null) return
    discard()
    notifyListeners("closed", JSObject())
  }

  private fun discard() {
    val view = browser ?: return
    browser = null
    shimScript = null
    (view.parent as? ViewGroup)?.removeView(view)
    view.destroy()
  }

  // Replaces the document-start shim, so that pages loaded from now on get the current chain id.
  private fun injectShim(view: WebView) {
    shimScript?.remove()
    shimScript = WebViewCompat.addDocumentStartJavaScript(view, shim(), setOf("*"))
  }

  private fun shim() = DAPP_PROVIDER_SHIM.replace("__CHAIN_ID_HEX__", chainIdHex)

  // The page's message `{ id, method, params }` becomes the `request` event, with its origin.
  private fun relay(message: String, origin: String) {
    try {
      notifyListeners("request", JSObject(message).put("origin", origin))
    } catch (e: JSONException) {
      // not a provider request
    }
  }

  private fun evaluate(script: String) {
    bridge.executeOnMainThread { browser?.evaluateJavascript(script, null) }
  }

  // A JSON value as a JS literal.
  private fun js(value: Any?): String =
      if (value is String) JSONObject.quote(value) else (value ?: JSONObject.NULL).toString()

  private inner class ProviderChannel(private val view: WebView) {
    @JavascriptInterface
    fun postMessage(message: String) {
      // Runs on a WebView thread; the page's url is read on the UI thread.
      bridge.executeOnMainThread {
        val uri = Uri.parse(view.url ?: "")
        relay(message, "${uri.scheme}://${uri.authority}")
      }
    }
  }

  private companion object {
    // The channel the shim posts to: `window.SeldeRiaProvider.postMessage`.
    const val CHANNEL = "SeldeRiaProvider"
  }
}
