/*
 * Hosts the Compose UI in one activity and serves as its AppHost, turning the UI's requests into
 * Android calls: permission prompts, document pickers, MediaStore writes, share and view intents,
 * window and orientation changes, and confirming the owner. onCreate gets the DeviceStore from the
 * application, seeding it from intent extras on a debuggable build, then hands the store, the
 * foreground flag and this host to App. Launching and new intents fill the requested tab and
 * exchange code flows, which the UI clears through tabShown and codeTaken. Suspending calls such
 * as pickFile park a CompletableDeferred in a field and launch a launcher that is registered at
 * construction, and that launcher's callback completes the deferred. onStart and onStop bracket
 * the foreground flag, the network callback and the store's foreground state.
 */
package com.melvinor.watchpost

import android.app.KeyguardManager
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.melvinor.watchpost.core.ArchiveExport
import com.melvinor.watchpost.core.DeviceCredentials
import com.melvinor.watchpost.core.DeviceTimeZone
import com.melvinor.watchpost.core.ExchangeQR
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.PlanState
import com.melvinor.watchpost.core.XiongmaiDevice
import com.melvinor.watchpost.ui.App
import com.melvinor.watchpost.ui.AppHost
import com.melvinor.watchpost.ui.DevHooks
import com.melvinor.watchpost.ui.DeviceStore
import com.melvinor.watchpost.ui.Language
import com.melvinor.watchpost.ui.PickedFile
import com.melvinor.watchpost.ui.S

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import kotlin.coroutines.resume

/**
 * The Android host of the app's UI: permissions, pickers, sharing, the window
 * and the owner's confirmation.
 */
class MainActivity : ComponentActivity(), AppHost {

    /**
     * Set in onCreate before anything else reads it; the network watcher, onStart and onResume all
     * rely on that order.
     */
    private lateinit var store: DeviceStore

    /** True between onStart and onStop. */
    private val foreground = MutableStateFlow(false)

    /** A tab the launching intent asked to open; cleared once shown. */
    private val requested = MutableStateFlow<String?>(null)

    /** An exchange code from a link the app was opened with; cleared once taken. */
    private val requestedLink = MutableStateFlow<String?>(null)

    /** The last default network, to recognise a switch between them. */
    private var lastNetwork: Network? = null

    /**
     * The first onAvailable after registration only records the network, because lastNetwork is
     * still null and so switched is false. A later call with a different Network counts as a
     * switch between default networks.
     */
    private val networkWatcher = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val switched = lastNetwork?.let { it != network } ?: false
            lastNetwork = network
            // postDelayed on the decor view runs store.networkChanged on the main thread 1,500 ms
            // later, whichever thread delivered the callback.
            if (switched) {
                // Give the new network a moment to settle first.
                window.decorView.postDelayed({ store.networkChanged() }, 1_500)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // One style for both bars, with a transparent scrim.
        val opaque = SystemBarStyle.dark(Color.TRANSPARENT)
        // Called before super.onCreate so the bar styles are in place before the window content is
        // set up.
        enableEdgeToEdge(statusBarStyle = opaque, navigationBarStyle = opaque)
        super.onCreate(savedInstanceState)
        // A debug APK may take its language, data and samples from the
        // launching intent's extras.
        val dev = if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            // Extras are read only when the application is flagged debuggable; in a release build
            // dev is null and every dev?.value below yields null.
            DevHooks(intent::getStringExtra) else null
        // The language comes from the CCTV_LANG extra if given, otherwise from the first locale of
        // the current configuration.
        val code = dev?.value("CCTV_LANG") ?: resources.configuration.locales[0].language
        S.language = Language.of(code)

        val watchpost = application as WatchpostApplication
        // The arguments are positional: data source, locked vault (true only if that extra exists
        // at all), licence server, sample plan and update feed.
        store = watchpost.store(
            dev?.value("CCTV_DATA"),
            dev?.value("CCTV_VAULT_LOCKED") != null,
            dev?.value("CCTV_LICENSE_SERVER"),
            dev?.value("CCTV_LICENSE_PLAN")?.let { PlanState.sample(it) },
            dev?.value("CCTV_UPDATE_FEED"),
        )
        // Applies the debug seeds and switches to the store right after it is built, before
        // setContent shows anything.
        dev?.let { d ->
            d.value("CCTV_SEED")?.let(store::seed)
            d.value("CCTV_SITE_SEED")?.let(store::seedSite)
            // A column count that does not parse as an Int is ignored.
            d.value("CCTV_COLUMNS")?.toIntOrNull()?.let(store::chooseGridColumns)
            // Null when the extra is absent or matches no rawValue, which leaves the transport to
            // the store.
            store.transportOverride =
                LiveTransport.entries.find { it.rawValue == d.value("CCTV_LIVE_TRANSPORT") }
            store.breakRTSP = d.value("CCTV_BREAK_RTSP") != null
            if (d.player != null) keepScreenOn(true)
            d.value("CCTV_EXPORT")?.let(::exportHook)
            // Consumed by the next pickFile call instead of the system picker.
            hookedFile = d.value("CCTV_IMPORT_FILE")
        }
        // `savedInstanceState != null` means this launch is a recreation, and
        // the extras still on the intent must not ask for the tab again.
        if (savedInstanceState == null) {
            // The tab extra may be null, which simply means no tab is requested.
            requested.value = intent.getStringExtra("watchpost.tab")
            requestedLink.value = linkCode(intent)
        }
        // Passing this as the host lets the UI call back into the permission, picker and window
        // methods below.
        setContent { App(store, foreground, this, dev) }
    }

