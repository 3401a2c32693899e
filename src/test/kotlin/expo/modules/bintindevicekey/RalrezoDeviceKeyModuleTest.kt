package expo.modules.bintindevicekey

import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import androidkeystore.AndroidKeyStoreStandIn
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Provider
import java.security.Security
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.bouncycastle.asn1.ASN1OctetString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RalrezoDeviceKeyModuleTest {
  private lateinit var device: AndroidKeyStoreStandIn
  private lateinit var instance: RalrezoDeviceKeyModule
  private lateinit var module: ModuleDefinitionData
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences("ralrezo-device-key", Context.MODE_PRIVATE)

  @Before
  fun startModule() {
    device = AndroidKeyStoreStandIn.install()
    instance = RalrezoDeviceKeyModule().apply { appContext = AppContext(app) }
    module = instance.definition()
  }

  /**
   * Removes the interleave hook so it cannot fire in a later test; removing a provider that is not
   * installed does nothing.
   */
  @After
  fun stopInterleaving() = Security.removeProvider("Interleave")

  private fun call(function: String, vararg args: Any?) = module.call(function, *args)

  private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  /**
   * Decodes publicKey as an X.509 EC key, has the module sign payload, and verifies
   * SHA256withECDSA over the payload's UTF-8 bytes; a publicKey that is not a String fails with a
   * ClassCastException.
   */
  private fun assertSignedBy(publicKey: Any?, payload: String) {
    val key = KeyFactory.getInstance("EC")
      .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey as String)))
    val signature = Base64.getDecoder().decode(call("sign", payload) as String)
    assertTrue(Signature.getInstance("SHA256withECDSA").run {
      initVerify(key)
      update(payload.toByteArray(Charsets.UTF_8))
      verify(signature)
    })
  }

  /** Calls [function] as a second caller would, at the [nth] keystore opening outside the lock. */
  private fun interleave(function: String, nth: Int) {
    var opens = 0
    Security.removeProvider("Interleave")
    Security.insertProviderAt(object : Provider("Interleave", "1", "") {
      init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "", null, null) {
          override fun newInstance(parameter: Any?): Any {
            // Counts only openings made while this thread does not hold the monitor of instance.
            // The injected call runs on the same thread, and its own openings push opens past nth,
            // so the hook fires once. With nth = 2, the first unlocked opening passes and the
            // second runs the function before the real store is returned.
            if (!Thread.holdsLock(instance) && ++opens == nth) call(function)
            return device.getService(type, algorithm).newInstance(parameter)
          }
        })
      }
    }, 1)
  }

  private fun prepare(challenge: ByteArray) =
    call("prepareAttestedKey", Base64.getEncoder().encodeToString(challenge)) as Map<*, *>

  @Test
  fun getPublicKeyCreatesTheLegacyKeyOnceThenKeepsIt() {
    assertEquals("RalrezoDeviceKey", module.name)
    val publicKey = call("getPublicKey")
    val legacy = keyStore().getCertificate("ralrezo-device-v1").publicKey.encoded
    assertEquals(Base64.getEncoder().encodeToString(legacy), publicKey)
    assertEquals(publicKey, call("getPublicKey"))
  }

  @Test
  fun signVerifiesWithThePublicKeyOverUtf8Bytes() {
    assertSignedBy(call("getPublicKey"), "héllo wörld")
  }

  @Test
  fun readsHoldTheLockSoARotationCannotDeleteTheKeyUnderThem() {
    val current = call("getPublicKey")
    val pending = prepare(byteArrayOf(1))["publicKey"]
    // Each interleave starts a new count, which is why the hook is reinstalled before each read.
    // The read must still answer with the key it had before the commit or discard that ran inside
    // it.
    interleave("commitPendingKey", 1)
    assertSignedBy(current, "while a commit runs")
    interleave("commitPendingKey", 1)
    assertEquals(current, call("getPublicKey"))
    interleave("discardPendingKey", 2)
    assertEquals(pending, call("getPendingPublicKey"))
  }

  @Test
  fun prepareAttestedKeyReturnsAPendingKeyWithTheChallengeInItsChain() {
    val current = call("getPublicKey")
    val prepared = prepare(byteArrayOf(0, 1, 2, 3))
    assertNotEquals(current, prepared["publicKey"])
    assertEquals(prepared["publicKey"], call("getPendingPublicKey"))
    assertEquals(current, call("getPublicKey"))
    // single() also asserts that the returned chain holds exactly one certificate.
    val der = Base64.getDecoder().decode((prepared["chain"] as List<*>).single() as String)
    val certificate = CertificateFactory.getInstance("X.509")
      .generateCertificate(der.inputStream()) as X509Certificate
    val extension = certificate.getExtensionValue(AndroidKeyStoreStandIn.ATTESTATION_OID)
    val challenge = ASN1OctetString.getInstance(ASN1OctetString.getInstance(extension).octets)
    assertArrayEquals(byteArrayOf(0, 1, 2, 3), challenge.octets)
  }

  @Test
  fun commitPendingKeyMakesThePendingKeyCurrent() {
    call("getPublicKey")
    val pending = prepare(byteArrayOf(9))["publicKey"]
    assertEquals(true, call("commitPendingKey"))
    assertEquals(pending, call("getPublicKey"))
    assertNull(call("getPendingPublicKey"))
    assertSignedBy(pending, "after rotation")
  }

  @Test
  fun discardPendingKeyDropsItAndKeepsTheCurrentKey() {
    val current = call("getPublicKey")
    prepare(byteArrayOf(9))
    val pendingAlias = prefs.getString("pending", null)!!
    call("discardPendingKey")
    assertNull(call("getPendingPublicKey"))
    assertFalse(keyStore().containsAlias(pendingAlias))
    assertEquals(current, call("getPublicKey"))
  }

  @Test
  fun hasStrongBoxFollowsTheDeclaredFeature() {
    assertEquals(false, call("hasStrongBox"))
    // Declared after the first call, so the second answer must follow the feature at call time.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
    assertEquals(true, call("hasStrongBox"))
  }

  @Test
  fun anExistingLegacyKeyIsCurrentAndACommitDeletesIt() {
    // Generates a key under the legacy alias before the module has run, with no attestation
    // challenge.
    val legacy = KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
      initialize(
        KeyGenParameterSpec.Builder("ralrezo-device-v1", KeyProperties.PURPOSE_SIGN)
          .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).build()
      )
    }.generateKeyPair().public.encoded
    assertEquals(Base64.getEncoder().encodeToString(legacy), call("getPublicKey"))
    prepare(byteArrayOf(1))
    assertEquals(true, call("commitPendingKey"))
    assertFalse(keyStore().containsAlias("ralrezo-device-v1"))
  }

  @Test
  fun aSecondPrepareDeletesTheFirstPendingKey() {
    prepare(byteArrayOf(1))
    val first = prefs.getString("pending", null)!!
    Thread.sleep(2) // pending aliases are named by the millisecond
    val second = prepare(byteArrayOf(2))["publicKey"]
    assertFalse(keyStore().containsAlias(first))
    assertEquals(second, call("getPendingPublicKey"))
  }

  @Test
  fun commitPendingKeyIsFalseWithNothingPendingOrAVanishedKey() {
    assertEquals(false, call("commitPendingKey"))
    val current = call("getPublicKey")
    prepare(byteArrayOf(1))
    // Deletes the pending entry behind the module's back; the commit must then report false, drop
    // the "pending" preference and leave the current key.
    keyStore().deleteEntry(prefs.getString("pending", null)!!)
    assertEquals(false, call("commitPendingKey"))
    assertFalse(prefs.contains("pending"))
    assertEquals(current, call("getPublicKey"))
  }

  @Test
  fun failingStrongBoxFallsBackToTheTee() {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
    // StrongBox is declared, but StrongBox-backed generation throws StrongBoxUnavailableException,
    // so the test expects a usable key and exactly one warning under the module's log tag.
    device.strongBoxWorks = false
    assertSignedBy(call("getPublicKey"), "from the TEE")
    assertEquals(Log.WARN, ShadowLog.getLogsForTag("RalrezoDeviceKey").single().type)
  }
}
