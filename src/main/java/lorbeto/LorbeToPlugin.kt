/*
 * Bridges a Flutter app to Android device controls: one method channel answers one-shot requests
 * for screen brightness, media volume, battery, URL launching, text sharing, keep-screen-on and
 * APK download, while four event channels push brightness, volume, battery level and battery state
 * changes. onAttachedToEngine must run before anything else, since it sets the lateinit context
 * and channels that every other path reads, and onDetachedFromEngine undoes it. The activity field
 * is set and cleared by the ActivityAware callbacks, and window-based calls reply NO_ACTIVITY or
 * fall back to system settings while it is null. A download flows from downloadAndInstallApk
 * through the downloadPaths map to the completion receiver, which hands the finished file to
 * openApk.
 */
package lorbeto

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.webkit.URLUtil

import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Keeps one application context for its whole engine attachment and an activity reference that
 * comes and goes with the UI.
 */
class LorbeToPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  private lateinit var channel: MethodChannel
  private lateinit var context: Context
  /**
   * Calls that need a window copy this into a local once, so the whole call works with the same
   * activity even if the field is cleared meanwhile.
   */
  private var activity: Activity? = null

  // EventChannels
  private lateinit var brightnessEventChannel: EventChannel
  private lateinit var volumeEventChannel: EventChannel
  private lateinit var batteryLevelEventChannel: EventChannel
  private lateinit var batteryStateEventChannel: EventChannel
  /**
   * Collects each stream handler as it is installed so onDetachedFromEngine can cancel them all,
   * and is emptied afterward so a new attachment starts fresh.
   */
  private val streamHandlers = ArrayList<EventChannel.StreamHandler>()

  // Download handling
  private val downloadPaths = LinkedHashMap<Long, String>()
  /**
   * Handles every download-complete broadcast: the id is looked up in DownloadManager whether or
   * not it is in downloadPaths, and only a successful row whose file exists reaches openApk.
   */
  private val downloadReceiver = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
      val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      // A missing id extra yields -1, which still goes to the query; only a null intent ends the
      // method before the removal below.
      val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: return
      try {
        val query = DownloadManager.Query().setFilterById(id)
        // use closes the cursor even when a column read throws; a null cursor skips straight to
        // the removal below.
        downloadManager.query(query)?.use { curs ->
          if (curs.moveToFirst()) {
            val statusIdx = curs.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val status = curs.getInt(statusIdx)
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
              val localUri = curs.getString(curs.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
              // COLUMN_LOCAL_URI holds a URI string, so its path part is taken; when it is null
              // the path stored at enqueue time is used instead.
              val localPath = localUri?.let { Uri.parse(it).path } ?: downloadPaths[id]
              if (localPath != null) {
                val file = java.io.File(localPath)
                if (file.exists()) openApk(file)
              }
            }
          }
        }
      } catch (e: Throwable) { }
      // Runs whether the installer was opened or any step threw, so each id's entry is dropped
      // when its broadcast arrives.
      downloadPaths.remove(id)
    }
  }

  /**
   * Shared by the window calls, which post their work to the UI thread, and by the two content
   * observers, whose onChange therefore runs on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * context must be assigned before the stream handlers are built, since each handler captures it.
   */
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "ysyd_tools")
    channel.setMethodCallHandler(this)

    // EventChannels setup
    brightnessEventChannel = EventChannel(binding.binaryMessenger, "ysyd_tools/brightnessEvents")
    // also adds each handler to streamHandlers at the moment it becomes the channel's handler.
    brightnessEventChannel.setStreamHandler(BrightnessStreamHandler(context, mainHandler).also { streamHandlers.add(it) })

    volumeEventChannel = EventChannel(binding.binaryMessenger, "ysyd_tools/volumeEvents")
    volumeEventChannel.setStreamHandler(VolumeStreamHandler(context, mainHandler).also { streamHandlers.add(it) })

    batteryLevelEventChannel = EventChannel(binding.binaryMessenger, "ysyd_tools/batteryLevelEvents")
    batteryLevelEventChannel.setStreamHandler(BatteryLevelStreamHandler(context).also { streamHandlers.add(it) })

    batteryStateEventChannel = EventChannel(binding.binaryMessenger, "ysyd_tools/batteryStateEvents")
    batteryStateEventChannel.setStreamHandler(BatteryStateStreamHandler(context).also { streamHandlers.add(it) })

    // Register receiver with RECEIVER_EXPORTED when available (API 33+): the download provider is another app
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      // ContextCompat supplies the flag argument; the else branch uses the two-argument form for
      // earlier API levels.
      ContextCompat.registerReceiver(context, downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
    } else {
      context.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handlers first stops the engine from routing further calls or listens here
    // before the handlers' own registrations are released below.
    channel.setMethodCallHandler(null)
    brightnessEventChannel.setStreamHandler(null)
    volumeEventChannel.setStreamHandler(null)
    batteryLevelEventChannel.setStreamHandler(null)
    batteryStateEventChannel.setStreamHandler(null)
    // The engine sends no cancel once it detaches: release the listeners' observers and receivers here
    streamHandlers.forEach { it.onCancel(null) }; streamHandlers.clear()
    try { context.unregisterReceiver(downloadReceiver) } catch (e: Throwable) { }
  }

  // ActivityAware
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }
  /**
   * During a configuration change, calls arriving before reattachment see null and take their
   * no-activity branch.
   */
  override fun onDetachedFromActivityForConfigChanges() { activity = null }
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }
  override fun onDetachedFromActivity() { activity = null }

  /**
   * Each branch replies to result once, directly or inside a posted main-thread task; a missing
   * required argument replies INVALID_ARGS, except in canLaunch, which answers false.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
  "getBrightness" -> {
        // Prefer window-specific brightness; fallback to system
        val act = activity
        if (act != null) {
          val wlp = act.window.attributes
          val b = wlp.screenBrightness
          // A negative window brightness means the window follows the system setting, so the 0–255
          // system value is scaled instead: 200 gives 200 / 255.0 ≈ 0.784, and an unreadable
          // setting falls back to 128, about 0.502.
          if (b < 0f) {
            val sys = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
            result.success(sys / 255.0)
          } else {
            result.success(b.toDouble())
          }
        } else {
          val sys = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
          result.success(sys / 255.0)
        }
      }
  "setBrightness" -> {
        val br = call.argument<Double>("brightness") ?: return result.error("INVALID_ARGS", "Missing 'brightness'", null)
        // Clamped to the window's 0..1 range, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        val v = br.coerceIn(0.0, 1.0).toFloat()
    val act = activity
        if (act != null) {
      // Window changes are posted to the main thread
      mainHandler.post {
            val wlp = act.window.attributes
            wlp.screenBrightness = v
            // Assigning the attributes back is what makes the window apply the new brightness.
            act.window.attributes = wlp
            // Replies only after the window change has been applied on the main thread.
            result.success(null)
          }
        } else {
          result.error("NO_ACTIVITY", "No activity available", null)
        }
      }
      "getVolume" -> {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Converting to double before dividing keeps the fraction: 7 of 15 gives ≈ 0.467, and a
        // maximum of 0 gives 0.0 instead of dividing by zero.
        val vol = if (max > 0) cur.toDouble() / max else 0.0
        result.success(vol)
      }
      "setVolume" -> {
        val vol = call.argument<Double>("volume") ?: return result.error("INVALID_ARGS", "Missing 'volume'", null)
        val pct = vol.coerceIn(0.0, 1.0)
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // toInt truncates, so 0.5 of a 15-step maximum sets index 7, and getVolume then reports
        // 7/15 ≈ 0.467, not 0.5.
        val newIndex = (pct * max).toInt()
    // Flags 0 changes the volume without showing the system volume UI.
    am.setStreamVolume(AudioManager.STREAM_MUSIC, newIndex, 0)
        result.success(null)
      }

      "getBatteryLevel" -> {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The capacity property is already an integer percentage, so no level/scale arithmetic is
        // needed here.
        result.success(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
      }
      "getBatteryState" -> {
        // Passing a null receiver only returns the last sticky battery intent; nothing stays
        // registered.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A null intent gives a null status, which falls to unknown; NOT_CHARGING is reported as
        // unplugged, just like DISCHARGING.
        val state = when (status) {
          BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
          BatteryManager.BATTERY_STATUS_FULL -> "full"
          BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "unplugged"
          else -> "unknown"
        }
        result.success(state)
      }

  "launch" -> {
        val url = call.argument<String>("url") ?: return result.error("INVALID_ARGS", "Missing 'url'", null)
        val uri = Uri.parse(url)
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        val intent = Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // Starts the activity only when some app resolves for the URI; otherwise the url itself is
        // returned as the error details.
        if (intent.resolveActivity(context.packageManager) != null) {
          context.startActivity(intent)
          result.success(null)
        } else result.error("CANNOT_LAUNCH", "Cannot launch url.", url)
      }
      "canLaunch" -> {
        // Unlike launch, a missing url is not an error here; it simply answers false.
        val url = call.argument<String>("url") ?: return result.success(false)
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        result.success(intent.resolveActivity(context.packageManager) != null)
      }

      "downloadAndInstallApk" -> {
        val url = call.argument<String>("url")
        // Null and blank urls are both rejected before any system service is touched.
        if (url.isNullOrBlank()) return result.error("INVALID_ARGS", "Missing 'url'", null)
        // If fileName isn't passed, guess it from the URL and mime type.
        val providedName = call.argument<String>("fileName")
        val fileName = if (providedName.isNullOrBlank()) {
          // With an .apk URL this usually yields the last path segment, so a URL ending in
          // /app-release.apk saves as app-release.apk.
          URLUtil.guessFileName(url, null, "application/vnd.android.package-archive")
        } else providedName
        // title falls back to the file name and description to fixed text, so the notification
        // always has both.
        val title = call.argument<String>("title") ?: fileName
        val description = call.argument<String>("description") ?: "Downloading update"
        // as? with the elvis turns a missing service into an UNAVAILABLE reply instead of a cast
        // exception.
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return result.error("UNAVAILABLE", "DownloadManager unavailable", null)
        try {
          val req = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(title)
            setDescription(description)
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
            // Saves into the app-specific external Downloads directory; the same directory and
            // name are rebuilt below to record the path.
            setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
          }
          val id = dm.enqueue(req)
          // Stored under the id returned by enqueue so the receiver can find the file when the
          // provider reports no local URI.
          val destFile = java.io.File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
          downloadPaths[id] = destFile.absolutePath
          // Success here means only that the download was queued; the installer is opened later
          // from the receiver.
          result.success(null)
        } catch (e: Exception) {
          // Request construction rejects URIs that are not http or https, and enqueue can also
          // throw; both become DOWNLOAD_FAILED with the exception message.
          result.error("DOWNLOAD_FAILED", e.message, null)
        }
      }

      "shareText" -> {
        val text = call.argument<String>("text") ?: return result.error("INVALID_ARGS", "Missing 'text'", null)
        val send = Intent(Intent.ACTION_SEND).apply {
          type = "text/plain"
          putExtra(Intent.EXTRA_TEXT, text)
        }
        // A null title leaves the chooser with its default heading; NEW_TASK is needed because it
        // starts from the application context.
        val chooser = Intent.createChooser(send, null)
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
        result.success(null)
      }

      "setKeepScreenOn" -> {
        val enabled = call.argument<Boolean>("enabled") ?: return result.error("INVALID_ARGS", "Missing 'enabled'", null)
        val act = activity
        if (act != null) {
          mainHandler.post {
            // The flag keeps the screen on only while this window is visible; clearing it restores
            // the normal screen timeout.
            if (enabled) act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            result.success(null)
          }
        } else {
          result.error("NO_ACTIVITY", "No activity available", null)
        }
      }
      "getKeepScreenOn" -> {
        val act = activity
        if (act != null) {
          // Read without posting, so right after setKeepScreenOn it shows the new value only once
          // that posted task has run.
          val flags = act.window.attributes.flags
          val enabled = (flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
          result.success(enabled)
        } else {
          // With no activity this answers false instead of the NO_ACTIVITY error that
          // setKeepScreenOn gives.
          result.success(false)
        }
      }

  else -> result.notImplemented()
    }
  }

  private fun openApk(file: java.io.File) {
    val uri = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
      androidx.core.content.FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    } else Uri.fromFile(file)

    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, "application/vnd.android.package-archive")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(intent)
  }

  // ===== Stream handlers (inner classes) =====

  private class BrightnessStreamHandler(
    private val context: Context,
    private val handler: Handler
  ) : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null
    private var observer: ContentObserver? = null

    /**
     * Sends the current value once, then one event per change of the brightness setting URI, with
     * descendants not watched.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
      sink = events
      // Initial value
      val current = Settings.System.getFloat(
        context.contentResolver,
        Settings.System.SCREEN_BRIGHTNESS,
        128f
      )
      // Scales the 0–255 system setting to 0..1, for example 64 gives ≈ 0.251; this reports the
      // system value, not a window override made by setBrightness.
      events.success(current / 255.0)

      observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
          val v = Settings.System.getFloat(
            context.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS,
            128f
          )
          // The safe call turns a change delivered after onCancel into a no-op.
          sink?.success(v / 255.0)
        }
      }
      context.contentResolver.registerContentObserver(
        Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
        false,
        observer!!
      )
    }

    /**
     * Unregisters the observer and nulls both fields, so a later onListen starts again from a
     * clean state.
     */
    override fun onCancel(arguments: Any?) {
      observer?.let { context.contentResolver.unregisterContentObserver(it) }
      observer = null
      sink = null
    }
  }

  private class VolumeStreamHandler(
    private val context: Context,
    private val handler: Handler
  ) : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null
    private var observer: ContentObserver? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
      sink = events
      val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      val current = am.getStreamVolume(AudioManager.STREAM_MUSIC)
      val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
      events.success(if (max > 0) current.toDouble() / max else 0.0)

      // Fires for any change under the system settings URI, descendants included, so an unrelated
      // setting change can resend an unchanged volume fraction.
      observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
          val c = am.getStreamVolume(AudioManager.STREAM_MUSIC)
          val m = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
          // Same fraction as getVolume, with the same zero-maximum guard.
          sink?.success(if (m > 0) c.toDouble() / m else 0.0)
        }
      }
      // Volume changes are reported through the system settings provider
      context.contentResolver.registerContentObserver(
        Settings.System.CONTENT_URI,
        true,
        observer!!
      )
    }

    override fun onCancel(arguments: Any?) {
      observer?.let { context.contentResolver.unregisterContentObserver(it) }
      observer = null
      sink = null
    }
  }

  private class BatteryLevelStreamHandler(
    private val context: Context
  ) : EventChannel.StreamHandler {
    /**
     * Lets onCancel unregister only after onListen has registered, so a cancel without a listen
     * does nothing.
     */
    private var receiverRegistered = false
    private var sink: EventChannel.EventSink? = null
    private val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context?, intent: Intent?) {
        // Only a null intent stops the event; missing extras still produce a value.
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: return
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Integer percent: level 45 at scale 50 gives 90; a missing scale (-1) passes the raw
        // level through, and a missing level at scale 100 gives -1.
        val percent = if (scale > 0) (level * 100 / scale) else level
        sink?.success(percent)
      }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
      sink = events
      context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      receiverRegistered = true
      // Emit current
      val current = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      // A null sticky intent leaves level and scale at -1, so -1 is sent.
      val level = current?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
      val scale = current?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
      val percent = if (scale > 0) (level * 100 / scale) else level
      sink?.success(percent)
    }

    /**
     * The try around unregisterReceiver absorbs the exception thrown for a receiver that is not
     * registered.
     */
    override fun onCancel(arguments: Any?) {
      if (receiverRegistered) {
        try { context.unregisterReceiver(receiver) } catch (e: Throwable) { }
        receiverRegistered = false
      }
      sink = null
    }
  }

  private class BatteryStateStreamHandler(
    private val context: Context
  ) : EventChannel.StreamHandler {
    private var receiverRegistered = false
    private var sink: EventChannel.EventSink? = null
    private val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context?, intent: Intent?) {
        // A null intent gives -1 here, which maps to unknown, so, unlike the level handler, an
        // event is still sent.
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val state = when (status) {
          BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
          BatteryManager.BATTERY_STATUS_FULL -> "full"
          BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "unplugged"
          else -> "unknown"
        }
        sink?.success(state)
      }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
      sink = events
      context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      receiverRegistered = true
      // Emit current
      val current = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      val status = current?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
      val state = when (status) {
        BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
        BatteryManager.BATTERY_STATUS_FULL -> "full"
        BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "unplugged"
        else -> "unknown"
      }
      // Sends the same labels as getBatteryState, so the one-shot and stream values agree.
      sink?.success(state)
    }

    /**
     * Resets registration and sink so a later onListen registers the receiver again.
     */
    override fun onCancel(arguments: Any?) {
      if (receiverRegistered) {
        try { context.unregisterReceiver(receiver) } catch (e: Throwable) { }
        receiverRegistered = false
      }
      sink = null
    }
  }
}
