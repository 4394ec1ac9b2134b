/*
 * Forwards process foreground changes and screen-off broadcasts to JS as empty-payload events, and
 * lets JS toggle keep-screen-on. load registers one lifecycle observer and one receiver. It keeps
 * both in fields so that handleOnDestroy can remove exactly those instances. onStart maps to
 * resume and onStop to pause, and both go through fire.
 */
package xyz.selderia.assistant.plugins

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.WindowManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// Emits `pause` / `resume` (process leaves / enters the foreground) and `lock`
// (screen turned off).
@CapacitorPlugin(name = "AppLifecycle")
class AppLifecyclePlugin : Plugin() {
  private var screenReceiver: BroadcastReceiver? = null
  private var observer: DefaultLifecycleObserver? = null

  override fun load() {
    val obs = object : DefaultLifecycleObserver {
      override fun onStart(owner: LifecycleOwner) {
        fire("resume")
      }
      override fun onStop(owner: LifecycleOwner) {
        fire("pause")
      }
    }
    observer = obs
    // ProcessLifecycleOwner tracks the process as a whole.
    ProcessLifecycleOwner.get().lifecycle.addObserver(obs)

    val receiver =
        object : BroadcastReceiver() {
          override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_OFF) fire("lock")
          }
        }
    screenReceiver = receiver
    // ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, so the registration
    // has to happen here.
    context.registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
  }

  override fun handleOnDestroy() {
    observer?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
    observer = null
    screenReceiver?.let {
      try {
        // An IllegalArgumentException means the receiver is not registered; swallowing it lets
        // teardown still null the field.
        context.unregisterReceiver(it)
      } catch (e: IllegalArgumentException) {
        // already unregistered
      }
    }
    screenReceiver = null
  }

  // Keeps the screen on or lets it sleep again. Must touch the window on the UI thread.
  @PluginMethod
  fun setKeepAwake(call: PluginCall) {
    val on = call.getBoolean("on", false) ?: false
    // The call resolves at once, before the flag change runs; with no activity nothing changes,
    // but the call still resolves.
    activity?.runOnUiThread {
      val act = activity ?: return@runOnUiThread
      if (on) act.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      else act.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    call.resolve()
  }

  private fun fire(event: String) {
    notifyListeners(event, JSObject())
  }
}
