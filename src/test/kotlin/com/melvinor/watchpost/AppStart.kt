package com.melvinor.watchpost

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.stubs.AndroidKeyStoreStandIn
import com.melvinor.watchpost.ui.DeviceStore
import com.melvinor.watchpost.ui.LiveTestHost
import com.melvinor.watchpost.ui.S
import com.melvinor.watchpost.ui.planStayOnFree
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork

/**
 * The app as its host starts it, for the start runner ([StartApp]) and the start tests under Robolectric:
 * `WatchpostApplication` and `MainActivity` as the manifest declares them (not debuggable, so no dev hooks), with
 * the Keystore stand-in installed, an H.264 decoder registered with ShadowMediaCodec and surfaces given to the
 * video views (both from the live tests' LiveTestHost), and web requests to any name but this machine kept here
 * (they reach a closed port on 127.0.0.1 and fail, as an unreachable centre).
 * The device stand-ins are the caller's; devices are added the way a user adds them, through the form.
 */
class AppStart(private val compose: ComposeTestRule) : AutoCloseable {
    val keystore: AndroidKeyStoreStandIn = AndroidKeyStoreStandIn.install()

    /** The web requests that were kept from leaving this machine. */
    val keptHere: List<URI> get() = web.kept

    private val web = LocalWeb()

    /** The H.264 decoder and the video surfaces of the live tests (the "cameras" area's LiveTestHost). */
    private val live = LiveTestHost()

    /** Access units the decoder has taken so far. */
    val decoded: Int get() = live.decoded.get()
    private val previousProxies: ProxySelector? = ProxySelector.getDefault()

    lateinit var controller: ActivityController<MainActivity>
        private set

    val activity: MainActivity get() = controller.get()

    /** The store MainActivity opened (the default data origin, cached by the application). */
    val store: DeviceStore get() = (activity.application as WatchpostApplication).store(null)

    init {
        ProxySelector.setDefault(web)
        live.registerDecoder()
    }

