/*
 * Mirrors the phone's active media sessions to paired devices and applies their control requests
 * to the named player. The notification-listener service calls start, which registers for session
 * changes. On each change, update re-registers a callback on every controller under a unique
 * display name and announces the player list and each player's state to every paired device. Entry
 * points post to the main looper, where the session list and artwork cache are read and changed.
 * Artwork is shrunk, JPEG-encoded and cached per player, so the URL advertised in a player's state
 * matches the bytes sendArt later serves.
 */
package com.miralin.flyylink

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.Media
import com.miralin.flyylink.protocol.MediaAction
import com.miralin.flyylink.protocol.MediaPlayer
import com.miralin.flyylink.protocol.MediaRequest
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.PhoneNotification
import com.miralin.flyylink.protocol.Plugin
import java.io.ByteArrayOutputStream

/**
 * Bridges the phone's media sessions to paired devices. Player state, metadata and artwork
 * are reported through [MediaController.Callback]; incoming `kdeconnect.mpris.request`
 * packets drive transport controls, seeking and volume on the named player.
 */
object MediaPlugin : Plugin {
  /**
   * Longest edge, in pixels, of encoded artwork; smaller images are sent at their own size, never
   * upscaled.
   */
  private const val ART_SIZE = 512
  private const val ART_URL_PREFIX = "flyylink://art/"

  /**
   * Session callbacks and the sessions-changed listener are registered with this handler, so they
   * run on the same thread as the posted work.
   */
  private val main = Handler(Looper.getMainLooper())

  private class Session(val name: String, val controller: MediaController,
      val callback: MediaController.Callback) {}

  private var manager: MediaSessionManager? = null
  private var context: Context? = null
  /**
   * Replaced as a whole by update; requests and callbacks find their session by display name.
   */
  private var sessions = emptyList<Session>()

  /** Last artwork bitmap observed per player → (its URL, its wire bytes). */
  private class Art(val bitmap: Bitmap, val url: String, val bytes: ByteArray)
  /**
   * Keyed by player display name and pruned in update to the names still present.
   */
  private val art = mutableMapOf<String, Art>()

  override val incoming = setOf("kdeconnect.mpris.request")

  /** The notification-listener service is up: observe the system's sessions. */
  fun start(service: NotificationMirrorService) {
    main.post { listen(service) }
  }

  fun stop() {
    main.post { forget() }
  }

  private fun listen(service: NotificationMirrorService) {
    // A second start while already listening returns here instead of registering a second
    // listener.
    if (manager != null) return
    val mgr = service.getSystemService(MediaSessionManager::class.java)
    val listener = ComponentName(service, NotificationMirrorService::class.java)
    context = service.applicationContext
    manager = mgr
    // Exceptions from registering or from the first session query are swallowed, and manager stays
    // set either way.
    runCatching {
      mgr.addOnActiveSessionsChangedListener(sessionsChanged, listener, main)
      update(mgr.getActiveSessions(listener))
    }
  }

  private fun forget() {
    runCatching { manager?.removeOnActiveSessionsChangedListener(sessionsChanged) }
    // Unregistering stops the old controllers from reporting into a list that no longer holds
    // them.
    sessions.forEach { it.controller.unregisterCallback(it.callback) }
    sessions = emptyList()
    art.clear()
    manager = null
  }

  override fun onPaired(device: Device) {
    main.post { announce(device) }
  }

  override fun onPacket(device: Device, packet: NetworkPacket) {
    // Packets that do not parse are dropped before anything is posted to the main thread.
    val request = MediaRequest.fromPacket(packet) ?: return
    main.post { handle(device, request) }
  }

  // --- desktop → device -------------------------------------------------------------

  private fun handle(device: Device, request: MediaRequest) {
    // The list is sent before the player lookup, so a request naming an unknown player still gets
    // it.
    if (request.wantsPlayerList) announce(device)
    val session = sessions.find { it.name == request.player } ?: return
    val controls = session.controller.transportControls
    when (request.action) {
      // The toggle picks its action from the current state: pause if playing, otherwise play.
      MediaAction.PLAY_PAUSE ->
        if (isPlaying(session.controller)) controls.pause() else controls.play()
      MediaAction.PLAY -> controls.play()
      MediaAction.PAUSE -> controls.pause()
      MediaAction.NEXT -> controls.skipToNext()
      MediaAction.PREVIOUS -> controls.skipToPrevious()
      MediaAction.STOP -> controls.stop()
      null -> {}
    }
    request.seekTo?.let { controls.seekTo(it) }
    request.volume?.let { desired ->
      val info = session.controller.playbackInfo
      if (info != null) {
        val max = info.maxVolume
        // The request carries a percentage; e.g. 50 with maxVolume 15 gives 750 / 100 = 7 in
        // integer division. Flags 0 ask for no volume UI.
        session.controller.setVolumeTo(desired * max / 100, 0)
      }
    }
    // Sent after the actions above are applied, so it reads the controller's state as it stands
    // right after them.
    if (request.wantsNowPlaying) DeviceStore.send(device, describe(session).toPacket())
    request.albumArtUrl?.let { sendArt(device, session.name, it) }
  }

  // --- device → desktop -------------------------------------------------------------

