/*
 * Drives the plug-in by hand as the Flutter host would. It attaches the plug-in to an engine
 * binding and then to a resumed Activity. It sends a fixed list of calls on ysyd_tools and prints
 * each call with its answer. Finally it listens to the brightness stream and prints what that
 * stream sends.
 */
package lorbeto

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: plays the Flutter engine's part on Robolectric's Android and prints what the plug-in answers. */
@RunWith(RobolectricTestRunner::class)
class LorbeToExample {
  @Test fun run() {
    // The plug-in registers its channels on this messenger while attaching, and each call below is
    // routed to them by channel name.
    val messenger = BinaryMessenger()
    val plugin = LorbeToPlugin()
    plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
    plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))

    val printer = object : MethodChannel.Result {
      override fun success(result: Any?) = println("  -> $result")
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("  -> error $errorCode: $errorMessage")
      override fun notImplemented() = println("  -> not implemented")
    }
    for ((method, args) in listOf(
      "getVolume" to null, "setVolume" to mapOf("volume" to 0.4), "getVolume" to null,
      "getBatteryState" to null, "canLaunch" to mapOf("url" to "https://example.org"),
      "setKeepScreenOn" to mapOf("enabled" to true), "getKeepScreenOn" to null,
    )) {
      // Prints, for example, ysyd_tools.setVolume({volume=0.4}), or empty parentheses for a call
      // without arguments.
      println("ysyd_tools.$method(${args ?: ""})")
      messenger.invokeMethod("ysyd_tools", method, args, printer)
      // Runs whatever was posted to the main looper, so each answer prints before the next call.
      shadowOf(Looper.getMainLooper()).idle()
    }
    messenger.listen("ysyd_tools/brightnessEvents", object : EventChannel.EventSink {
      override fun success(event: Any?) = println("ysyd_tools/brightnessEvents: $event")
    })
  }
}
