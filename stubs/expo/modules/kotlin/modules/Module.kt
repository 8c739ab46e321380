// Stand-in for Expo's Module (expo-modules-core): the base class of a native module, installed and
// called by AppContext. The Expo runtime is not rebuilt here; see README.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal var installed: ModuleDefinitionBuilder? = null

  abstract fun definition(): ModuleDefinitionBuilder

  /** Hands [body] to the host's listener when this module declared [name] in Events. */
  fun sendEvent(name: String, body: Map<String, Any?>?) {
    val definition = installed ?: return
    if (name in definition.events) appContext.eventListener?.invoke(definition.name, name, body)
  }
}
