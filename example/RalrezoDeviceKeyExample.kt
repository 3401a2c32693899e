/*
 * Does the Expo host's part for RalrezoDeviceKeyModule under Robolectric, as an app would: installs
 * the device keystore, creates the module, hands it the app context and calls its functions by
 * name. Run it with
 *   mvn -q test -Dtest=RalrezoDeviceKeyExample -Dcalls="getPublicKey;sign:hello world"
 * Each call is a function name, and after the first ':' its argument; -Dstrongbox=true declares
 * StrongBox on the device. It prints one line a call: what the call resolved with, or its error.
 */
package expo.modules.bintindevicekey

import android.content.pm.PackageManager
import androidkeystore.AndroidKeyStoreStandIn
import expo.modules.kotlin.modules.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RalrezoDeviceKeyExample {
  @Test
  fun run() {
    AndroidKeyStoreStandIn.install()
    val app = RuntimeEnvironment.getApplication()
    if (System.getProperty("strongbox") == "true") {
      shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
    }
    val module = RalrezoDeviceKeyModule().apply { appContext = AppContext(app) }.definition()
    for (call in System.getProperty("calls", "getPublicKey").split(';')) {
      val name = call.substringBefore(':')
      val args = if (':' in call) arrayOf(call.substringAfter(':')) else emptyArray()
      val result = try {
        module.call(name, *args).let { if (it is String) it else json(it) }
      } catch (e: Exception) {
        "rejected: $e"
      }
      println("$name -> $result")
    }
  }

  private fun json(value: Any?): String = when (value) {
    is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    is Map<*, *> -> value.entries.joinToString(",", "{", "}") { json(it.key) + ":" + json(it.value) }
    is List<*> -> value.joinToString(",", "[", "]") { json(it) }
    else -> value.toString()
  }
}
