/*
 * Stand-in for the Expo runtime's module API (expo-modules-core), which can't be had here: its
 * Android packages come from Google's repository, which these machines don't reach, and it needs a
 * device. It holds only what RalrezoDeviceKeyModule calls, and what a host needs to call one of
 * the module's functions by name.
 */
package expo.modules.kotlin.modules

import android.content.Context

/** What the host hands to a module: the app's Android context, or null when none is attached. */
class AppContext(val reactContext: Context?)

abstract class Module {
  /** Set by the host before it calls any of the module's functions. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
