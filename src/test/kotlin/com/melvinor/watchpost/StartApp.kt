package com.melvinor.watchpost

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.melvinor.watchpost.core.ExchangeQR
import com.melvinor.watchpost.core.LicenseFeature
import com.melvinor.watchpost.core.RegistryExport
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.core.XiongmaiBlock
import com.melvinor.watchpost.stubs.DVRIPDevice
import com.melvinor.watchpost.stubs.HTTPCameraStub
import com.melvinor.watchpost.stubs.ISAPIStandIn
import com.melvinor.watchpost.stubs.ONVIFStandIn
import com.melvinor.watchpost.stubs.RTSPCameraStub
import com.melvinor.watchpost.ui.S
import com.melvinor.watchpost.ui.inbox
import com.melvinor.watchpost.ui.lockedTitle
import com.melvinor.watchpost.ui.sectionAdvanced
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app under Robolectric as its host starts it, with device stand-ins on 127.0.0.1, driven the way
 * a user drives it, leaving pictures of the screen in `target/`. Not one of the tests (its name is outside
 * surefire's test patterns); run it with
 *
 *     mvn -B test -Dtest=StartApp [-Dwatchpost.start.seconds=N]
 *
 * It ends once `target/start.png` (the Cameras tab with the first device added through the form) and the pictures of
 * the later steps (`target/start/`) are saved, or, with N, after the app has run on for N seconds more (video,
 * refreshes, events), ending with `target/start/last.png`. Every step is written to the output as `start: …`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h840dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val out = File("target")

    private fun say(text: String) = println("start: $text")

    @Test
    fun start() {
        val password = "admin12345"
        val streams = listOf(ISAPIStandIn.livePath(1, true), ISAPIStandIn.livePath(1, false))
            .plus(ONVIFStandIn.streamPath(1, true)).plus(ONVIFStandIn.streamPath(1, false))
            .associateWith { RTSPCameraStub.Stream() }
        // On any free port: the ONVIF camera names it in its stream addresses; the Hikvision one is played on the
        // record's RTSP port (554 unless changed), which the app does not read from the device.
        val rtsp = RTSPCameraStub(0, streams, "admin", password)
        val dvrip = DVRIPDevice(users = mapOf("admin" to password), channelCount = 1)
        val isapi = ISAPIStandIn(rtsp.port)
        val onvif = ONVIFStandIn(rtsp.port)
        val http = HTTPCameraStub(user = "admin", password = password)
        try {
            say("stand-ins on 127.0.0.1: DVRIP ${dvrip.port}, ISAPI ${isapi.port}, ONVIF ${onvif.port}, RTSP ${rtsp.port}, HTTP ${http.port}")
            AppStart(compose).use { app -> run(app, dvrip, isapi, onvif, rtsp, http, password) }
        } finally {
            listOf(http, onvif, isapi, dvrip, rtsp).forEach { runCatching { it.close() } }
        }
    }

    private fun run(
        app: AppStart, dvrip: DVRIPDevice, isapi: ISAPIStandIn, onvif: ONVIFStandIn, rtsp: RTSPCameraStub, http: HTTPCameraStub,
        password: String,
    ) {
        app.launch()
        app.waitFor(S.noDevices)
        say("opened on ${S.cameras}: ${S.noDevices}; storage ${app.store.encryption}, Keystore aliases ${app.keystore.aliases}")
        app.picture(File(out, "start/1-empty.png"))

        app.addDevice("127.0.0.1", dvrip.port, "admin", password, name = "Gate recorder")
        app.waitFor("Camera 1")
        say("added the DVRIP stand-in through the form: ${app.store.allChannels.size} channel(s) in the grid")
        app.run(3_000)
        say("live: ${app.decoded} access units decoded")
        app.picture(File(out, "start.png"))
        say("picture: target/start.png")

        val names = mapOf(Vendor.Hikvision to "Yard camera", Vendor.Onvif to "Door camera", Vendor.HttpCamera to "Porch camera")
        for ((vendor, port) in listOf(Vendor.Hikvision to isapi.port, Vendor.Onvif to onvif.port, Vendor.HttpCamera to http.port)) {
            val name = names.getValue(vendor)
            val expected = app.store.allChannels.size + 1
            val step = runCatching {
                app.addDevice("127.0.0.1", port, "admin", password, vendor, name = name)
                app.waitUntil(30) { app.store.allChannels.size >= expected }
            }
            say("added the ${vendor.brand} stand-in: " + step.fold({ "${app.store.allChannels.size} channels in the grid" }, { "failed: $it" }))
            if (step.isFailure) app.picture(File(out, "start/failed-${vendor.id}.png"))
        }
        app.tab(S.cameras)
        app.run(4_000)
        app.picture(File(out, "start/2-cameras.png"))

        val ports = listOf(dvrip.port, rtsp.port, http.port)
        fun open() = ports.map(AppStart::connectionsTo)
        val before = open()
        app.toBackground()
        app.run(3_000)
        val hidden = open()
        app.toForeground()
        app.waitUntil(30) { open().sum() >= before.sum() }
        say("lifecycle (connections to DVRIP, RTSP, HTTP): $before in front, $hidden in the background, ${open()} back in front; ${rtsp.plays} RTSP PLAYs, ${app.decoded} access units decoded")

        // Camera controls turned on from the recorder's menu, then a held move from its channel's camera view.
        app.tab(S.devices)
        app.tapIcon("Gate recorder")
        app.tap(S.axisPanTilt)
        app.tap("Gate recorder")
        app.tap(S.channelNumber(1) + " · Camera 1")
        val panLeft = compose.onAllNodesWithContentDescription(S.panLeft)[0]
        panLeft.performTouchInput { down(center) }
        app.waitUntil(20) { dvrip.ptzCommands.isNotEmpty() }
        panLeft.performTouchInput { up() }
        app.waitUntil(20) { dvrip.ptzCommands.size >= 2 }
        say("camera controls on from the device menu; a held ${S.panLeft} reached the recorder: ${dvrip.ptzCommands}")
        app.tapIcon(S.back)

        // A site reached over a VPN network of its own (this machine stands in for it): the user makes the site,
        // moves the recorder into it and adds the network on the site's connection page.
        app.tab(S.devices)
        app.tapIcon(S.addDevice)
        app.tap(S.newSite, opensDialog = true)
        app.fillDialog("Home", S.create)
        app.tapIcon("Gate recorder")
        app.tap(S.moveToSite)
        app.tap("Home")
        app.tapIcon("Home")
        app.tap(S.connectionMenu)
        app.tap(S.vpnNetworkMenu, opensDialog = true)
        app.fillDialog("127.0.0.0/8", S.add)
        app.tap(S.save)
        val site = app.store.sites.single()
        app.waitUntil(20) { app.store.pathChecks[site.id]?.running != true }
        val checked = app.store.pathChecks[site.id]
        say("site ${site.name} with routes ${site.routes.map { it.network }}; its path check: $checked")
        app.run(1_000)
        app.switchNetwork()
        app.switchNetwork()
        app.waitUntil(20) { app.store.pathChecks[site.id].let { it != null && !it.running && it.date > (checked?.date ?: 0.0) } }
        say("network switch: the site's paths were checked again: ${app.store.pathChecks[site.id]}, path ${app.store.sitePaths[site.id]}")
        app.picture(File(out, "start/3-site.png"))
        app.tab(S.cameras)

        var n = 4
        for (label in listOf(S.devices, S.events, S.archive) + if (app.store.offersInbox) listOf(S.inbox) else emptyList()) {
            app.tab(label)
            app.run(1_000)
            app.picture(File(out, "start/${n++}-${label.lowercase()}.png"))
            say("tab $label opened")
        }
        app.tab(S.archive)
        app.waitFor(S.lockedTitle(LicenseFeature.Archive, false))
        say("${S.archive}: the licence-needed screen (unlicensed: the fixed centre is out of reach)")

        app.tab(S.cameras)
        val export = RegistryExport(1, 0.0, "start", emptyList(), devices = emptyList())
        app.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(ExchangeQR.link(ExchangeQR.seal(export, "start")))))
        app.waitFor(S.lockedTitle(LicenseFeature.Tools, false))
        say("watchpost://import link: stopped at the import gate, ${app.store.license.sheet}")
        app.picture(File(out, "start/${n}-import-gate.png"))
        say("web requests kept on this machine: ${app.keptHere.map { "${it.scheme}://${it.host}" }.distinct()}")

        app.tap(S.back)

        // The recorder's Advanced Editor lists its blocks under their groups; a value changed there is written.
        app.tab(S.devices)
        app.tapIcon("Gate recorder")
        app.tap(S.settingsMenu)
        app.tap(S.sectionAdvanced)
        app.waitFor(XiongmaiBlock.Group.System.title.uppercase())
        app.picture(File(out, "start/${n + 1}-advanced-editor.png"))
        app.tap(S.blockTitle("Time zone"))
        compose.onNode(hasSetTextAction()).performTextReplacement("60")
        app.tap(S.applyEllipsis)
        app.tap(S.write)
        app.waitFor(S.savedOnDevice)
        say("Advanced Editor: ${S.savedOnDevice}; the recorder holds System.TimeZone ${dvrip.configText("System.TimeZone")}")
        repeat(3) { app.tapIcon(S.back) }
        val seconds = System.getProperty("watchpost.start.seconds")?.toLongOrNull() ?: 0
        if (seconds > 0) {
            app.tab(S.cameras)
            say("running for $seconds s")
            app.run(seconds * 1000)
            app.picture(File(out, "start/last.png"))
            say("picture: target/start/last.png")
        }
        say("done")
    }
}
