// Stand-in for Flutter's MethodCall: a method name and its arguments, a map of named values.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
  /**
   * Non-map arguments give null here; Flutter's MethodCall throws ClassCastException.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
