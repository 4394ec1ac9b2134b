/*
 * Maps caller-supplied relative path strings to files beneath a lazily built root through resolve,
 * which every plugin method calls first. A null result from resolve makes the method reject the
 * call; otherwise the method does one file operation and resolves the call, turning any exception
 * into a rejection. Only write creates directories.
 */
package xyz.selderia.assistant.plugins

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import org.json.JSONObject

/**
 * Sandboxed persistent text storage under <filesDir>/selderia/<path>.
 * All paths are restricted to that directory (no escape via `..`).
 */
@CapacitorPlugin(name = "SecureFs")
class SecureFsPlugin : Plugin() {

    /**
     * Nothing creates this directory up front; write makes it, with any parent folders, on the
     * first save.
     */
    private val root: File by lazy {
        File(context.filesDir, "selderia")
    }

    /**
     * Returns null for a null or empty path. Because canonicalFile collapses "." and ".."
     * segments, "a/../b" becomes root/b and is accepted.
     */
    private fun resolve(path: String?): File? {
        if (path.isNullOrEmpty()) return null
        val canonicalRoot = root.canonicalFile
        val target = File(canonicalRoot, path).canonicalFile
        // Requiring the separator rejects the root itself and siblings such as "selderia2". Example:
        // "../selderia2/a" canonicalises outside root and fails.
        return if (target.path.startsWith(canonicalRoot.path + File.separator)) target
        else null
    }

    @PluginMethod
    fun read(call: PluginCall) {
        val file = resolve(call.getString("path"))
        if (file == null) {
            call.reject("invalid path")
            return
        }
        try {
            // A missing path or a directory both resolve with data set to JSON null rather than
            // rejecting.
            val data = if (file.isFile) file.readText() else null
            call.resolve(JSObject().put("data", data ?: JSONObject.NULL))
        } catch (e: Exception) {
            call.reject("read failed: ${e.message}")
        }
    }

    @PluginMethod
    fun write(call: PluginCall) {
        val file = resolve(call.getString("path"))
        val data = call.getString("data")
        if (file == null || data == null) {
            call.reject("path and data are required")
            return
        }
        try {
            // If directory creation fails, writeText throws and the catch below rejects the call.
            file.parentFile?.mkdirs()
            file.writeText(data)
            call.resolve()
        } catch (e: Exception) {
            call.reject("write failed: ${e.message}")
        }
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val file = resolve(call.getString("path"))
        if (file == null) {
            call.reject("invalid path")
            return
        }
        try {
            // Removing a path that does not exist still resolves.
            if (file.exists()) file.delete()
            call.resolve()
        } catch (e: Exception) {
            call.reject("remove failed: ${e.message}")
        }
    }

    @PluginMethod
    fun exists(call: PluginCall) {
        val file = resolve(call.getString("path"))
        if (file == null) {
            call.reject("invalid path")
            return
        }
        // Directories report false, matching read's isFile check.
        call.resolve(JSObject().put("value", file.isFile))
    }
}