    /**
     * Read by the UI; a non-null value stays until tabShown clears it.
     */
    override val requestedTab: StateFlow<String?> get() = requested

    override fun tabShown() {
        requested.value = null
    }

    override val requestedCode: StateFlow<String?> get() = requestedLink

    override fun codeTaken() {
        requestedLink.value = null
    }

    /**
     * Checked on each read, not cached.
     */
    override val canScanCodes: Boolean
        // Not `FEATURE_CAMERA`, which means the rear camera: a device with
        // only a front camera can read a code as well.
        get() = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /** The exchange code of a VIEW link, or null for any other intent. */
    private fun linkCode(intent: Intent): String? {
        if (intent.action != Intent.ACTION_VIEW) return null
        // ExchangeQR.code decides what counts as a code; a VIEW intent without data yields null.
        return intent.dataString?.let(ExchangeQR::code)
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent so later reads see this intent rather than the launching one.
        setIntent(intent)
        // Unlike the link below, the tab is overwritten even with null, so a new intent without
        // the extra drops a tab that was still pending.
        requested.value = intent.getStringExtra("watchpost.tab")
        // A code is only replaced by a new one, never cleared here; clearing is left to codeTaken.
        linkCode(intent)?.let { requestedLink.value = it }
    }

    override fun onStart() {
        super.onStart()
        foreground.value = true
        // Registered on every start and unregistered in onStop; any failure is swallowed and the
        // app runs without switch detection.
        try {
            (getSystemService(ConnectivityManager::class.java))
                .registerDefaultNetworkCallback(networkWatcher)
        } catch (_: Throwable) {}
        store.enterForeground()
        // Only on the first start of this activity.
        if (!started) {
            // The flag belongs to this instance, so a recreated activity refreshes everything
            // again on its first start.
            started = true
            store.refreshAll()
        }
    }
    /**
     * False until the first onStart of this instance.
     */
    private var started = false

    override fun onStop() {
        // Unregistered before the store hears of the background, mirroring the order in onStart.
        try {
            (getSystemService(ConnectivityManager::class.java))
                .unregisterNetworkCallback(networkWatcher)
        } catch (_: Throwable) {}
        foreground.value = false
        store.enterBackground()
        super.onStop()
    }

    // Pending answers of the document pickers and the credential screen.
    private var pickAnswer: CompletableDeferred<Uri?>? = null
    /**
     * Each pending field holds only the latest request; the launcher callbacks below complete
     * whatever deferred is there.
     */
    private var saveAnswer: CompletableDeferred<Uri?>? = null
    private var credentialAnswer: CompletableDeferred<Boolean>? = null
    /**
     * A file path from a debug extra, returned once by pickFile and then set back to null.
     */
    private var hookedFile: String? = null

