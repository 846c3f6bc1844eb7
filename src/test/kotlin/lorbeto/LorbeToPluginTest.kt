/*
 * Checks the plug-in's ysyd_tools method channel and its four event streams under Robolectric,
 * driving it the way the Flutter host would. Each test attaches the plug-in to a fresh messenger
 * and a resumed Activity. It then sends calls through call and reads stream values through events,
 * and both helpers idle the main looper so that anything posted there is seen. Device state is set
 * up through shadows, the settings provider and sticky battery broadcasts, and results are checked
 * against what the shadows recorded.
 */
package lorbeto

import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * JUnit builds a new instance for each test, so every test gets its own messenger, plug-in and
 * Activity from these fields.
 */
@RunWith(RobolectricTestRunner::class)
class LorbeToPluginTest {
  private val app = RuntimeEnvironment.getApplication()
  private val messenger = BinaryMessenger()
  private val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
  private val plugin = LorbeToPlugin()
  /**
   * setup takes the Activity through create, start and resume, so its window exists for the screen
   * and brightness calls.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * Runs before each test, attaching the engine first and then the Activity.
   */
  @Before fun attach() {
    plugin.onAttachedToEngine(binding)
    plugin.onAttachedToActivity(ActivityPluginBinding(activity))
  }

  /** Calls [method] on `ysyd_tools` as the host does; an error reads "error CODE". */
  private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
    // No handler returns this sentinel, so a call that never answered can be told apart from one
    // that answered success(null).
    var reply: Any? = "no reply"
    messenger.invokeMethod("ysyd_tools", method, mapOf(*args), object : MethodChannel.Result {
      override fun success(result: Any?) { reply = result }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
      override fun notImplemented() { reply = "notImplemented" }
    })
    // A reply posted to the main looper only arrives after this idle; without it the sentinel
    // would come back.
    shadowOf(Looper.getMainLooper()).idle()
    return reply
  }

  /** Listens on ysyd_tools/[name], makes [change], cancels, makes it again: the values that came. */
  private fun events(name: String, change: () -> Unit): List<Any?> {
    val got = ArrayList<Any?>()
    val sink = object : EventChannel.EventSink { override fun success(event: Any?) { got.add(event) } }
    // Fails when the plug-in registered no stream handler under this name.
    assertTrue(messenger.listen("ysyd_tools/$name", sink))
    change(); shadowOf(Looper.getMainLooper()).idle()
    messenger.cancel("ysyd_tools/$name")
    // Only values sent while listening are kept. Callers change their value between the two runs,
    // so an event arriving after cancel would show up as an extra element.
    change(); shadowOf(Looper.getMainLooper()).idle()
    return got
  }

  /**
   * The scale is 200, so a level of 150 is expected to read as 75 percent and 100 as 50. Because
   * the broadcast is sticky, it also reaches receivers registered later.
   */
  private fun battery(level: Int, status: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, status))

  /**
   * Null when no receiver, or more than one, listens for download completion.
   */
  private fun downloadReceiver() =
    shadowOf(app).registeredReceivers.singleOrNull { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }

  @Test fun attachAndDetach() {
    // The channel is registered, but it does not know this method.
    assertEquals("notImplemented", call("noSuchMethod"))
    assertNotNull(downloadReceiver())
    // While the Activity is detached for a configuration change, calls that need it answer
    // NO_ACTIVITY until it is reattached.
    plugin.onDetachedFromActivityForConfigChanges()
    assertEquals("error NO_ACTIVITY", call("setKeepScreenOn", "enabled" to true))
    plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(activity))
    assertNull(call("setKeepScreenOn", "enabled" to true))
    // Once detached from the engine, the messenger finds no handlers, so calls answer
    // notImplemented and no stream accepts a listener. The download receiver is unregistered too.
    plugin.onDetachedFromEngine(binding)
    assertEquals("notImplemented", call("getVolume"))
    val sink = object : EventChannel.EventSink { override fun success(event: Any?) {} }
    for (name in listOf("brightness", "volume", "batteryLevel", "batteryState"))
      assertFalse(messenger.listen("ysyd_tools/${name}Events", sink))
    assertNull(downloadReceiver())
  }

  @Test fun brightness() {
    // A setting of 51 out of 255 reads as 0.2.
    Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
    assertEquals(0.2, call("getBrightness"))
    // A request of 1.5 is expected to be clamped to 1 and written to the Activity window, which
    // getBrightness then reads back.
    assertNull(call("setBrightness", "brightness" to 1.5))
    assertEquals(1f, activity.window.attributes.screenBrightness)
    assertEquals(1.0, call("getBrightness"))
    assertEquals("error INVALID_ARGS", call("setBrightness"))
    plugin.onDetachedFromActivity()
    // Without an Activity, reading falls back to the system setting, while setting brightness
    // fails.
    assertEquals(0.2, call("getBrightness"))
    assertEquals("error NO_ACTIVITY", call("setBrightness", "brightness" to 0.5))
  }

  @Test fun volume() {
    val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    assertNull(call("setVolume", "volume" to 0.5))
    // The volume index is an integer. With a maximum of 15, a request of 0.5 gives index 7, and
    // getVolume then reads back 7/15, about 0.467.
    assertEquals(max / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    assertEquals((max / 2).toDouble() / max, call("getVolume"))
  }

  @Test fun battery() {
    // The level comes from the capacity property, while the state reads as unknown until a battery
    // broadcast exists.
    shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
    assertEquals(42, call("getBatteryLevel"))
    assertEquals("unknown", call("getBatteryState"))
    battery(100, BatteryManager.BATTERY_STATUS_CHARGING)
    assertEquals("charging", call("getBatteryState"))
    battery(100, BatteryManager.BATTERY_STATUS_NOT_CHARGING)
    assertEquals("unplugged", call("getBatteryState"))
  }

  @Test fun launchUrl() {
    val url = "https://example.org/page"
    // No activity handles https views yet, so the URL cannot be launched.
    assertEquals(false, call("canLaunch", "url" to url))
    assertEquals("error CANNOT_LAUNCH", call("launch", "url" to url))
    val browser = ComponentName("org.browser", "org.browser.Main")
    shadowOf(app.packageManager).addActivityIfNotPresent(browser)
    // Registering a VIEW filter with the DEFAULT category and the https scheme makes the URL
    // resolve.
    shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
    })
    assertEquals(true, call("canLaunch", "url" to url))
    assertNull(call("launch", "url" to url))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals(Uri.parse(url), started.data)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test fun downloadAndInstallApk() {
    assertEquals("error INVALID_ARGS", call("downloadAndInstallApk"))
    assertNull(call("downloadAndInstallApk", "url" to "https://example.org/files/update.apk", "title" to "Update"))
    val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
    assertEquals(1, dm.requestCount)
    val id = 0L // Robolectric's DownloadManager numbers requests from 0
    val request = shadowOf(dm.getRequest(id))
    assertEquals("Update", request.title)
    assertEquals("Downloading update", request.description)
    assertEquals("application/vnd.android.package-archive", request.mimeType)
    // The file takes the last segment of the URL path and is saved under the app's external
    // Downloads folder.
    val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
    assertEquals(Uri.fromFile(apk), request.destination)
    // The download complete broadcast comes from the system's download provider, another app.
    assertTrue(downloadReceiver()!!.flags and Context.RECEIVER_EXPORTED != 0)
    // An earlier update.apk is still in the folder, so the download manager saves this one as update-1.apk.
    apk.writeText("old apk")
    val saved = File(apk.parentFile, "update-1.apk").apply { writeText("new apk") }
    // Points the request at the renamed file. The install URI checked below names update-1.apk, so
    // it has to come from this recorded location.
    ReflectionHelpers.setField(dm.getRequest(id), "mDestinationUri", Uri.fromFile(saved))
    request.status = DownloadManager.STATUS_SUCCESSFUL
    // The id matches the queued request, and idling delivers the broadcast to the plug-in's
    // receiver.
    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    shadowOf(Looper.getMainLooper()).idle()
    val install = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, install.action)
    // The installer gets a content URI with a read grant rather than a file URI.
    assertEquals("content://lorbeto.plugin.fileprovider/downloads/update-1.apk", install.data.toString())
    assertEquals("application/vnd.android.package-archive", install.type)
    assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test fun shareText() {
    assertNull(call("shareText", "text" to "hello"))
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // The share is wrapped in a chooser whose EXTRA_INTENT holds the plain-text send intent.
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    assertEquals("text/plain", send.type)
    assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT))
  }

  @Test fun keepScreenOn() {
    assertNull(call("setKeepScreenOn", "enabled" to true))
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    assertEquals(true, call("getKeepScreenOn"))
    call("setKeepScreenOn", "enabled" to false)
    assertEquals(false, call("getKeepScreenOn"))
  }

  @Test fun brightnessEvents() {
    Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
    var next = 102
    // 0.2 arrives on listen from the current setting and 0.4 from the change to 102. The value
    // 153, set after cancel, must not arrive.
    assertEquals(listOf(0.2, 0.4), events("brightnessEvents") {
      Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, next); next = 153
    })
  }

  @Test fun volumeEvents() {
    val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
    var next = max
    // 0.0 arrives on listen and 1.0 after raising the volume to the maximum. Index 1, set after
    // cancel, must not arrive.
    assertEquals(listOf(0.0, 1.0), events("volumeEvents") {
      am.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0)
      // the device writes the new index into the settings provider; Robolectric's AudioManager does not
      Settings.System.putInt(app.contentResolver, "volume_music_speaker", next); next = 1
    })
  }

  // A sticky battery intent reaches the new receiver too, so the battery streams give their first value twice.
  @Test fun batteryLevelEvents() {
    battery(100, BatteryManager.BATTERY_STATUS_CHARGING)
    var next = 150
    // Level 100 of 200 gives 50, which arrives twice, and 150 gives 75. The level of 10 sent after
    // cancel would read as 5.
    assertEquals(listOf(50, 75), events("batteryLevelEvents") { battery(next, BatteryManager.BATTERY_STATUS_CHARGING); next = 10 }.distinct())
  }

  @Test fun batteryStateEvents() {
    // DISCHARGING reads as unplugged and FULL as full. The CHARGING change, made after cancel,
    // must not arrive.
    battery(100, BatteryManager.BATTERY_STATUS_DISCHARGING)
    var next = BatteryManager.BATTERY_STATUS_FULL
    assertEquals(listOf("unplugged", "full"), events("batteryStateEvents") { battery(100, next); next = BatteryManager.BATTERY_STATUS_CHARGING }.distinct())
  }
}