    /** Starts MainActivity with [intent] (a launcher start when null) and waits until the UI settles. */
    fun launch(intent: Intent? = null): MainActivity {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val start = (intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setClass(context, MainActivity::class.java)
        // A phone driven by touch: no view takes focus by itself (no blinking cursor in a dialog's first field).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        settle()
        // A first start greets with the plan card over the screen; the user stays on Free.
        compose.onAllNodesWithText(S.planStayOnFree).fetchSemanticsNodes().firstOrNull()?.let {
            compose.onAllNodesWithText(S.planStayOnFree)[0].performClick()
            settle()
        }
        return activity
    }

    /** Hands [intent] to the running activity, as a second link or notification tap does. */
    fun deliver(intent: Intent) {
        controller.newIntent(intent.setClass(activity, MainActivity::class.java))
        settle()
    }

    /** Waits (in real time, the main looper turning) until [text] shows; fails after [seconds]. */
    fun waitFor(text: String, seconds: Int = 20, substring: Boolean = false): SemanticsNodeInteraction {
        val nodes = { compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true) }
        runCatching { waitUntil(seconds) { nodes().fetchSemanticsNodes().isNotEmpty() } }.onFailure {
            // What shows instead, for the log.
            println("no \"$text\" on the screen:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            throw it
        }
        return nodes()[0]
    }

    /** Waits until [done] holds, the main looper and its clock turning with real time; fails after [seconds]. */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "not done within $seconds s" }
            step()
        }
    }

    /** Lets the app run for [millis] of real time. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) step()
    }

    /** Lets the UI catch up after a tap. */
    private fun settle() = run(SETTLE)

    /** One step of real time: the main looper's clock and the UI's clock move on with it. */
    private fun step() {
        Thread.sleep(STEP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
        compose.mainClock.advanceTimeBy(STEP)
        compose.waitForIdle()
        live.giveSurfaces(activity)
    }

    /**
     * Adds a device the way a user does: the form from the empty Cameras tab's "Add Device" (else from the
     * Devices tab's add menu), the protocol chosen by its brand when not the default, host, port, user and
     * password typed, then "Add".
     */
    fun addDevice(
        host: String, port: Int, user: String, password: String, vendor: Vendor = Vendor.Xiongmai,
        showInCameras: Boolean = true, name: String? = null,
    ) {
        if (compose.onAllNodesWithText(S.addDevice).fetchSemanticsNodes().isEmpty()) {
            tab(S.devices)
            compose.onNodeWithContentDescription(S.addDevice).performClick()
            settle()
        }
        compose.onAllNodesWithText(S.addDevice)[0].performClick()
        waitFor(S.newDevice)
        settle()
        if (vendor != Vendor.Xiongmai) {
            compose.onNodeWithText(S.protocol).performClick()
            settle()
            compose.onNodeWithText(vendor.brand).performClick()
            settle()
        }
        // The form's text fields in order: host, port, name, user name, password.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(host)
        fields[1].performTextReplacement(port.toString())
        name?.let { fields[2].performTextReplacement(it) }
        fields[3].performTextReplacement(user)
        fields[4].performTextReplacement(password)
        // "Show in Cameras" starts on only for the first devices; the user sets it as wanted.
        val show = compose.onNode(isToggleable())
        if ((show.fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On) != showInCameras) {
            show.performClick()
        }
        compose.onNodeWithText(S.add).performClick()
        // The form closes once the device answered and was added.
        waitUntil(30) { compose.onAllNodes(hasText(S.newDevice)).fetchSemanticsNodes().isEmpty() }
    }

    /** Taps the (last) node showing [text], as in an open menu or dialog; one that [opensDialog] is left to it. */
    fun tap(text: String, opensDialog: Boolean = false) {
        val node = compose.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }
        // Scrolled into view first where it sits in a scrolling page.
        runCatching { node.performScrollTo() }
        node.performClick()
        if (opensDialog) drift(SETTLE) else settle()
    }

    /** Taps the button described as [description] (an icon button). */
    fun tapIcon(description: String) {
        compose.onAllNodesWithContentDescription(description)[0].performClick()
        settle()
    }

    /**
     * Types [text] into the last text field of the dialog on top and taps its [button], through the dialog's
     * semantics actions as an accessibility service does. The test rule's own actions wait for an idle UI, which a
     * dialog window with text in its field never reaches under Robolectric; this way the clocks just move on.
     */
    fun fillDialog(text: String, button: String) {
        dialogNodes().last { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        drift(SETTLE)
        dialogNodes().last { node ->
            SemanticsActions.OnClick in node.config &&
                node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == button } == true
        }.config[SemanticsActions.OnClick].action!!.invoke()
        drift(SETTLE)
    }

    /** The semantics nodes (merged) of the window on top. */
    private fun dialogNodes(): List<SemanticsNode> {
        fun compose(view: View): RootForTest? = view as? RootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { compose(group.getChildAt(it)) } }
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        val top = compose(WindowManagerGlobal.getInstance().windowViews.last()) ?: error("no compose window on top")
        return all(top.semanticsOwner.rootSemanticsNode)
    }

    /** Moves the clocks on for [millis] of real time without waiting for the UI to be idle. */
    private fun drift(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            Thread.sleep(STEP)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
            compose.mainClock.advanceTimeBy(STEP)
        }
    }

    /** Opens the tab labelled [label] in the tab bar. */
    fun tab(label: String) {
        compose.onAllNodesWithText(label)[0].performClick()
        settle()
    }

    /** The default network changes, as when the phone moves from one Wi-Fi to another. */
    fun switchNetwork() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        for (callback in shadowOf(connectivity).networkCallbacks.toList()) {
            callback.onAvailable(ShadowNetwork.newInstance(++network))
        }
    }

    private var network = 100

    /** The app leaves the screen (home button) … */
    fun toBackground() {
        controller.pause().stop()
        settle()
    }

    /** … and comes back. */
    fun toForeground() {
        controller.restart().resume()
        settle()
    }

    /** Draws the screen (the activity's window and any dialog or sheet over it) into a PNG at [file]. */
    fun picture(file: File) {
        drift(SETTLE)
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val at = IntArray(2)
        for (window in WindowManagerGlobal.getInstance().windowViews) {
            if (window.width == 0 || window.height == 0 || !window.isShown) continue
            window.getLocationOnScreen(at)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    override fun close() {
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
        ProxySelector.setDefault(previousProxies)
        live.clear()
    }

    /**
     * Web requests (http/https) to this machine go straight; any other name goes to a proxy address on 127.0.0.1
     * where nothing listens, so the request fails here without a name lookup. Plain sockets are not touched.
     */
    private class LocalWeb : ProxySelector() {
        val kept = CopyOnWriteArrayList<URI>()
        private val nowhere = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closedPort()))

        override fun select(uri: URI): List<Proxy> {
            val host = uri.host
            val web = uri.scheme == "http" || uri.scheme == "https"
            if (!web || host == null || host == "localhost" || host == "127.0.0.1") return listOf(Proxy.NO_PROXY)
            kept += uri
            return listOf(nowhere)
        }

        override fun connectFailed(uri: URI, address: SocketAddress, error: java.io.IOException) {}

        private fun closedPort(): Int =
            ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    }

    companion object {
        private const val STEP = 50L
        private const val SETTLE = 400L

        /** Established TCP connections served on 127.0.0.1:[port] now (Linux /proc/net/tcp and tcp6). */
        fun connectionsTo(port: Int): Int {
            val local = "0100007F:%04X".format(port)
            return listOf("/proc/net/tcp", "/proc/net/tcp6").map(::File).filter { it.exists() }.sumOf { table ->
                table.readLines().drop(1).count { line ->
                    val f = line.trim().split(Regex("\\s+"))
                    f.size > 3 && f[1].endsWith(local) && f[3] == "01"
                }
            }
        }
    }
}
