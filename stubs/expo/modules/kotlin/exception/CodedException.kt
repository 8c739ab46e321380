// Stand-in for Expo's CodedException and Exceptions (expo-modules-core): errors that reach
// JavaScript with a code. The Expo runtime is not rebuilt here; see README.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

object Exceptions {
  class MissingActivity : CodedException("E_MISSING_ACTIVITY", "The current activity is not available", null)

  class ReactContextLost : CodedException("E_REACT_CONTEXT_LOST", "The React context has been lost", null)
}
