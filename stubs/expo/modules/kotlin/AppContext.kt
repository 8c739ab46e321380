/*
 * Stand-in for Expo's AppContext (expo-modules-core) and for the part of the Expo host that the
 * modules rely on; the real runtime (React Native with Expo's module registry, called from
 * JavaScript) is not rebuilt here, see README. A host installs modules here, calls their functions
 * by name as JavaScript would, hears their events and forwards the activity's events to them.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.OnActivityResultPayload

class AppContext(val reactContext: Context?) {
  var currentActivity: Activity? = null

  /** Hears each event that a module sends under a declared name: module, event and body. */
  var eventListener: ((module: String, event: String, body: Map<String, Any?>?) -> Unit)? = null

  private val definitions = LinkedHashMap<String, ModuleDefinitionBuilder>()

  /** Sets the module's appContext, builds its definition and runs its OnCreate. */
  fun install(module: Module) {
    module.appContext = this
    val definition = module.definition()
    module.installed = definition
    definitions[definition.name] = definition
    definition.onCreate()
  }

  fun callFunction(module: String, function: String): Any? = definitions.getValue(module).functions.getValue(function)()

  /** A MAIN-queue body runs on the main looper, any other on the calling thread. */
  fun callAsyncFunction(module: String, function: String, args: List<Any?>, promise: Promise) {
    val component = definitions.getValue(module).asyncFunctions.getValue(function)
    if (component.queue == Queues.MAIN) {
      Handler(Looper.getMainLooper()).post { component.call(args, promise) }
    } else {
      component.call(args, promise)
    }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
      definitions.values.forEach { it.onActivityResult(activity, OnActivityResultPayload(requestCode, resultCode, data)) }

  fun onActivityEntersForeground() = definitions.values.forEach { it.onActivityEntersForeground() }

  fun destroy() = definitions.values.forEach { it.onDestroy() }
}
