// Stand-in for Expo's module definition DSL (expo-modules-core): what a module's definition()
// declares, kept for AppContext to call. The Expo runtime is not rebuilt here; see README.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class AsyncFunctionComponent(
    private val takesPromise: Boolean,
    private val body: (List<Any?>, Promise) -> Any?,
) {
  internal var queue: Queues? = null

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  /** Runs the body: one without a Promise resolves with what it returns, and a throw rejects. */
  internal fun call(args: List<Any?>, promise: Promise) {
    try {
      val result = body(args, promise)
      if (!takesPromise) promise.resolve(result)
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Exception) {
      promise.reject("E_UNEXPECTED", e.message, e)
    }
  }
}

class ModuleDefinitionBuilder {
  internal var name = ""
  internal val events = mutableSetOf<String>()
  internal val functions = mutableMapOf<String, () -> Any?>()
  internal val asyncFunctions = mutableMapOf<String, AsyncFunctionComponent>()
  internal var onCreate: () -> Unit = {}
  internal var onDestroy: () -> Unit = {}
  internal var onActivityEntersForeground: () -> Unit = {}
  internal var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  /**
   * Bodies take no arguments here, unlike Expo, whose Function also accepts arguments.
   */
  fun Function(name: String, body: () -> Any?) { functions[name] = body }

  /**
   * Each argument is cast as the caller passed it, with no conversion or count check, unlike Expo,
   * which converts values to the declared parameter types and rejects a wrong number of arguments.
   */
  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
      asyncFunction(name, P0::class == Promise::class) { a, p -> body(a.arg(0, p)) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
      asyncFunction(name, P1::class == Promise::class) { a, p -> body(a.arg(0, p), a.arg(1, p)) }

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(
      name: String,
      crossinline body: (P0, P1, P2) -> R,
  ) = asyncFunction(name, P2::class == Promise::class) { a, p -> body(a.arg(0, p), a.arg(1, p), a.arg(2, p)) }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
      name: String,
      crossinline body: (P0, P1, P2, P3) -> R,
  ) = asyncFunction(name, P3::class == Promise::class) {
        a, p -> body(a.arg(0, p), a.arg(1, p), a.arg(2, p), a.arg(3, p))
      }

  @PublishedApi
  internal fun asyncFunction(name: String, takesPromise: Boolean, body: (List<Any?>, Promise) -> Any?) =
      AsyncFunctionComponent(takesPromise, body).also { asyncFunctions[name] = it }

  fun OnCreate(body: () -> Unit) { onCreate = body }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun OnActivityEntersForeground(body: () -> Unit) { onActivityEntersForeground = body }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult = body }
}

/** The value JavaScript passed at [index], or the call's promise where the body takes one there. */
@PublishedApi
internal inline fun <reified T> List<Any?>.arg(index: Int, promise: Promise): T =
    (if (T::class == Promise::class) promise else this[index]) as T
