/*
 * Exposes one hardware-held P-256 signing key to JavaScript and rotates it in two phases.
 * SharedPreferences hold the alias of the current key and, during a rotation, the alias of a
 * pending key. currentAlias() creates the current key on first use, so getPublicKey and sign
 * always find one. prepareAttestedKey makes an attested key under a new pending alias and returns
 * its public key and certificate chain. commitPendingKey then promotes it and deletes the old key,
 * or discardPendingKey drops it; these steps lock the module instance so they cannot interleave.
 */
package expo.modules.bintindevicekey

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class RalrezoDeviceKeyModule : Module() {

  // Alias used by installs that predate slot rotation; treated as current when no
  // current slot is stored.
  private val legacyAlias = "ralrezo-device-v1"

  // Slot-based alias rotation never leaves the device keyless: a new hardware key is
  // generated under a pending alias first, the current alias only moves once the
  // replacement exists, and the old key is deleted last.
  override fun definition() = ModuleDefinition {
    Name("RalrezoDeviceKey")

    AsyncFunction("getPublicKey") {
      // Returns the Base64 X.509 encoding of the current public key, creating the key first on a
      // fresh install.
      synchronized(this@RalrezoDeviceKeyModule) { publicKeyOf(currentAlias()) }
    }

    AsyncFunction("sign") { payload: String ->
      synchronized(this@RalrezoDeviceKeyModule) {
        val alias = currentAlias()
        // currentAlias() has just ensured the entry exists, so the lookup should find the key.
        val entry = keyStore().getEntry(alias, null) as KeyStore.PrivateKeyEntry
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(entry.privateKey)
        // The UTF-8 bytes are signed, so a verifier must hash the same encoding of the payload.
        signature.update(payload.toByteArray(Charsets.UTF_8))
        Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
      }
    }

    AsyncFunction("prepareAttestedKey") { challenge: String ->
      synchronized(this@RalrezoDeviceKeyModule) {
        // A leftover pending key from an unfinished rotation is deleted first, so at most one
        // pending key exists.
        prefs().getString(PENDING, null)?.let { deleteAlias(it) }
        // The millisecond suffix keeps each pending alias distinct from the current and legacy
        // aliases.
        val pending = "ralrezo-device-a" + System.currentTimeMillis()
        generateWithFallback(pending, Base64.decode(challenge, Base64.NO_WRAP))
        // commit() writes synchronously, so the pending alias is persisted before the caller sees
        // the result.
        prefs().edit().putString(PENDING, pending).commit()
        // A missing chain becomes an empty list instead of failing the call.
        val chain = keyStore().getCertificateChain(pending)?.map {
          Base64.encodeToString(it.encoded, Base64.NO_WRAP)
        } ?: emptyList()
        mapOf("publicKey" to publicKeyOf(pending), "chain" to chain)
      }
    }

    AsyncFunction("commitPendingKey") {
      synchronized(this@RalrezoDeviceKeyModule) {
        val pending = prefs().getString(PENDING, null) ?: return@AsyncFunction false
        // If the pending alias no longer exists in the keystore, clear the dangling flag
        // rather than promoting a nonexistent key.
        if (!keyStore().containsAlias(pending)) {
          prefs().edit().remove(PENDING).commit()
          return@AsyncFunction false
        }
        // Installs that never rotated have no stored current alias, so the legacy key is the one
        // being replaced.
        val current = prefs().getString(CURRENT, legacyAlias)!!
        // The pointer moves and the pending flag clears in one edit before the old key is deleted,
        // so an interruption leaves the new key current.
        prefs().edit().putString(CURRENT, pending).remove(PENDING).commit()
        if (current != pending) deleteAlias(current)
        true
      }
    }

    AsyncFunction("discardPendingKey") {
      synchronized(this@RalrezoDeviceKeyModule) {
        prefs().getString(PENDING, null)?.let { deleteAlias(it) }
        // The flag is cleared even if deletion failed, since deleteAlias() swallows errors.
        prefs().edit().remove(PENDING).commit()
      }
    }

    AsyncFunction("getPendingPublicKey") {
      // Yields null when nothing is pending or the pending key has vanished from the keystore.
      synchronized(this@RalrezoDeviceKeyModule) {
        prefs().getString(PENDING, null)?.takeIf {
          keyStore().containsAlias(it)
        }?.let { publicKeyOf(it) }
      }
    }

    // True when this device exposes the Android hardware-StrongBox feature; the same
    // canUseStrongBox() check that key generation uses. It is a capability signal, not a
    // guarantee that a given generation will be StrongBox-backed.
    AsyncFunction("hasStrongBox") {
      canUseStrongBox()
    }
  }

  /**
   * The file is private to the app; the !! throws when no React context is attached.
   */
  private fun prefs() = appContext.reactContext!!
    .getSharedPreferences("ralrezo-device-key", Context.MODE_PRIVATE)

  /**
   * AndroidKeyStore must be loaded with a null parameter before any entry can be read.
   */
  private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  private fun publicKeyOf(alias: String): String =
    Base64.encodeToString(keyStore().getCertificate(alias).publicKey.encoded, Base64.NO_WRAP)

  private fun deleteAlias(alias: String) {
    // Failures are ignored so cleanup never aborts a rotation or a fallback.
    try { keyStore().deleteEntry(alias) } catch (_: Exception) {}
  }

  /**
   * Locks the same monitor as the rotation blocks, so the check-then-generate cannot race a
   * commit.
   */
  @Synchronized
  private fun currentAlias(): String {
    val alias = prefs().getString(CURRENT, legacyAlias)!!
    if (keyStore().containsAlias(alias)) return alias
    // The lazily created key gets no attestation challenge.
    generateWithFallback(alias, null)
    return alias
  }

  // StrongBox is preferred but is not guaranteed on every Android 9+ build; fall back
  // to the TEE so a device without a secure element still gets a working key.
  private fun canUseStrongBox(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
      appContext.reactContext?.packageManager
        ?.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE) == true
  }

  private fun generateWithFallback(alias: String, challenge: ByteArray?) {
    if (!canUseStrongBox()) {
      generate(alias, false, challenge)
      return
    }
    try {
      generate(alias, true, challenge)
    } catch (strongBoxError: Exception) {
      // Removes any partial entry before retrying under the same alias in the TEE.
      deleteAlias(alias)
      try {
        generate(alias, false, challenge)
      } catch (teeError: Exception) {
        // Both failures are reported: the TEE error is thrown with the StrongBox error attached.
        teeError.addSuppressed(strongBoxError)
        throw teeError
      }
      Log.w(TAG, "StrongBox key generation failed (${strongBoxError.javaClass.simpleName}); key created in the TEE")
    }
  }

  private fun generate(alias: String, strongBox: Boolean, challenge: ByteArray?) {
    val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
    // setIsStrongBoxBacked exists only from Android 9.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && strongBox) {
      builder.setIsStrongBoxBacked(true)
    }
    if (challenge != null) {
      builder.setAttestationChallenge(challenge)
    }
    KeyPairGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_EC,
      "AndroidKeyStore"
    ).apply { initialize(builder.build()) }.generateKeyPair()
  }

  private companion object {
    const val TAG = "RalrezoDeviceKey"
    const val CURRENT = "current"
    const val PENDING = "pending"
  }
}
