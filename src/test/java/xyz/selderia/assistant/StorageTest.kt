/*
 * Checks the Keychain and SecureFs plugins against the in-memory keystore stub. It covers round
 * trips, an encrypted vault file, a device that can't require an unlocked device, a locked device,
 * and paths held under the files root.
 */
package xyz.selderia.assistant

import android.app.KeyguardManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.selderia.assistant.stubs.AndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class StorageTest {
  private val host = AppHost().start()

  private fun data(pluginId: String, method: String, options: String): JSONObject =
      host.answer(host.call(pluginId, method, options)).getJSONObject("data")

  /**
   * Set, get, has and remove, after which get gives null and has gives false.
   */
  private fun keychainRoundTrip() {
    host.answer(host.call("Keychain", "set", """{"key":"seed","value":"correct horse"}"""))
    assertEquals("correct horse", data("Keychain", "get", """{"key":"seed"}""").getString("value"))
    assertTrue(data("Keychain", "has", """{"key":"seed"}""").getBoolean("value"))
    host.answer(host.call("Keychain", "remove", """{"key":"seed"}"""))
    assertTrue(data("Keychain", "get", """{"key":"seed"}""").isNull("value"))
    assertFalse(data("Keychain", "has", """{"key":"seed"}""").getBoolean("value"))
  }

  @Test
  fun keychainKeepsValuesInTheEncryptedVault() {
    keychainRoundTrip()
    host.answer(host.call("Keychain", "set", """{"key":"token","value":"plain-secret"}"""))
    // Neither the key nor the value may appear as plain text in the vault's preferences file.
    val file = host.activity.getSharedPreferences("selderia_vault", 0).all.toString()
    assertFalse(file.contains("token") || file.contains("plain-secret"))
  }

  @Test
  fun keychainRebuildsTheVaultWhenTheStrictKeyFails() {
    // With this false, the stub's KeyGenerator refuses any spec that requires an unlocked device;
    // the round trip must still succeed.
    AndroidKeyStore.unlockedDeviceRequiredSupported = false
    keychainRoundTrip()
  }

  @Test
  fun keychainOpenedFirstWhileLockedKeepsItsValues() {
    host.answer(host.call("Keychain", "set", """{"key":"seed","value":"correct horse"}"""))
    host.controller.pause().stop().destroy()
    // A new activity opens the Keychain afresh. install is not called again, so the keys held in
    // the stub's static map survive.
    host.controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val keyguard = shadowOf(host.activity.getSystemService(KeyguardManager::class.java)!!)
    keyguard.setIsDeviceLocked(true)
    // While the device is locked, the stub throws for keys bound to an unlocked device, so get
    // fails. After unlocking, the stored value reads back.
    assertFalse(host.answer(host.call("Keychain", "get", """{"key":"seed"}""")).getBoolean("success"))
    keyguard.setIsDeviceLocked(false)
    assertEquals("correct horse", data("Keychain", "get", """{"key":"seed"}""").getString("value"))
  }

  @Test
  fun secureFsKeepsTextFilesUnderItsRoot() {
    host.answer(host.call("SecureFs", "write", """{"path":"chats/1.json","data":"{\"t\":1}"}"""))
    // The file is written under filesDir/selderia and holds the text exactly as it was sent.
    assertEquals("{\"t\":1}", host.activity.filesDir.resolve("selderia/chats/1.json").readText())
    assertEquals("{\"t\":1}", data("SecureFs", "read", """{"path":"chats/1.json"}""").getString("data"))
    assertTrue(data("SecureFs", "exists", """{"path":"chats/1.json"}""").getBoolean("value"))
    host.answer(host.call("SecureFs", "remove", """{"path":"chats/1.json"}"""))
    assertFalse(data("SecureFs", "exists", """{"path":"chats/1.json"}""").getBoolean("value"))
    assertTrue(data("SecureFs", "read", """{"path":"chats/1.json"}""").isNull("data"))
  }

  @Test
  fun secureFsRejectsPathsThatEscapeItsRoot() {
    // A parent escape, a sibling whose name starts with selderia, and an empty path must all be
    // rejected.
    for (path in listOf("../shared_prefs/x.xml", "../selderia2/a", "")) {
      val answer = host.answer(host.call("SecureFs", "write", """{"path":"$path","data":"x"}"""))
      assertFalse(path, answer.getBoolean("success"))
    }
    // Not even the sibling directory may be created.
    assertFalse(host.activity.filesDir.resolve("selderia2").exists())
  }
}
