package com.galmevik

import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A JavaScript promise as a test sees it: what it settled with. */
class RecordedPromise : Promise {
  @Volatile var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    settled = true
  }
}

/** Plays the JavaScript side: installs modules in one AppContext over the Robolectric application. */
class ModuleHost(vararg modules: Module) {
  val appContext = AppContext(RuntimeEnvironment.getApplication())
  /** Each event heard, as "module.event" and its body. */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

  init {
    appContext.eventListener = { module, event, body -> events += "$module.$event" to body }
    modules.forEach(appContext::install)
  }

  fun call(module: String, function: String) = appContext.callFunction(module, function)

  /** Calls an AsyncFunction and lets the main looper run what it posted. */
  fun callAsync(module: String, function: String, vararg args: Any?) = RecordedPromise().also {
    appContext.callAsyncFunction(module, function, args.toList(), it)
    shadowOf(Looper.getMainLooper()).idle()
  }
}
