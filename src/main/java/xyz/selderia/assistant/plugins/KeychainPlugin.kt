package xyz.selderia.assistant.plugins

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject
import java.security.KeyStore

// Secure key/value storage backed by `EncryptedSharedPreferences`: keys are
// encrypted with AES-256-SIV (deterministic, so lookup by name still works) and
// values with AES-256-GCM. The master key lives in the `AndroidKeyStore`.
//
// On API 28+ the master key is first created with `setUnlockedDeviceRequired(true)`.
//
// JS surface: `Keychain.get/set/has/remove`.
@CapacitorPlugin(name = "Keychain")
class KeychainPlugin : Plugin() {
  // Opened lazily on first use.
  private val prefs: SharedPreferences by lazy { openVault() }

  // Tries the master key with UNLOCKED_DEVICE_REQUIRED first; if that throws
  // while the device is unlocked, discards the `selderia_master_key` alias *and*
  // the persisted prefs file, then rebuilds with the plain AES256_GCM scheme.
  // Values stored under the discarded key are lost. While the device is locked
  // the failure is passed on and both are kept for a later try.
  private fun openVault(): SharedPreferences {
    return try {
      createVault(strict = true)
    } catch (t: Throwable) {
      if (context.getSystemService(KeyguardManager::class.java)?.isDeviceLocked == true) throw t
      Log.w(
          "Keychain",
          "master key unusable on this device; retrying without UNLOCKED_DEVICE_REQUIRED",
          t)
      // The prefs file holds keysets wrapped by the master key. Left in place, the rebuilt vault
      // would read keysets it cannot unwrap.
      discardMasterKeyAndKeyset()
      // A failure here rejects the call (see vault). The lazy stays uninitialized, so the next
      // access to prefs runs openVault again.
      createVault(strict = false)
    }
  }

  private fun createVault(strict: Boolean): SharedPreferences {
    val builder = MasterKey.Builder(context, MASTER_KEY_ALIAS)
    // setUnlockedDeviceRequired needs API 28, so older devices always get the plain AES256_GCM
    // scheme.
    if (strict && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // MasterKey.build() throws unless the spec uses the same alias, GCM, no padding and a
      // 256-bit size.
      val spec =
          KeyGenParameterSpec.Builder(
                  MASTER_KEY_ALIAS,
                  KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
              )
              .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
              .setKeySize(MasterKey.DEFAULT_AES_GCM_MASTER_KEY_SIZE)
              .setUnlockedDeviceRequired(true)
              .build()
      builder.setKeyGenParameterSpec(spec)
    } else {
      builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
    }

    return EncryptedSharedPreferences.create(
        context,
        PREFS_FILE,
        builder.build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
  }

  // Clears both the persisted SharedPreferences file and the matching entry in
  // the `AndroidKeyStore`. Every step swallows any `Throwable` so the second
  // `createVault(strict = false)` attempt still runs.
  private fun discardMasterKeyAndKeyset() {
    try {
      // commit() so the file is empty before createVault reopens it.
      context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().clear().commit()
    } catch (e: Throwable) {
      // ignored
    }
    try {
      // AndroidKeyStore must be load(null)ed before any alias lookup.
      val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      if (keyStore.containsAlias(MASTER_KEY_ALIAS)) {
        keyStore.deleteEntry(MASTER_KEY_ALIAS)
      }
    } catch (e: Throwable) {
      // ignored
    }
  }

  // The vault, or null once the call is rejected because the vault can't be opened now.
  private fun vault(call: PluginCall): SharedPreferences? =
      try { prefs } catch (e: Exception) { call.reject("keychain unavailable", e); null }

  @PluginMethod
  fun get(call: PluginCall) {
    val key = call.getString("key") ?: return call.reject("key is required")
    // A missing key resolves with JSON null rather than rejecting.
    val value: Any = (vault(call) ?: return).getString(key, null) ?: JSONObject.NULL
    call.resolve(JSObject().put("value", value))
  }

  @PluginMethod
  fun set(call: PluginCall) {
    val key = call.getString("key")
    val value = call.getString("value")
    if (key == null || value == null) {
      call.reject("key and value are required")
      return
    }
    // `commit()` (synchronous) so the write is on disk before the call resolves.
    if ((vault(call) ?: return).edit().putString(key, value).commit()) call.resolve()
    else call.reject("keychain write failed")
  }

  @PluginMethod
  fun remove(call: PluginCall) {
    val key = call.getString("key") ?: return call.reject("key is required")
    // Removing an absent key still commits and resolves.
    if ((vault(call) ?: return).edit().remove(key).commit()) call.resolve()
    else call.reject("keychain remove failed")
  }

  @PluginMethod
  fun has(call: PluginCall) {
    val key = call.getString("key") ?: return call.reject("key is required")
    call.resolve(JSObject().put("value", (vault(call) ?: return).contains(key)))
  }

  private companion object {
    // Keystore master-key alias and the EncryptedSharedPreferences file name.
    const val MASTER_KEY_ALIAS = "selderia_master_key"
    /**
     * Changing either constant orphans stored data. A new alias yields a new master key, and a new
     * file name starts an empty vault.
     */
    const val PREFS_FILE = "selderia_vault"
  }
}
