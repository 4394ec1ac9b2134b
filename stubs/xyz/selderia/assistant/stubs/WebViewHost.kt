// Stand-in for the host's part of Android's WebView, which Robolectric lacks: the installed WebView
// package, ServiceWorkerController, and a WebView that loads pages with its client's callbacks and
// records every script evaluated in it (Robolectric's ShadowWebView keeps only the last one).
package xyz.selderia.assistant.stubs

import android.content.pm.PackageInfo
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/** Android System WebView as the installed provider; Capacitor checks its version at start. */
fun installWebView() {
  ShadowWebView.setCurrentWebViewPackage(
      PackageInfo().apply {
        packageName = "com.google.android.webview"
        versionName = "130.0.6723.102"
      })
}

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  @RealObject private lateinit var view: WebView

  @Implementation
  override fun loadUrl(url: String?) {
    // The page loads, and the WebView's client hears it start and finish.
    performSuccessfulPageLoadClientCallbacks()
    super.loadUrl(url)
  }

  @Implementation
  override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
    evaluated.add(view to script.orEmpty())
    super.evaluateJavascript(script, callback)
  }

  companion object {
    /** Every script evaluated in any WebView, in order, with the WebView it ran in. */
    @JvmField val evaluated = mutableListOf<Pair<WebView, String>>()
  }
}

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
  companion object {
    private val instance =
        object : ServiceWorkerController() {
          override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
              throw UnsupportedOperationException()

          override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }

    @JvmStatic @Implementation fun getInstance(): ServiceWorkerController = instance
  }
}
