/*
 * Answers two bridge calls. getInfo reads this package's own PackageInfo and resolves versionCode
 * and versionName. openUrl hands an https URL to an ACTION_VIEW intent. Each call turns any
 * exception into a rejection that carries the exception message.
 */
package xyz.selderia.assistant.plugins

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// App version lookup and opening https links outside the app.
@CapacitorPlugin(name = "AppInfo")
class AppInfoPlugin : Plugin() {
  @PluginMethod
  fun getInfo(call: PluginCall) {
    try {
      val packageInfo =
          context.packageManager.getPackageInfo(context.packageName, 0)
      // longVersionCode exists only from API 28; older devices widen the int versionCode to Long,
      // so JS gets the same number type either way.
      val versionCode =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
          } else {
            @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
          }
      val out =
          JSObject()
              .put("versionCode", versionCode)
              .put("versionName", packageInfo.versionName ?: "")
      call.resolve(out)
    } catch (e: Exception) {
      call.reject("getInfo failed: ${e.message}")
    }
  }

  @PluginMethod
  fun openUrl(call: PluginCall) {
    val url = call.getString("url")
    if (url.isNullOrEmpty()) {
      call.reject("url is required")
      return
    }
    // Only https-prefixed URLs are opened.
    if (!url.startsWith("https://")) {
      call.reject("url must be https")
      return
    }
    try {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      // NEW_TASK lets the plugin's context start the activity without depending on it being an
      // Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
      call.resolve()
    } catch (e: Exception) {
      call.reject("openUrl failed: ${e.message}")
    }
  }
}
