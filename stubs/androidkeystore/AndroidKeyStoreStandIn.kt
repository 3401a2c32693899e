/*
 * Stand-in for the device's keystore (the JCA provider "AndroidKeyStore" with its TEE and StrongBox
 * hardware), which Robolectric lacks. Keys are made by the JDK and kept in memory while this
 * provider is installed; BouncyCastle writes each key's self-signed certificate, which carries the
 * attestation challenge, if any, in the key-attestation extension. Whatever starts the module
 * installs it, as Android does at process start.
 */
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Device keystore stand-in") {
  /** Whether StrongBox-backed generation works; off, as on a device whose StrongBox fails. */
  @Volatile var strongBoxWorks = true

  private val stored = ConcurrentHashMap<String, KeyStore.PrivateKeyEntry>()

  init {
    putService(Engine("KeyStore", "AndroidKeyStore") { Store() })
    putService(Engine("KeyPairGenerator", "EC") { Generator() })
  }

  private inner class Engine(type: String, algorithm: String, val create: () -> Any) :
    Provider.Service(this@AndroidKeyStoreStandIn, type, algorithm, type, null, null) {
    override fun newInstance(constructorParameter: Any?) = create()
  }

  private inner class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) =
      stored[alias]
    override fun engineGetCertificate(alias: String) = stored[alias]?.certificate
    override fun engineGetCertificateChain(alias: String) = stored[alias]?.certificateChain
    override fun engineDeleteEntry(alias: String) {
      stored.remove(alias)
    }

    /**
     * getKey, getCreationDate, aliases, size, isKeyEntry and setKeyEntry throw here, while the
     * device keystore answers them.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key = unsupported()
    override fun engineGetCreationDate(alias: String): Date = unsupported()
    override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<Certificate>?) =
      unsupported()
    override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineAliases() = unsupported()
    override fun engineSize() = unsupported()
    override fun engineIsKeyEntry(alias: String) = unsupported()
    override fun engineIsCertificateEntry(alias: String) = unsupported()
    override fun engineGetCertificateAlias(cert: Certificate) = unsupported()
    override fun engineStore(stream: OutputStream, password: CharArray?) = unsupported()
  }

  private inner class Generator : KeyPairGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

    override fun generateKeyPair(): KeyPair {
      if (spec.isStrongBoxBacked && !strongBoxWorks) throw StrongBoxUnavailableException()
      val pair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
      val builder = JcaX509v3CertificateBuilder(
        spec.certificateSubject, spec.certificateSerialNumber, spec.certificateNotBefore,
        spec.certificateNotAfter, spec.certificateSubject, pair.public
      )
      spec.attestationChallenge?.let {
        builder.addExtension(ASN1ObjectIdentifier(ATTESTATION_OID), false, DEROctetString(it))
      }
      val certificate = JcaX509CertificateConverter()
        .getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private)))
      // Stores one self-signed certificate holding the bare challenge, unlike the device keystore,
      // whose attested chain has several certificates, with the leaf signed by an attestation key
      // and carrying a full key description.
      stored[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(certificate))
      return pair
    }
  }

  companion object {
    const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"

    /** Installs a new, empty stand-in in place of any earlier one and returns it. */
    fun install() = AndroidKeyStoreStandIn().also {
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(it)
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException()
  }
}
