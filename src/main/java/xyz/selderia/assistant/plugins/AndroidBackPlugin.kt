package xyz.selderia.assistant.plugins

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// Routes Android hardware/gesture back through JS. Once JS opts in via
// `setHandled(true)`, `MainActivity` intercepts the back press and emits `back`
// here instead of calling `super.onBackPressed()`. `setHandled(false)` restores
// the default back behaviour.
//
// The actual `onBackPressed` override lives in `MainActivity`, which calls into
// this plugin instance to decide *whether* to consume the event.
@CapacitorPlugin(name = "AndroidBack")
class AndroidBackPlugin : Plugin() {
  /**
   * Written by setHandled from plugin calls and read by dispatch from the back-press path, which
   * can be different threads.
   */
  @Volatile private var handled = false

  @PluginMethod
  fun setHandled(call: PluginCall) {
    // A missing flag counts as false, restoring default back behaviour.
    handled = call.getBoolean("handled", false) ?: false
    call.resolve()
  }

  /**
   * Called by `MainActivity.onBackPressed`. Returns true if the event was
   * consumed (caller should NOT chain to `super.onBackPressed()`); false if
   * the default behaviour should fire.
   */
  fun dispatch(): Boolean {
    // The dapp browser gets the first chance to consume the back press.
    val dapp = bridge?.getPlugin("DappBrowser")?.instance as? DappBrowserPlugin
    if (dapp?.handleEscape() == true) return true
    // Without the JS opt-in, the press goes to default handling even if JS has `back` listeners.
    if (!handled) return false
    notifyListeners("back", JSObject())
    return true
  }
}
