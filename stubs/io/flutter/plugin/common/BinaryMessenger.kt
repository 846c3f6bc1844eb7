// Stand-in for the Flutter engine's BinaryMessenger: routes by channel name, as the engine does,
// without the engine's codec. Channels register their handlers on it; the host's side calls
// invokeMethod, listen and cancel.
package io.flutter.plugin.common

class BinaryMessenger {
  private val handlers = HashMap<String, Any>()

  fun setMessageHandler(channel: String, handler: Any?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /** Sends a method call to [channel]; a channel with no handler answers notImplemented. */
  fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
    val handler = handlers[channel] as? MethodChannel.MethodCallHandler ?: return result.notImplemented()
    handler.onMethodCall(MethodCall(method, arguments), result)
  }

  /** Starts listening on event [channel]; false when no stream handler is registered there. */
  fun listen(channel: String, events: EventChannel.EventSink): Boolean {
    val handler = handlers[channel] as? EventChannel.StreamHandler ?: return false
    // Unlike Flutter's EventChannel, listening again does not first cancel the earlier stream.
    handler.onListen(null, events)
    return true
  }

  fun cancel(channel: String) {
    (handlers[channel] as? EventChannel.StreamHandler)?.onCancel(null)
  }
}
