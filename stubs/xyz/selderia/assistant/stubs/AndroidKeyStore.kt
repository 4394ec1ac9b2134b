// Stand-in for the device's keystore, which Robolectric lacks: a JCA provider named
// `AndroidKeyStore` with a KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec. Keys
// are held in memory as plain AES keys, so MasterKey, Tink and EncryptedSharedPreferences run on it
// unchanged. A key that requires an unlocked device can't be had while Robolectric's keyguard says
// the device is locked.
package xyz.selderia.assistant.stubs

import android.app.KeyguardManager
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.UnrecoverableKeyException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.RuntimeEnvironment

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the device's keystore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", Generator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? {
      val locked = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)?.isDeviceLocked == true
      if (locked && alias in unlockBound) throw UnrecoverableKeyException("the device is locked")
      return keys[alias]
    }
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
      unlockBound.remove(alias)
    }
    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
    override fun engineSize() = keys.size
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
        throw KeyStoreException("keys are made by the KeyGenerator")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
        throw KeyStoreException("keys are made by the KeyGenerator")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw KeyStoreException("no certificates")
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
  }

  class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      val given = params as? KeyGenParameterSpec
          ?: throw IllegalArgumentException("a KeyGenParameterSpec is required")
      if (given.isUnlockedDeviceRequired && !unlockedDeviceRequiredSupported) {
        throw IllegalStateException("this device can't require an unlocked device")
      }
      spec = given
    }
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

    override fun engineGenerateKey(): SecretKey {
      val given = spec ?: throw IllegalStateException("not initialised")
      val bytes = ByteArray(given.keySize / 8).also { SecureRandom().nextBytes(it) }
      if (given.isUnlockedDeviceRequired) unlockBound += given.keystoreAlias
      return SecretKeySpec(bytes, "AES").also { keys[given.keystoreAlias] = it }
    }
  }

  companion object {
    private val keys = ConcurrentHashMap<String, SecretKey>()
    private val unlockBound = ConcurrentHashMap.newKeySet<String>()
    /** Whether keys can require an unlocked device; a test sets it false to play a device that can't. */
    @JvmField @Volatile var unlockedDeviceRequiredSupported = true

    /** A new device: an empty keystore that can require an unlocked device. */
    fun install() {
      keys.clear()
      unlockBound.clear()
      unlockedDeviceRequiredSupported = true
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
    }
  }
}
