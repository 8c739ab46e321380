// Stand-in for Expo's Queues (expo-modules-core): MAIN runs a function body on the main looper.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