  /** The system's sessions changed: rebind callbacks and announce the new list. */
  private fun update(controllers: List<MediaController>) {
    sessions.forEach { it.controller.unregisterCallback(it.callback) }
    // Two players can report the same app label.
    val taken = mutableSetOf<String>()
    // Duplicate labels get a counter: three players labelled "Music" become "Music", "Music 2" and
    // "Music 3", since add fails for a taken name and n starts at 1.
    sessions = controllers.map { controller ->
      val base = appName(controller.packageName)
      var name = base
      var n = 1
      while (!taken.add(name)) name = "$base ${++n}"
      // Each callback captures its name and reports by name, so changed always finds the session
      // that currently holds that name.
      val callback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) = changed(name)
        override fun onMetadataChanged(metadata: MediaMetadata?) = changed(name)
        override fun onAudioInfoChanged(info: MediaController.PlaybackInfo) = changed(name)
      }
      controller.registerCallback(callback, main)
      Session(name, controller, callback)
    }
    // Drops cached artwork for players that disappeared.
    art.keys.retainAll(taken)
    DeviceStore.pairedDevices().forEach { announce(it) }
  }

  private fun announce(device: Device) {
    // The list goes out first, then one state packet per player.
    DeviceStore.send(device, Media.playerListPacket(sessions.map { it.name }))
    sessions.forEach { DeviceStore.send(device, describe(it).toPacket()) }
  }

  internal fun changed(name: String) {
    val session = sessions.find { it.name == name } ?: return
    DeviceStore.sendToPaired(describe(session).toPacket())
  }

  // --- state extraction -------------------------------------------------------------

  private fun describe(session: Session): MediaPlayer {
    val controller = session.controller
    val metadata = controller.metadata
    val state = controller.playbackState
    val actions = state?.actions ?: 0L
    // Converted to a percentage: 7 of 15 gives 46. A maxVolume of 0 yields null rather than a
    // division by zero.
    val volume = controller.playbackInfo?.let { info ->
      if (info.maxVolume > 0) info.currentVolume * 100 / info.maxVolume else null
    }
    return MediaPlayer(
      name = session.name,
      title = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: "",
      artist = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST)
        ?: metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST) ?: "",
      album = metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: "",
      isPlaying = isPlaying(controller),
      position = state?.let(::currentPosition) ?: 0L,
      length = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION)?.coerceAtLeast(0) ?: 0L,
      volume = volume,
      canPlay = actions.has(PlaybackState.ACTION_PLAY) || actions.has(PlaybackState.ACTION_PLAY_PAUSE),
      canPause = actions.has(PlaybackState.ACTION_PAUSE) || actions.has(PlaybackState.ACTION_PLAY_PAUSE),
      canGoNext = actions.has(PlaybackState.ACTION_SKIP_TO_NEXT),
      canGoPrevious = actions.has(PlaybackState.ACTION_SKIP_TO_PREVIOUS),
      canSeek = actions.has(PlaybackState.ACTION_SEEK_TO),
      // The cached hash pairs with the bytes `sendArt` will actually serve.
      albumArtUrl = metadata?.let { artFor(session.name, it)?.url },
    )
  }

  /** The player's artwork bitmap, shrunk and JPEG-encoded, cached per player. */
  private fun artFor(name: String, metadata: MediaMetadata): Art? {
    val bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
      ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_ART)
      ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
      ?: return null
    // Reference equality: the same Bitmap object reuses its encoded bytes, so repeated state
    // changes skip scaling and compression.
    art[name]?.let { cached -> if (cached.bitmap === bitmap) return cached }

    // For 1024×768 the scale is 512 / 1024 = 0.5, giving 512×384; for 300×200 it is capped at 1
    // and the bitmap is used as is.
    val scale = minOf(1f, ART_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) Bitmap.createScaledBitmap(
      bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 88, out)
    val bytes = out.toByteArray()
    // The URL ends in a hash of the encoded bytes, so new artwork yields a new URL and an old one
    // stops matching in sendArt.
    return Art(bitmap, ART_URL_PREFIX + PhoneNotification.iconHash(bytes), bytes).also { art[name] = it }
  }

  private fun sendArt(device: Device, player: String, url: String) {
    val cached = art[player]
    // Only honour the URL we advertised — not an arbitrary value from the packet.
    if (cached == null || cached.url != url) return
    DeviceStore.sendWithPayload(device, Media.albumArtPacket(player, url), cached.bytes)
  }

  // --- helpers ----------------------------------------------------------------------

  private val sessionsChanged =
    MediaSessionManager.OnActiveSessionsChangedListener { update(it ?: emptyList()) }

  private fun isPlaying(controller: MediaController): Boolean =
    controller.playbackState?.state == PlaybackState.STATE_PLAYING

  private fun currentPosition(state: PlaybackState): Long =
    if (state.state == PlaybackState.STATE_PLAYING && state.lastPositionUpdateTime > 0) {
      // Extrapolates from the last report: position 10000 ms, 2000 ms elapsed, speed 1.0 gives
      // 12000 ms. Paused or undated states return the stored position.
      val elapsed = SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
      (state.position + elapsed * state.playbackSpeed).toLong().coerceAtLeast(0)
    } else state.position

  private fun appName(packageName: String): String {
    // Falls back to the package name before listen has stored a context, or when the package is
    // not found.
    val pm = context?.packageManager ?: return packageName
    return try {
      pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (_: PackageManager.NameNotFoundException) {
      packageName
    }
  }

  /**
   * Bitmask test of one PlaybackState action flag within the actions field.
   */
  private fun Long.has(action: Long) = this and action != 0L
}