    /**
     * Lives only as long as this instance and goes to LocalNetwork.shouldOpenSettings to decide
     * whether to prompt or to open settings.
     */
    private var askedLocalNetwork = false

    override fun requestLocalNetwork() {
        // The first call may show the system prompt; once asked is true the same call can lead to
        // the app's settings page instead.
        if (LocalNetwork.shouldOpenSettings(this, askedLocalNetwork)) {
            // Already asked, or no prompt to show: hand over to the app's
            // settings page.
            startActivity(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            ))
        } else {
            // The answer arrives in localNetworkRequest's callback, which ignores the granted flag
            // and only tells the store.
            localNetworkRequest.launch("android.permission.ACCESS_LOCAL_NETWORK")
        }
        // Set in both branches, so even a trip to settings counts as having asked.
        askedLocalNetwork = true
    }

    private fun exportHook(value: String) {
        // camera|port|login|password|channel|YYYY-MM-DD — export the shortest
        // recording kept on that day, so the hook stays small and fast.
        val fields = value.split('|')
        // Fewer than six fields ends the hook silently; extra fields are ignored.
        if (fields.size < 6) return
        // An unparseable port falls back to 34567 and an unparseable channel to 1.
        val device = XiongmaiDevice(DeviceCredentials(
            host = fields[0], port = fields[1].toIntOrNull() ?: 34567,
            user = fields[2], password = fields[3],
        ))
        val channel = fields[4].toIntOrNull() ?: 1
        // An app-specific directory, which needs no storage permission.
        val folder = getExternalFilesDir("Exports")!!.path
        // Runs on the main dispatcher of a fresh scope that no lifecycle cancels, so the export
        // outlives the activity.
        MainScope().launch {
            try {
                val offset = device.deviceUTCOffset()
                // The start is midnight of the given day on the camera's clock; the window up to
                // start + 86,399 covers 00:00:00 through 23:59:59, one second short of a full
                // 86,400-second day.
                val start = DeviceTimeZone.epochSeconds("${fields[5]} 00:00:00", -offset / 60)!!.toDouble()
                // minBy throws when the day has no recordings, and the !! above throws when the
                // date does not parse; either way the catch below logs the failure.
                val picked = device.recordings(channel, start, start + 86_399).minBy { it.duration }
                Log.i("Watchpost", "export: ${picked.name}, ${picked.duration} s")
                val export = ArchiveExport(listOf(picked), ArchiveExport.Format.Mp4, true,
                    "$folder/hook-ch$channel.mp4", "hook")
                // single() throws unless exactly one path was written, which again ends in the
                // catch.
                val written = export.run(device) {}
                Log.i("Watchpost", "export: written ${written.single()} (${java.io.File(written.single()).length()} bytes)")
            } catch (e: Exception) {
                Log.w("Watchpost", "export failed: $e")
            } finally {
                // Disconnects on success and on failure alike.
                device.disconnect()
            }
        }
    }

    override val supportsLandscape = true

    override fun requestLandscape(landscape: Boolean?) {
        // true allows either landscape direction by sensor, false locks portrait, and null hands
        // the choice back to the system.
        requestedOrientation = when (landscape) {
            true -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            false -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            null -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun setFullScreen(on: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // While the bars are hidden, a swipe shows them for a moment without leaving full screen.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (on) controller.hide(WindowInsetsCompat.Type.systemBars())
        else controller.show(WindowInsetsCompat.Type.systemBars())
    }

    override fun keepScreenOn(on: Boolean) {
        // The flag holds only while this window is shown; it is cleared explicitly when on is
        // false.
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity is started,
     * which registerForActivityResult requires.
     */
    private val localNetworkRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { store.localNetworkAnswered() }

    override fun onResume() {
        super.onResume()
        // Back from the settings page with the switch thrown: pick it up now.
        if (store.localNetworkDenied && LocalNetwork.allowed(this)) {
            store.localNetworkAnswered()
        }
    }

    /** Asked on Android 13+ only; the answer itself is not used. */
    private val notificationsRequest =
        registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.RequestPermission()) { }

    override fun requestNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never
        // prompt.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // Asked at most once.
            val prefs = getSharedPreferences("watchpost", MODE_PRIVATE)
            if (!prefs.getBoolean("askedNotifications", false)) {
                // The flag is stored before the prompt is launched, so even a dismissed prompt
                // counts as the one time.
                prefs.edit().putBoolean("askedNotifications", true).apply()
                notificationsRequest.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Whether the device has a lock screen to confirm the owner with.
    override val canAskOwner: Boolean
        get() = (getSystemService(KeyguardManager::class.java)).isDeviceSecure

    /**
     * Read from and written to the "watchpost" preferences on every access; apply writes
     * asynchronously.
     */
    override var appLockEnabled: Boolean
        get() = getSharedPreferences("watchpost", MODE_PRIVATE).getBoolean("appLock", false)
        set(value) {
            getSharedPreferences("watchpost", MODE_PRIVATE).edit().putBoolean("appLock", value).apply()
        }

    override suspend fun confirmOwner(reason: String): Boolean {
        val keyguard = getSystemService(KeyguardManager::class.java)
        // Without a secure lock screen there is nothing to ask, and the owner counts as confirmed.
        if (!keyguard.isDeviceSecure) return true
        return if (Build.VERSION.SDK_INT >= 30) {
            // Suspends until one of the callbacks resumes it or the coroutine is cancelled.
            suspendCancellableCoroutine { resume ->
                // Cancelling the coroutine closes the prompt.
                val cancel = CancellationSignal()
                resume.invokeOnCancellation { cancel.cancel() }
                // Combining a biometric with DEVICE_CREDENTIAL is only allowed from API 30, hence
                // the version check above.
                BiometricPrompt.Builder(this)
                    .setTitle(reason)
                    // Any biometric, or the device's PIN, pattern or password.
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                    )
                    .build()
                    .authenticate(cancel, mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                        // The isActive checks keep a late callback from resuming a coroutine that
                        // is already cancelled or resumed.
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            if (resume.isActive) resume.resume(true)
                        }
                        // Any error, including the user backing out, gives false; a single
                        // unmatched biometric does not reach this callback, so the prompt stays
                        // open for another try.
                        override fun onAuthenticationError(code: Int, error: CharSequence) {
                            if (resume.isActive) resume.resume(false)
                        }
                    })
            }
        } else {
            // Before Android 11 the prompt cannot offer the device credential:
            // the lock screen itself asks.
            val intent = keyguard.createConfirmDeviceCredentialIntent(reason, null)
                ?: return true
            // A null confirmation intent above means no credential to ask for, so the method
            // returns true without a screen.
            val answer = CompletableDeferred<Boolean>()
            // Stored before launch so the callback of credentialRequest can find it.
            credentialAnswer = answer
            credentialRequest.launch(intent)
            answer.await()
        }
    }

    private val credentialRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Only RESULT_OK counts as confirmed; backing out of the screen gives false.
            credentialAnswer?.complete(it.resultCode == RESULT_OK)
        }

    override suspend fun pickFile(): PickedFile? {
        // A hook names the file: an adb instrumentation has no picker to drive.
        hookedFile?.let { path ->
            hookedFile = null
            val file = java.io.File(path)
            // Reads the file on the calling thread, without switching to IO.
            return if (file.isFile) PickedFile(file.name, file.readBytes()) else null
        }
        val answer = CompletableDeferred<Uri?>()
        pickAnswer = answer
        pickRequest.launch(arrayOf("*/*"))
        // A cancelled picker completes with null, which ends the call with null.
        val uri = answer.await() ?: return null
        return withContext(Dispatchers.IO) {
            try {
                val resolver = contentResolver
                // The name falls back from the provider's display name to the URI's last path
                // segment, and then to "file".
                val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
                    ?: uri.lastPathSegment ?: "file"
                // The size is not known before reading, so stop reading once
                // the limit is crossed.
                val bytes = resolver.openInputStream(uri)?.use { input ->
                    val out = java.io.ByteArrayOutputStream()
                    val chunk = ByteArray(65_536)
                    // Example with 65,536-byte reads: a 100 MiB file reaches exactly 67,108,864
                    // bytes, still passes the <= test, reads one more chunk and stops at
                    // 67,174,400, which the size check below rejects. A file of exactly 67,108,864
                    // bytes reaches end of stream instead and is accepted.
                    while (out.size() <= MAX_FILE) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        out.write(chunk, 0, read)
                    }
                    out.toByteArray()
                }
                // A provider that opens no stream gives null bytes and so no file; any exception
                // also ends in null.
                if (bytes == null || bytes.size > MAX_FILE) null else PickedFile(name, bytes)
            } catch (_: Throwable) {
                null
            }
        }
    }

    override suspend fun saveFile(name: String, bytes: ByteArray): Boolean {
        val answer = CompletableDeferred<Uri?>()
        saveAnswer = answer
        // The name is only the suggestion shown in the system save dialog.
        saveRequest.launch(name)
        val uri = answer.await() ?: return false
        return withContext(Dispatchers.IO) {
            try {
                // The return leaves only withContext, giving false when the provider has no
                // stream.
                val stream = contentResolver.openOutputStream(uri) ?: return@withContext false
                stream.use { it.write(bytes) }
                true
            } catch (_: Throwable) { false }
        }
    }

    override suspend fun savePicture(name: String, png: ByteArray): String? {
        // The time is in the name so that saves of one camera do not
        // overwrite each other.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(Date())
        // Slashes and colons are replaced so the camera name cannot act as a path separator;
        // "cam/1:2" becomes "cam-1-2" followed by the time stamp.
        val filename = "${name.replace("/", "-").replace(":", "-")} $stamp.png"
        return withContext(Dispatchers.IO) {
            try {
                if (Build.VERSION.SDK_INT < 29) {
                    // App-specific folder: needs no permission, but the gallery
                    // does not see it.
                    val folder = java.io.File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Watchpost")
                    folder.mkdirs()
                    // Returns a file path, not a content: address, so viewPicture does nothing
                    // with the result of this branch.
                    java.io.File(folder, filename).also { it.writeBytes(png) }.absolutePath
                } else {
                    val cv = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Watchpost")
                        // IS_PENDING set to 1 keeps the image hidden from other apps until it is
                        // cleared after the write.
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                    // A failed insert gives null rather than an exception.
                    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                        ?: return@withContext null
                    try {
                        (contentResolver.openOutputStream(uri) ?: throw IOException("no stream"))
                            .use { it.write(png) }
                        cv.clear()
                        cv.put(MediaStore.Images.Media.IS_PENDING, 0)
                        // Clearing IS_PENDING publishes the finished image under
                        // Pictures/Watchpost.
                        contentResolver.update(uri, cv, null, null)
                        uri.toString()
                    } catch (e: Exception) {
                        // Removes the half-written row before rethrowing, and the outer catch
                        // turns the error into null.
                        contentResolver.delete(uri, null, null)
                        throw e
                    }
                }
            } catch (_: Throwable) { null }
        }
    }

    override fun viewPicture(address: String) {
        // Only content: addresses, the kind savePicture returns from API 29, are opened; file
        // paths are ignored.
        if (!address.startsWith("content:")) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(address), "image/png")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: Throwable) {
        }
    }

    override fun openLink(address: String) {
        // Only https links are opened.
        if (!address.startsWith("https://")) return
        try {
            // Opening the link is left to whichever app handles VIEW for the address.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)))
        } catch (_: Throwable) {
            // No app to open it.
        }
    }

    override val deviceName: String
        get() = runCatching {
            // The "device_name" global setting is read when available; a blank value or any
            // failure falls back to Build.MODEL.
            Settings.Global.getString(contentResolver, "device_name")
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: Build.MODEL

    override fun shareFiles(addresses: List<String>, mime: String) {
        // Non-content addresses are dropped silently; with none left nothing is shared.
        val uris = addresses.filter { it.startsWith("content:") }.map(Uri::parse)
        if (uris.isEmpty()) return
        // One URI goes as ACTION_SEND with a single stream; two or more go as ACTION_SEND_MULTIPLE
        // with a list.
        val send = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        // The single type applies to every file shared, and read access to the URIs is granted to
        // the receiving app.
        send.setType(mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(Intent.createChooser(send, null))
        } catch (_: Throwable) {
        }
    }

    /**
     * Holds the current lock while on; null when off or never taken.
     */
    private var multicast: WifiManager.MulticastLock? = null

    override fun multicastLock(on: Boolean) {
        val lock = multicast
        if (on) {
            // Asking again while held is a no-op, so repeated calls keep a single lock.
            if (lock?.isHeld == true) return
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicast = wifi.createMulticastLock("watchpost-search").apply {
                // Not reference counted, so one release frees the lock however many times acquire
                // ran.
                setReferenceCounted(false)
                acquire()
            }
        } else {
            if (lock?.isHeld == true) lock.release()
            multicast = null
        }
    }

    override fun clipboardText(): String? {
        val clip = getSystemService(ClipboardManager::class.java).primaryClip ?: return null
        // An empty clip gives null, as does a first item whose text is blank.
        if (clip.itemCount <= 0) return null
        return clip.getItemAt(0)?.coerceToText(this)?.toString()?.takeIf { it.isNotBlank() }
    }

    private val pickRequest = registerForActivityResult(ActivityResultContracts.OpenDocument()) {
        // Completes the deferred parked by pickFile with the chosen URI or null.
        pickAnswer?.complete(it)
    }

    /**
     * CreateDocument's MIME type is fixed to application/octet-stream whatever the name passed in
     * saveFile.
     */
    private val saveRequest = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { saveAnswer?.complete(it) }

    /**
     * Created on each read; null when the external files directory is not available.
     */
    override val exportsFolder: String?
        get() = getExternalFilesDir("Exports")?.also { it.mkdirs() }?.absolutePath

    override suspend fun publishExport(path: String, mime: String): String? =
        withContext(Dispatchers.IO) {
            // Below API 29 nothing is published and the export stays where it was written.
            if (Build.VERSION.SDK_INT < 29) return@withContext null
            val file = java.io.File(path)
            try {
                val video = mime.startsWith("video/")
                val collection =
                    if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    // Videos go to Movies, everything else to Downloads.
                    else MediaStore.Downloads.EXTERNAL_CONTENT_URI
                // Videos go to Movies/Watchpost in the video collection, anything else to
                // Download/Watchpost, and IS_PENDING hides the entry until the copy is done.
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        if (video) "Movies/Watchpost" else "Download/Watchpost",
                    )
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = contentResolver.insert(collection, values)
                    ?: return@withContext null
                try {
                    (contentResolver.openOutputStream(uri) ?: throw IOException("no stream")).use { out ->
                        file.inputStream().use { it.copyTo(out) }
                    }
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(uri, values, null, null)
                    // The source file is deleted only after the copy and the update succeed; on
                    // failure it stays in place.
                    file.delete()
                    uri.toString()
                } catch (e: Exception) {
                    // A failed write removes the row it made.
                    contentResolver.delete(uri, null, null)
                    // The rethrow reaches the outer catch, so the caller gets null.
                    throw e
                }
            } catch (_: Throwable) {
                null
            }
        }

    override fun openFile(address: String, mime: String) {
        // As in viewPicture, only content: addresses are opened, with read access granted to the
        // viewer.
        if (!address.startsWith("content:")) return
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(address), mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(view)
        } catch (_: Throwable) {
            // No app to open it.
        }
    }

    /**
     * 64 * 1024 * 1024 is 67,108,864 bytes, which the read loop in pickFile tests against.
     */
    private companion object {
        /** The largest file pickFile reads. */
        const val MAX_FILE = 64 * 1024 * 1024
    }
}
