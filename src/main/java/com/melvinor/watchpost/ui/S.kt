/*
 * Supplies the interface text from one object: every property is a getter and every function a
 * formatter, each building its string anew on each call, mostly by handing English text and
 * arguments to tr, which fills %1, %2 … in. The language property is Compose state, read directly
 * only by russian, decimalSeparator and blockTitle, so a switch changes only the calendar names,
 * plural forms, unit names and decimal commas built on those. Some properties just return another
 * member's text. relayAnswer, pathAnswer, hubError, exportFailure and failure turn core answers
 * and thrown errors into one line each, with hubError and exportFailure falling back to failure.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.ArchiveDay
import com.melvinor.watchpost.core.ArchiveExport
import com.melvinor.watchpost.core.DVRIPError
import com.melvinor.watchpost.core.DeviceAlarm
import com.melvinor.watchpost.core.DeviceKind
import com.melvinor.watchpost.core.HTTPError
import com.melvinor.watchpost.core.HubAPIError
import com.melvinor.watchpost.core.ISAPIError
import com.melvinor.watchpost.core.LiveError
import com.melvinor.watchpost.core.MP4Writer
import com.melvinor.watchpost.core.ONVIFError
import com.melvinor.watchpost.core.PathAnswer
import com.melvinor.watchpost.core.RTSPError
import com.melvinor.watchpost.core.RelayAnswer
import com.melvinor.watchpost.core.TCPError

/**
 * The interface text of the app, in the chosen language.
 */
object S {

    /**
     * Held in mutableStateOf, so a composition that reads it through russian, decimalSeparator or
     * blockTitle is redrawn when it changes. A getter that only calls tr never reads it, so its
     * text stays the same whatever this is set to. It starts as English.
     */
    var language: Language by mutableStateOf(Language.English)

    /**
     * Each val in this object is a computed getter with no backing field: tr runs again on every
     * read, and nothing is cached between reads or between recompositions.
     */
    val cameras: String get() = tr("Cameras")
    val devices: String get() = tr("Devices")
    val noDevices: String get() = tr("No Devices")
    val noDevicesText: String get() = tr("Add a recorder or camera to start watching.")
    val addDevice: String get() = tr("Add Device")
    val noDevicesHint: String get() = tr("Have a site hub? Connect it from the “+” menu.")
    val noDevicesInCameras: String get() = tr("No Devices in Cameras")
    val noDevicesInCamerasText: String get() =
        tr("Your devices are kept in Devices. Turn on Show in Cameras for the ones you want to watch.")
    val allHidden: String get() = tr("All Cameras Are Hidden")
    /**
     * The count goes into %1 by its toString, so 3 gives "Hidden: 3. Show cameras again with the
     * eye button above or in Devices."
     */
    fun allHiddenText(count: Int): String =
        tr("Hidden: %1. Show cameras again with the eye button above or in Devices.", count)
    val showAll: String get() = tr("Show All")
    val hideAll: String get() = tr("Hide All")
    val noLocalNetwork: String get() = tr("No Access to the Local Network")
    val noLocalNetworkText: String get() =
        tr("Watchpost needs access to devices on the local network to reach cameras and recorders.")
    val allow: String get() = tr("Allow")
    val openSettings: String get() = tr("Open Settings")
    val tryAgain: String get() = tr("Try Again")
    /**
     * Arguments fill the placeholders by position: online goes into %1 and offline into %2, so
     * status(4, 1) gives "4 online · 1 offline".
     */
    fun status(online: Int, offline: Int): String =
        tr("%1 online · %2 offline", online, offline)
    /**
     * The text opens with a middle dot and a space, so it reads as a continuation of a preceding
     * phrase; hidden(2) gives "· hidden 2".
     */
    fun hidden(count: Int): String = tr("· hidden %1", count)

    val camerasInGrid: String get() = tr("Cameras in Grid")
    val grid: String get() = tr("Grid")
    /**
     * Only exactly 1 takes the singular wording; 0, negative numbers and anything above 1 go
     * through "%1 Columns", so columns(3) gives "3 Columns" and columns(0) gives "0 Columns".
     */
    fun columns(count: Int): String =
        if (count == 1) tr("1 Column") else tr("%1 Columns", count)
    val actions: String get() = tr("Actions")
    val soundOn: String get() = tr("Turn Sound On")
    val soundOff: String get() = tr("Turn Sound Off")
    val hideFromGrid: String get() = tr("Hide from Grid")
    /** The menu entry of a grid tile; the same action as [hideFromGrid]. */
    val gridHide: String get() = hideFromGrid
    val removeFromCameras: String get() = tr("Remove from Cameras")
    val selectNone: String get() = tr("Select None")

    val exportTitle: String get() = tr("Export")
    val exportText: String get() =
        tr("One encrypted .watchpost file — to move devices to another phone, Mac or iPhone, or to hand them to a colleague.")
    val whichDevices: String get() = tr("Which Devices")
    /**
     * Both count labels put the number after a middle dot; wholeRegistry(12) gives "The whole
     * registry · 12", and chosenFromList does the same with its own wording.
     */
    fun wholeRegistry(count: Int): String = tr("The whole registry · %1", count)
    fun chosenFromList(count: Int): String = tr("Chosen from the list · %1", count)
    val noSite: String get() = tr("No Site")
    val whatToInclude: String get() = tr("What to Include")
    fun exportDevicesCount(count: Int): String = tr("Devices: %1", count)
    fun snapshotsCount(count: Int): String = tr("snapshots: %1", count)
    val passwordsOfDevices: String get() = tr("Passwords of devices")
    val passwordsOfDevicesNote: String get() =
        tr("The logins are yours: whoever opens the file signs in to the devices with them.")
    val configSnapshots: String get() = tr("Configuration snapshots")
    val configSnapshotsNote: String get() = tr("The settings history of the devices.")
    val snapshots: String get() = tr("Snapshots")
    val snapshotLatest: String get() = tr("Latest")
    val snapshotManual: String get() = tr("All manual")
    val snapshotAll: String get() = tr("All")
    val placesTitle: String get() = tr("Places")
    val placesNote: String get() =
        tr("Where devices and sites stand: points on the map, directions, addresses. Off — the file doesn’t tell where anything is.")
    val camerasLayout: String get() = tr("Cameras layout")
    val camerasLayoutNote: String get() =
        tr("Which devices are shown in Cameras and which channels are in the grid.")
    val filePassword: String get() = tr("File Password")
    val filePasswordNote: String get() =
        tr("Without the password the file can’t be opened or recovered. The password isn’t written to the file.")
    val repeat: String get() = tr("Repeat")
    /**
     * The minimum length is passed in rather than fixed here, so the text always matches whatever
     * limit the caller checks; 8 gives "At least 8 characters."
     */
    fun passwordTooShort(count: Int): String = tr("At least %1 characters.", count)
    val passwordsDontMatch: String get() = tr("The passwords don’t match.")
    val exportReason: String get() = tr("Export devices and their passwords")
    val fileNotMade: String get() = tr("The file couldn’t be made.")
    val exporting: String get() = tr("Exporting…")
    val exportAction: String get() = tr("Export")

    val importTitle: String get() = tr("Import")
    val notAnExportFile: String get() = tr("This is not a Watchpost export file.")
    val wrongFilePassword: String get() = tr("Wrong password, or the file is damaged.")
    val fileFromNewerVersion: String get() =
        tr("The file was made by a newer version of Watchpost.")
    val fileUnreadable: String get() = tr("The file can’t be read.")
    val filePasswordShort: String get() = tr("File password")
    val importPasswordNote: String get() = tr("Type the password the file was exported with.")
    val opening: String get() = tr("Opening…")
    val open: String get() = tr("Open")
    /**
     * The four arguments fill %1 to %4 in order; made and origin arrive already formatted as text,
     * and only count is a number, so the date and device names are not shaped here.
     */
    fun importHeader(name: String, made: String, origin: String, count: Int): String =
        tr("%1 · made %2 on “%3” · devices: %4", name, made, origin, count)
    val whatToImport: String get() = tr("What to Import")
    /**
     * Four counts fill the placeholders in order added, updated, sites, sets; importSummary(2, 1,
     * 0, 3) gives "To add: 2 · to update: 1 · sites: 0 · sets: 3".
     */
    fun importSummary(added: Int, updated: Int, sites: Int, sets: Int): String =
        tr("To add: %1 · to update: %2 · sites: %3 · sets: %4", added, updated, sites, sets)
    val importNew: String get() = tr("new")
    val alreadyThere: String get() = tr("already there")
    val differs: String get() = tr("differs")
    val sites: String get() = tr("Sites")
    val withConnection: String get() = tr("with its connection")
    val howToAdd: String get() = tr("How to Add")
    val keepSites: String get() = tr("Keep the sites of the file")
    val keepSitesNote: String get() =
        tr("New sites are created, sites that differ take the file’s name and routes, devices go to their sites.")
    val importPlaces: String get() = tr("Import places")
    val importPlacesNote: String get() =
        tr("Where the devices and the sites of the file stand. A place the file doesn’t have stays as it is.")
    val importPasswords: String get() = tr("Import passwords")
    val importPasswordsNote: String get() =
        tr("Of devices and cloud accounts, tokens and tunnel keys of the sites’ hubs.")
    val importSets: String get() = tr("Import sets")
    val skip: String get() = tr("Skip")
    val importSetsNote: String get() = tr("The sets of Live the file has.")
    val showInCamerasNow: String get() = tr("Show in Cameras right away")
    val showInCamerasNowNote: String get() =
        tr("Otherwise the new devices are only kept in the registry: the app doesn’t connect to them.")
    val nothingToImport: String get() = tr("Nothing to Import")
    val importAction: String get() = tr("Import")
    val addAsNew: String get() = tr("Add as a new device")
    val keepMineAddSnapshots: String get() = tr("Keep mine, add snapshots")
    val replaceWithFiles: String get() = tr("Replace with the file’s")

    val exportMenu: String get() = tr("Export…")
    val importMenu: String get() = tr("Import…")

    val whereTitle: String get() = tr("Where")
    val whereFile: String get() = tr("File")
    val whereQR: String get() = tr("QR Code")
    val qrWhereNote: String get() =
        tr("The code carries the cards, sites and passwords. Configuration snapshots, the layout and the plans go only in a file.")
    val measuringCode: String get() = tr("Measuring the code…")
    /**
     * The size arrives as ready text, for example a result of bytes, and is inserted unchanged;
     * the one-code, series and too-large texts differ only in what follows the size.
     */
    fun codeSizeOne(size: String): String = tr("In a QR code: %1 · one code", size)
    fun codeSizeSeries(size: String, count: Int): String =
        tr("In a QR code: %1 · a series of %2 codes, read in the app on a phone", size, count)
    fun codeSizeTooLarge(size: String): String =
        tr("In a QR code: %1 · more than even a series holds. Choose fewer devices, turn off passwords or places, or save a file.", size)
    val codePassword: String get() = tr("Code Password")
    val codePasswordNote: String get() =
        tr("Without the password the code can’t be opened. Tell it to the person aloud or in a message, not with the code.")
    val showQRCode: String get() = tr("Show QR Code")
    val tooMuchForCodes: String get() = tr("There is too much for QR codes.")
    val codeNotMade: String get() = tr("The code couldn’t be made.")
    val codeTooBig: String get() = tr("The code is too big to draw.")

    val qrTitle: String get() = tr("QR Code")
    val qrShowStill: String get() =
        tr("Show this screen to the person next to you, and keep it still.")
    val qrShowSingle: String get() = tr("Show this screen to the person next to you.")
    val howToScan: String get() = tr("How to scan")
    /**
     * The count of codes in the series goes into %1 in the middle of the sentence, so 4 reads "…,
     * 4 make the whole."
     */
    fun howToScanSeries(count: Int): String = tr("In Watchpost on a phone: Devices › menu › Scan QR Code. Hold the camera on the screen until the bar is full; the codes change by themselves, %1 make the whole.", count)
    val howToScanSingle: String get() = tr("In Watchpost on a phone: Devices › menu › Scan QR Code, or the camera app. On a Mac: a screenshot of the code, then Import from QR Image.")
    val qrPasswordAside: String get() = tr("Tell it aloud or in a message, not with the code.")
    val qrHoldsPasswords: String get() = tr("The code holds the devices’ passwords")
    val qrHoldsPasswordsNote: String get() =
        tr("Whoever photographs this screen and learns the password can read them. The window closes by itself.")
    val timeLeft: String get() = tr("Time left")
    val qrDescription: String get() = tr("QR code of the exported devices")

    val scanMenu: String get() = tr("Scan QR Code…")
    val scanTitle: String get() = tr("Scan QR Code")
    val scanPrompt: String get() =
        tr("Point the camera at the QR code shown by the other device.")
    /**
     * The percent is passed as text, so its rounding and its percent sign are the caller's choice;
     * this only places it after "Reading a series of codes: ".
     */
    fun scanSeries(percent: String): String =
        tr("Reading a series of codes: %1. Hold the camera on the screen.", percent)
    val cameraAccessOff: String get() =
        tr("Camera access is off. Allow it in Settings to scan the code.")
    val cameraFailed: String get() = tr("The camera can’t be opened.")
    val importFromCode: String get() = tr("QR code")
    val importCodePasswordNote: String get() = tr("Type the password the code was made with.")
    val codePasswordShort: String get() = tr("Code password")

    val appLock: String get() = tr("App Lock")
    val appLockTitle: String get() = tr("Lock with the screen lock")
    val appLockNote: String get() =
        tr("Watchpost asks for your fingerprint, face or screen lock when it opens and when you come back to it.")
    val appLockNoScreenLock: String get() =
        tr("Set a password on this device first: without one there is nothing to unlock with.")
    val watchpostIsLocked: String get() = tr("Watchpost Is Locked")
    val turnOnAppLockReason: String get() = tr("Turn on the app lock")
    val unlockReason: String get() = tr("Unlock Watchpost")
    val switchToHD: String get() = tr("Switch to HD")
    val switchToSD: String get() = tr("Switch to SD")
    val allInHD: String get() = tr("All Cameras in HD")
    val allInSD: String get() = tr("All Cameras in SD")
    /**
     * The limit is passed in, not stored here; hdLimit(4) gives "The phone shows 4 cameras in HD
     * at once."
     */
    fun hdLimit(count: Int): String =
        tr("The phone shows %1 cameras in HD at once.", count)
    val showInGrid: String get() = tr("Show in Grid")
    val noSignal: String get() = tr("No signal")
    /**
     * The device name fills %1 and the channel number %2, so ("NVR", 3) gives "NVR · channel 3";
     * channelOn further down produces the same text.
     */
    fun deviceChannel(device: String, channel: Int): String =
        tr("%1 · channel %2", device, channel)
    /**
     * Built with a string template and not through tr, so it reads the same in every language: 5
     * gives "CH5".
     */
    fun channelNumber(channel: Int): String = "CH$channel"
    val connecting: String get() = tr("Connecting…")
    val sound: String get() = tr("Sound")
    val stream: String get() = tr("Stream")
    val fullScreen: String get() = tr("Full Screen")
    val exitFullScreen: String get() = tr("Exit Full Screen")
    val back: String get() = tr("Back")
    val noSound: String get() = tr("This camera doesn’t send sound")
    fun kilobits(value: Int): String = tr("%1 kbit/s", value)
    /**
     * The rate comes in tenths of a megabit; integer division gives the whole part and the
     * remainder the single decimal, joined by decimalSeparator: 125 gives "12.5 Mbit/s" in English
     * and "12,5 Mbit/s" in Russian, and 40 gives "4.0".
     */
    fun megabits(tenths: Int): String =
        tr("%1 Mbit/s", "${tenths / 10}${decimalSeparator}${tenths % 10}")

    /** Russian writes decimals with a comma */

    private val decimalSeparator: String
        get() = if (language == Language.Russian) "," else "."
    val shownInCameras: String get() = tr("Shown in Cameras")
    val showInCameras: String get() = tr("Show in Cameras")
    val noChannelsRead: String get() = tr("No channels read yet")
    val refreshChannels: String get() = tr("Refresh Channels")
    val rename: String get() = tr("Rename…")
    val renameTitle: String get() = tr("Rename Device")
    val name: String get() = tr("Name")
    val save: String get() = tr("Save")
    val liveVideo: String get() = tr("Live Video")
    /**
     * Labels of the three live-video transport choices; only the parenthesised order in the
     * automatic label tells the user which protocol is tried first.
     */
    val transportAuto: String get() = tr("Automatic (RTSP, else DVRIP)")
    val transportRtsp: String get() = tr("RTSP Only")
    val transportDvrip: String get() = tr("DVRIP Only")
    val removeDevice: String get() = tr("Remove Device")
    fun removeTitle(name: String): String = tr("Remove %1?", name)
    val removeText: String get() = tr("The recordings and settings stay on the device.")
    val remove: String get() = tr("Remove")
    val cancel: String get() = tr("Cancel")
    val ok: String get() = tr("OK")

    val cameraControls: String get() = tr("Camera Controls")
    val axisZoom: String get() = tr("Zoom")
    val axisFocus: String get() = tr("Focus")
    val axisPanTilt: String get() = tr("Pan and Tilt")
    val zoomIn: String get() = tr("Zoom In")
    val zoomOut: String get() = tr("Zoom Out")
    val focusFar: String get() = tr("Focus Far")
    val focusNear: String get() = tr("Focus Near")
    val tiltUp: String get() = tr("Tilt Up")
    val tiltDown: String get() = tr("Tilt Down")
    val panLeft: String get() = tr("Pan Left")
    val panRight: String get() = tr("Pan Right")

    val snapshot: String get() = tr("Snapshot")
    val snapshotSaved: String get() = tr("Snapshot saved")
    val noFrameYet: String get() = tr("No frame yet — wait for the video to start")
    val pictureNotSaved: String get() = tr("Couldn’t save the picture")
    val frameNotCaptured: String get() = tr("Couldn’t capture the frame")

    /**
     * Block titles are translated only where a Russian wording exists;
     * any other title is shown as it is.
     */

    fun blockTitle(english: String): String {
        // Any language other than Russian gets the English title straight back, without a lookup
        // in the map below.
        if (language != Language.Russian) {
            return english
        }
        // A title with no Russian entry falls back to the English text, so the map can be filled
        // one title at a time and unlisted titles keep showing as they are.
        return russianBlocks[english] ?: english
    }

    /** Russian wordings of block titles. None is written here, so every title shows as it is. */
    private val russianBlocks: Map<String, String> = emptyMap()

    val settingsMenu: String get() = tr("Settings…")
    val settings: String get() = tr("Settings")
    val settingsUnavailable: String get() =
        tr("Settings aren’t available for this device yet")
    val cantConnect: String get() = tr("Can’t Connect")
    /**
     * Progress while reading settings blocks: done fills %1 and total %2, so (3, 10) gives
     * "Reading 3 of 10".
     */
    fun readingBlocks(done: Int, total: Int): String = tr("Reading %1 of %2", done, total)
    val showUnsupported: String get() = tr("Show unsupported")
    val notSupported: String get() = tr("Not Supported")
    val readOnly: String get() = tr("read-only")
    val restoreFromBackup: String get() = tr("Restore from a backup (with a review of the changes)")
    val noBackups: String get() = tr("No backups yet")
    val reloadFromDevice: String get() = tr("Reload from the device")
    val couldntRead: String get() = tr("Couldn’t Read")
    /**
     * The address is inserted as given; this text tells the user the device answered somewhere
     * other than the stored address, which stays unchanged.
     */
    fun answersAt(address: String): String =
        tr("The device answers at %1 now. The app still has the old address.", address)

    /**
     * These are only hint texts shown next to input fields; the ranges they name, such as port
     * 1…65535, are not checked anywhere in this object.
     */
    val ipHint: String get() = tr("IPv4 address, for example 192.168.1.1")
    val colorHint: String get() = tr("Color as #RRGGBB")
    val timeHint: String get() = tr("Time as HH:MM:SS")
    val wholeNumberHint: String get() = tr("Whole number ≥ 0")
    val portHint: String get() = tr("Port 1…65535")
    val numberHint: String get() = tr("Number")
    val none: String get() = tr("none")
    /**
     * The range arrives as ready text and is placed after "off ", so "1…10" gives "off 1…10".
     */
    fun offRange(range: String): String = tr("off %1", range)
    val valueOn: String get() = tr("on")
    val valueOff: String get() = tr("off")

    val savedRestart: String get() = tr("Saved. The changes take effect after a restart.")
    /**
     * The difference between request and result is passed in as one piece of text and follows the
     * colon unchanged.
     */
    fun savedDiffers(what: String): String =
        tr("The device took the request but did not make it as written: %1", what)

    val savedOnDevice: String get() = tr("Saved on the device")
    fun changesCount(count: Int): String = tr("Changes: %1", count)
    val notYetWritten: String get() = tr("Not yet written to the device")
    val discard: String get() = tr("Discard")
    val applyEllipsis: String get() = tr("Apply…")
    val writeChangesTitle: String get() = tr("Write the Changes to the Device?")
    /**
     * blocks is one pre-joined string of block names and count the number of changed values;
     * ("Network", 2) gives "Network · changes: 2. The current values will be saved to a backup."
     */
    fun writeChangesNote(blocks: String, count: Int): String =
        tr("%1 · changes: %2. The current values will be saved to a backup.", blocks, count)
    val riskyNote: String get() =
        tr("Network settings are changing. If the address or port turns out wrong, the app loses contact with the device — you can only restore the settings from its monitor or with a reset.")
    val write: String get() = tr("Write")
    val restartDevice: String get() = tr("Restart the Device…")
    val restartTitle: String get() = tr("Restart this device?")
    val restartText: String get() = tr("It stops recording and showing video while it restarts.")
    val restart: String get() = tr("Restart")
    val restartSent: String get() = tr("The restart command is sent.")
    val notRestarted: String get() = tr("The device wasn’t restarted")
    val restartUnavailable: String get() = tr("This device can’t be restarted from the app")

    val foundTitle: String get() = tr("Found on Network")
    /**
     * An alias: it returns foundTitle's text, so editing foundTitle changes both places at once.
     */
    val foundDevices: String get() = foundTitle
    val searchNetwork: String get() = tr("Search the Network")
    val searchAgain: String get() = tr("Search Again")
    val searching: String get() = tr("Searching…")
    val nothingFound: String get() =
        tr("Nothing found. Devices in another network (VPN, LTE) are added by address.")
    val foundNotSearched: String get() =
        tr("The network is scanned only when you ask. Devices set up for another network are added by address.")

    /**
     * The fn formatters take Any and tr turns each argument into text with toString, so a number,
     * a string or any other object can be passed; its toString is what the user sees.
     */
    fun fnChecking(count: Any): String = tr("Checking %1 addresses…", count)
    fun fnChecked(count: Any): String = tr("Checked %1 addresses.", count)
    fun fnCheckedHidden(count: Any, others: Any): String =
        tr("Checked %1 addresses. %2 other devices with open ports show no sign of a camera and are not listed.", count, others)
    fun fnAlreadyAdded(count: Any): String = tr("Already added · %1", count)
    fun fnChannelOf(channel: Any, total: Any): String = tr("Channel %1 of %2", channel, total)
    val fnOtherSubnet: String get() = tr("Another subnet — not reachable")
    val fnNotActivated: String get() = tr("Not activated")
    /**
     * Names what a device found only through ONVIF lacks; the missing part goes after "no", so
     * "RTSP" gives "ONVIF only: no RTSP".
     */
    fun fnPartial(missing: Any): String = tr("ONVIF only: no %1", missing)
    val fnUnsupported: String get() = tr("Not supported yet")
    fun fnUnsupportedWhy(why: Any): String = tr("Not supported yet · %1", why)
    val fnIdentifying: String get() = tr("Identifying…")
    val fnNotIdentified: String get() = tr("Not identified")
    fun fnByMAC(address: Any): String = tr("%1 (by MAC)", address)
    val fnUnknown: String get() = tr("Unknown device")
    /**
     * The device label fills %1 and the port list %2 as one string, so ("Camera", "80, 554") gives
     * "Camera · ports 80, 554".
     */
    fun fnPorts(device: Any, ports: Any): String = tr("%1 · ports %2", device, ports)
    fun fnChannelsShort(count: Any): String = tr("%1 ch", count)
    /**
     * Feature words in lower case, meant to be joined into a list such as the one
     * hintUnsupportedHas places after "It has:".
     */
    val featureArchive: String get() = tr("archive")
    val featureEvents: String get() = tr("events")
    val featureSettings: String get() = tr("settings")

    /** Parts of the hints below: what a device at the address has or lacks */

    val hasMjpeg: String get() = tr("video over HTTP (MJPEG)")
    val hasSnapshot: String get() = tr("snapshots over HTTP")
    val hasDahua: String get() = tr("Dahua protocol")
    val hasRtsp: String get() = tr("RTSP stream")
    val hasNothing: String get() = tr("no known camera protocol")
    val lacksOnvifRtsp: String get() = tr("no ONVIF or RTSP")
    val lacksOnvif: String get() = tr("no ONVIF")
    val lacksRtsp: String get() = tr("no RTSP")
    /**
     * Three placeholders in order device, port, other: ("Camera", 8000, 80) gives "Camera answers
     * on port 8000, not on 80".
     */
    fun hintOtherPort(device: Any, port: Any, other: Any): String =
        tr("%1 answers on port %2, not on %3", device, port, other)
    /**
     * The protocol asked for fills %1 and the one that answered fills %2.
     */
    fun hintOtherProtocol(protocol: Any, other: Any): String =
        tr("There is no %1 at this address, but %2 answers — choose that protocol", protocol, other)
    fun hintUnsupportedLooks(device: Any, family: Any): String =
        tr("It looks like %1: %2.", device, family)
    fun hintUnsupportedHas(features: Any): String = tr("It has: %1.", features)
    /**
     * note is dropped between the two fixed sentences as it stands, so it should carry its own
     * closing full stop for the result to read as sentences.
     */
    fun hintNotSupported(protocol: Any, note: Any): String =
        tr("There is no %1 at this address. %2 Not supported yet.", protocol, note)
    val addSeveral: String get() = tr("Add Several…")
    val addSeveralTitle: String get() = tr("Add Several")
    val batchNote: String get() =
        tr("A draft: fill in the rows and add them at once. The devices don’t need to answer — they can be set up beforehand, at home.")
    val batchDefaults: String get() = tr("Defaults")
    val batchDefaultsNote: String get() =
        tr("Grey — taken from the defaults; a value in the row overrides it.")
    val batchRows: String get() = tr("Rows")
    val batchType: String get() = tr("Type")
    val siteLabel: String get() = tr("Site")
    /**
     * The default value is shown in parentheses after the wording, so "554" gives "As in Defaults
     * (554)".
     */
    fun batchAsDefault(value: Any): String = tr("As in Defaults (%1)", value)
    val pasteFromClipboard: String get() = tr("Paste from Clipboard")
    val clipboardEmpty: String get() =
        tr("The clipboard is empty. Copy rows from Numbers, Excel or a CSV file first.")
    val pasteFromSpreadsheet: String get() = tr("Paste from Spreadsheet")
    val firstRowHeaders: String get() = tr("First row is headers")
    /**
     * Row and column counts fill %1 and %2 in that order; (12, 4) gives "From the clipboard: 12
     * rows, 4 columns. …".
     */
    fun pasteSummary(rows: Any, columns: Any): String =
        tr("From the clipboard: %1 rows, %2 columns. Choose what each column holds — empty cells take the defaults.", rows, columns)
    fun pasteRows(count: Any): String = tr("Paste %1 Rows", count)
    val columnSkip: String get() = tr("Skip")
    val addRow: String get() = tr("Add Row")
    val editRow: String get() = tr("Edit Row")
    val removeRow: String get() = tr("Remove Row")
    fun rowNumber(number: Any): String = tr("Row %1", number)
    val batchIncluded: String get() = tr("Add this row")
    val batchNoAddress: String get() = tr("No address")
    val batchBadAddress: String get() = tr("Not an address")
    /**
     * The number is that of the earlier row holding the same address; the later row is the one
     * marked as not added.
     */
    fun batchSameAs(row: Any): String = tr("Same address as row %1 — not added", row)
    fun batchInRegistry(name: Any): String = tr("Already in Devices: “%1”", name)
    fun batchOutside(network: Any): String = tr("Outside the network %1", network)
    fun batchAnswers(answer: Any): String = tr("Answers · %1", answer)
    val batchNoAnswer: String get() = tr("No answer")
    val batchRefused: String get() = tr("The password isn’t accepted")
    fun batchSkipped(row: Any): String = tr("Not checked: the password as in row %1", row)
    /**
     * Only the number of the refusing row appears; the text tells the user that other rows sharing
     * its protocol and password were left unchecked.
     */
    fun batchRefusedBanner(row: Any): String =
        tr("Row %1 refused the password. Rows of the same protocol with the same password were not checked: after a few wrong passwords a device locks the sign-in.", row)
    fun batchAddCount(count: Any): String = tr("Add %1", count)
    fun batchAdded(count: Any): String = tr("Added: %1", count)
    val batchCheckNote: String get() =
        tr("Asks the rows one at a time. A device that doesn’t answer is added all the same.")
    val batchClear: String get() = tr("Clear Rows")
    val batchDefaultPort: String get() = tr("Default")
    val batchPortOf: String get() = tr("Port")
    /**
     * The batch names from here on are aliases of other members. Being getters, they follow the
     * member they name on every read, so the order of declaration does not matter even for done,
     * add, checkNow and host, declared further down.
     */
    val batchAddTitle: String get() = addSeveralTitle
    val batchInput: String get() = tr("Rows as Text")
    val batchFormatHint: String get() = tr("One device per line. Empty fields take the defaults.")
    val batchInputDone: String get() = done
    val batchPaste: String get() = pasteFromClipboard
    val batchPasteImport: String get() = pasteFromSpreadsheet
    val batchPasteImportedTitle: String get() = pasteFromSpreadsheet
    val batchAddRow: String get() = addRow
    val batchAdd: String get() = add
    val batchRemove: String get() = removeRow
    val batchTestNow: String get() = checkNow
    val batchDefType: String get() = batchType
    val batchDefName: String get() = name
    val batchDefHost: String get() = host
    val batchDefaultNote: String get() = batchDefaultsNote
    val batchIncludedByDefault: String get() = tr("Add New Rows")
    val batchIncludedByDefaultHelp: String get() =
        tr("On: a new row is added with the others. Off: it waits until you turn it on.")
    val batchExitMessage: String get() = tr("The rows that weren’t added stay here until you clear them.")
    val batchDiscardTitle: String get() = tr("Discard the Rows?")
    val batchDiscardAll: String get() = tr("Discard All")
    /**
     * More aliases: user returns userName, canCancel returns cancel and pasteTitle returns
     * pasteFromSpreadsheet, so one wording serves several screens.
     */
    val platformDeviceSiteSection: String get() = siteLabel
    val detailNotSet: String get() = tr("Not set")
    val user: String get() = userName
    val canCancel: String get() = cancel
    val pasteTitle: String get() = pasteFromSpreadsheet
    val pasteHint: String get() = tr("Choose what each column holds — empty cells take the defaults.")
    /**
     * Shows how many columns the pasted rows have; 4 gives "Columns: 4".
     */
    fun pasteColumns(count: Int): String = tr("Columns: %1", count)
    val pastePortsHint: String get() = tr("A row without a port takes the default port of its type.")
    val newDevice: String get() = tr("New Device")
    val add: String get() = tr("Add")
    val close: String get() = tr("Close")
    val protocol: String get() = tr("Protocol")
    val manufacturers: String get() = tr("Manufacturers")
    val standards: String get() = tr("Standards")
    val unsupportedProtocol: String get() = tr("This protocol isn’t supported yet")
    /**
     * The protocol name fills %1 and the port %2, so ("RTSP", 554) gives "RTSP, port 554".
     */
    fun protocolHint(protocol: String, port: Int): String =
        tr("%1, port %2", protocol, port)
    /**
     * The main line fills %1 and the other family %2, giving "line · also family".
     */
    fun alsoLine(line: String, family: String): String =
        tr("%1 · also %2", line, family)
    val address: String get() = tr("Address")
    val host: String get() = tr("IP or host")
    val port: String get() = tr("Port")
    val nameExample: String get() = tr("For example, NVR · Yard")
    val camera: String get() = tr("Camera")
    val recorder: String get() = tr("Recorder")
    /**
     * The when covers every DeviceKind value with no else branch, so adding a value to DeviceKind
     * stops this from compiling until a label is given. Camera and Recorder reuse the camera and
     * recorder getters instead of calling tr again.
     */
    fun kindTitle(kind: DeviceKind): String = when (kind) {
        DeviceKind.Camera -> camera
        DeviceKind.Recorder -> recorder
        DeviceKind.Router -> tr("Router")
        DeviceKind.NetworkSwitch -> tr("Switch")
        DeviceKind.Bridge -> tr("Radio bridge")
        DeviceKind.Ups -> tr("UPS")
        DeviceKind.Other -> tr("Other")
    }
    val signIn: String get() = tr("Sign In")
    val userName: String get() = tr("User name")
    val password: String get() = tr("Password")
    val gridStream: String get() = tr("Grid stream")
    val subStream: String get() = tr("Sub stream")
    val mainStream: String get() = tr("Main stream")

    val showInCamerasHint: String get() =
        tr("Off: the device is only kept in Devices, the app doesn’t connect to it until you ask.")
    val testConnection: String get() = tr("Test Connection")
    /**
     * The model fills %1 and the channel count %2; ("NVR-8", 8) gives "Connected · NVR-8 ·
     * channels: 8".
     */
    fun connected(model: String, channels: Int): String =
        tr("Connected · %1 · channels: %2", model, channels)
    val wrongPassword: String get() = tr("Wrong user name or password")
    val passwordMissing: String get() =
        tr("No password is saved. Enter it in the device menu")
    val loginMenu: String get() = tr("Login and password…")
    val loginTitle: String get() = tr("Login and Password")
    val loginNote: String get() =
        tr("What the app signs in to the device with. The device is read again after saving.")
    val accountLocked: String get() = tr("The device has locked this account")
    val noAnswer: String get() = tr("The device doesn’t respond")
    /**
     * The vendor name is placed before the colon, so ("X") gives "X: support is coming later".
     */
    fun unsupportedVendor(vendor: String): String =
        tr("%1: support is coming later", vendor)
    val more: String get() = tr("More")
    /**
     * Storage texts come in pairs of title and note for the encrypted, locked and plain states of
     * the registry, plus the recovery key screens that follow.
     */
    val storage: String get() = tr("Storage")
    val encryption: String get() = tr("Encryption")
    val encryptedTitle: String get() = tr("The registry is encrypted")
    val encryptedNote: String get() =
        tr("The key is kept in the Android Keystore. On the phone the data is stored only encrypted.")
    val lockedTitle: String get() = tr("Storage is locked")
    val lockedNote: String get() =
        tr("The key is not in the Android Keystore. Enter the recovery key to open the registry.")
    val plainTitle: String get() = tr("The registry is not encrypted")
    val plainNote: String get() =
        tr("The Android Keystore didn’t keep the storage key. The file stays plain until Watchpost can use it.")
    val on: String get() = tr("On")
    val off: String get() = tr("Off")
    val locked: String get() = tr("Locked")
    val recoveryKey: String get() = tr("Recovery key")
    val recoveryKeyNote: String get() =
        tr("Needed if the Android Keystore loses the key. Without it the storage can’t be opened.")
    val show: String get() = tr("Show…")
    val showRecoveryKeyReason: String get() = tr("Show the recovery key")
    val recoveryKeyTitle: String get() = tr("Recovery Key")
    val recoveryKeyText: String get() =
        tr("Write it down or keep it in a password manager. If the Android Keystore loses the storage key, this is the only way to open the registry.")
    val recoveryKeyWarning: String get() =
        tr("Anyone who has this key and the storage files can read them.")
    val copy: String get() = tr("Copy")
    val copied: String get() = tr("Copied")
    val done: String get() = tr("Done")
    val storageIsLocked: String get() = tr("Storage Is Locked")
    val storageIsLockedText: String get() =
        tr("The device registry is encrypted, and its key is not in the Android Keystore. Enter the recovery key to open it.")
    val unlock: String get() = tr("Unlock")
    val startOverEllipsis: String get() = tr("Start Over…")
    val startOverTitle: String get() = tr("Start with an empty registry?")
    val startOverText: String get() =
        tr("The locked file stays in the app’s storage, still encrypted: the recovery key opens it later.")
    val startOver: String get() = tr("Start Over")

    val resetTitle: String get() = tr("Reset the configuration")
    val resetNote: String get() =
        tr("Deletes all devices, sites and cloud accounts from Watchpost, with their passwords, configuration snapshots and the event history. Nothing is written to devices and routers.")
    val resetEllipsis: String get() = tr("Reset Configuration…")
    val resetQuestion: String get() = tr("Reset the configuration?")
    /**
     * Three counts fill %1 to %3 in order devices, sites, accounts; resetText(5, 2, 1) gives
     * "Devices: 5 · sites: 2 · cloud accounts: 1 — deleted for good, …".
     */
    fun resetText(devices: Int, sites: Int, accounts: Int): String =
        tr("Devices: %1 · sites: %2 · cloud accounts: %3 — deleted for good, with their passwords, configuration snapshots and the event history. Tunnels set up on routers stay as they are. The recovery key stays the same.", devices, sites, accounts)
    val exportFirst: String get() = tr("Export First…")
    val reset: String get() = tr("Reset")
    val resetReason: String get() = tr("reset the configuration")
    val couldNotMoveAside: String get() = tr("The locked file couldn’t be moved aside.")
    val notARecoveryKey: String get() =
        tr("This is not a recovery key: check it for typos.")
    val keyOfAnotherStorage: String get() = tr("This key is from another storage.")
    val keystoreDidNotSave: String get() = tr("The Android Keystore didn’t save the key.")
    /**
     * Path states shown per route; reachable is also what relayAnswer and pathAnswer return for a
     * working path.
     */
    val reachable: String get() = tr("Reachable")
    val noAnswerPath: String get() = tr("No answer")
    val reachableInUse: String get() = tr("Reachable · in use")
    val inUse: String get() = tr("In use")
    val notChecked: String get() = tr("Not checked")
    val directly: String get() = tr("Directly")
    fun viaHub(hub: String): String = tr("Via hub %1", hub)
    fun viaVPN(network: String): String = tr("Via VPN, network %1", network)

    /**
     * Relay answers that relayAnswer picks between; hubCertificate and hubNoAnswer further down
     * are shared with hubError.
     */
    val relayBadToken: String get() = tr("The hub doesn’t accept the access token")
    val relayTokenExpired: String get() =
        tr("The access token has run out; a new one is being asked for")
    val relayTokenRevoked: String get() =
        tr("The access this token came with was closed; the center is being asked")
    val relayPortNotAllowed: String get() =
        tr("The hub doesn’t open this port of the device")
    val relayOutsideNetworks: String get() =
        tr("The token doesn’t open this network on the hub")
    fun relayRefused(reason: String): String = tr("The hub refused: %1", reason)
    val relayBusy: String get() = tr("The hub has no free connections for this token")
    val relayDeviceUnreachable: String get() =
        tr("The hub works, but the device doesn’t answer it — check the site’s tunnel")
    val hubCertificate: String get() =
        tr("The hub’s certificate doesn’t match the fingerprint")
    val hubNoAnswer: String get() = tr("The hub doesn’t respond")

    /**
     * The status number is printed as it came, so 502 gives "The hub answered with code 502"; both
     * relayAnswer and hubError use it for answers they have no wording for.
     */
    fun hubCode(code: Int): String = tr("The hub answered with code %1", code)
    val hubBadAdmin: String get() = tr("The hub doesn’t accept the admin token")
    val hubNoAPI: String get() = tr("This hub can’t be asked about its sites: update its relay and run “watchpost-relay admin new” on it")
    val hubAgentDown: String get() = tr("The hub’s agent is not running (watchpost-hub-agent)")
    val hubNoSite: String get() = tr("The hub has no such site")
    val hubNoUsers: String get() = tr("This hub’s relay doesn’t give people tokens of their own yet: update it on the hub")

    val hubs: String get() = tr("Hubs")
    val hub: String get() = tr("Hub")
    val connectHub: String get() = tr("Connect Hub…")
    val noHubs: String get() = tr("No Hubs")
    val noHubsText: String get() =
        tr("A hub is the server your sites reach their devices through when you are away from them. Paste the hub code to connect one.")
    val newHub: String get() = tr("New Hub")
    val editHub: String get() = tr("Edit Hub")
    val editHubMenu: String get() = tr("Edit Hub…")
    val hubSubtitle: String get() =
        tr("The server your sites reach their devices through. Several sites can use one hub.")
    val hubCodeLabel: String get() = tr("Hub code")
    val relayPort: String get() = tr("Relay port")
    val certificateFingerprint: String get() = tr("Certificate fingerprint")
    val fingerprintHint: String get() = tr("SHA-256, for a hub with its own certificate")
    val adminToken: String get() = tr("Admin token")
    val removeAdminToken: String get() = tr("Remove the admin token")
    val hubFooter: String get() =
        tr("Run “watchpost-relay admin new” on the hub and paste its hub code here: it fills in the address and the admin token, and Watchpost can then list and clean up the hub’s sites.")
    /**
     * The site names come as one pre-joined string, inserted as they stand.
     */
    fun hubMoves(sites: String): String =
        tr("The sites %1 will reach the hub at the new address.", sites)
    val hubAddressProblem: String get() = tr("Enter the hub’s address and port.")
    /**
     * The count of 64 in this text is what a SHA-256 fingerprint takes when written in
     * hexadecimal, two digits for each of its 32 bytes.
     */
    val hubPinProblem: String get() =
        tr("The fingerprint is 64 hexadecimal digits (SHA-256 of the certificate).")
    val networkProblem: String get() =
        tr("Enter the network as address/prefix, for example 10.77.1.0/24.")
    val chooseHub: String get() = tr("Choose the hub.")
    val enterAccessToken: String get() = tr("Enter the access token of the hub.")
    val optional: String get() = tr("Optional")
    val tokenSaved: String get() = tr("Saved")
    /**
     * The name is placed inside typographic quotes; "Depot" gives "Remove “Depot” from the list?".
     */
    fun removeHubTitle(name: String): String = tr("Remove “%1” from the list?", name)
    val removeHubText: String get() =
        tr("The hub itself stays as it is; the app forgets its address and admin token.")
    val trustedBySystem: String get() = tr("Trusted by the system")
    /**
     * Only a number after "Sites:"; 0 gives "Sites: 0", while noSitesOnHub is the separate full
     * sentence for a hub with no site.
     */
    fun usedBySites(count: Int): String = tr("Sites: %1", count)
    val noSitesOnHub: String get() = tr("No site goes through this hub.")
    val hubNeedsAdmin: String get() =
        tr("Without the admin token the app can’t ask the hub what it holds. Add the token in the hub’s form.")

    val hubSitesTitle: String get() = tr("Sites on the Hub")
    val askingHub: String get() = tr("Asking the hub…")
    val hubHasNoSites: String get() = tr("The hub has no sites.")
    val hubAnswers: String get() = tr("Answers")
    val hubDoesNotAnswer: String get() = tr("Doesn’t answer")
    val otherTunnels: String get() = tr("Other Tunnels")
    val otherTunnelsNote: String get() =
        tr("Tunnels added to the hub’s WireGuard by hand, not by Watchpost. No access token opens their networks.")
    val noAddresses: String get() = tr("No addresses")

    val thisSite: String get() = tr("this site")
    fun siteNamed(name: String): String = tr("site “%1”", name)
    val notInThisApp: String get() = tr("not in this app")
    val routerConnected: String get() = tr("The router is connected")
    val routerNeverConnected: String get() = tr("The router has never connected")
    /**
     * The time arrives as ready text, for example from agoMinutes, and is placed after
     * "connected".
     */
    fun routerLastConnected(time: String): String = tr("The router was last connected %1", time)

    fun removeFromHub(name: String): String = tr("Remove “%1” from the hub?", name)
    /**
     * The site name appears only in the owned variant; removeFromHubOther is the same warning
     * without a name.
     */
    fun removeFromHubOwned(name: String): String = tr("“%1” loses its way through the hub: the access token stops working and the tunnel of its router is closed. The route stays in the site’s connection until you remove it there.", name)
    val removeFromHubOther: String get() =
        tr("Its access token stops working and the tunnel of its router is closed. Whoever uses this site through the hub loses the connection.")
    val removeTunnelText: String get() =
        tr("The tunnel is closed. Watchpost didn’t make it — make sure nothing else uses it.")
    val refresh: String get() = tr("Refresh")

    val siteConnection: String get() = tr("Site Connection")
    /**
     * The site name fills %1 inside quotes at the head of the note.
     */
    fun siteConnectionNote(name: String): String = tr("“%1”: how Watchpost reaches its devices when they are not in the same network — through your hub or over a VPN. Devices keep the addresses they have at the site.", name)
    val paths: String get() = tr("Paths")
    val pathsNote: String get() = tr("Automatically: directly while the devices answer at their own addresses, otherwise by the first route that works.")
    val pathsNoDevice: String get() = tr("Automatically: directly while the devices answer at their own addresses, otherwise by the first route that works. Add a device to the site to check its paths.")
    val connectVia: String get() = tr("Connect")
    val automatically: String get() = tr("Automatically")
    val checkNow: String get() = tr("Check Now")
    val addPath: String get() = tr("Add Path")
    val hubRouteByHand: String get() = tr("Hub Route by Hand…")
    val vpnNetworkMenu: String get() = tr("VPN Network…")
    val vpnNetwork: String get() = tr("VPN Network")
    val addPathNote: String get() = tr("A route by hand is for a hub that is already set up, a VPN network — for a VPN of your own. The router setup of a new site is done on the Mac.")
    val accessToken: String get() = tr("Access token")
    val devicesNetwork: String get() = tr("Devices network")
    val removeRoute: String get() = tr("Remove Route")
    val removeVPNNetwork: String get() = tr("Remove VPN Network")
    val hubSitesMenu: String get() = tr("Hub Sites…")
    /**
     * The current path arrives already worded, for example from viaHub or directly, and follows
     * "Now: ".
     */
    fun now(path: String): String = tr("Now: %1", path)
    /**
     * The device's own address fills %1 and the address it is reached through fills %2.
     */
    fun deviceReachedAs(address: String, reachedAs: String): String =
        tr("A device at %1 is reached as %2.", address, reachedAs)
    fun sameNetworkClash(site: String): String =
        tr("The site “%1” has a route with the same network: devices of the two sites would share addresses.", site)

    val receivedRoute: String get() = tr("This route came in a file from another person. You use it with the token you were given; the router and the hub stay with them.")
    val newSite: String get() = tr("New Site…")
    val siteName: String get() = tr("Site name")
    val renameSite: String get() = tr("Rename Site…")
    val connectionMenu: String get() = tr("Connection…")
    val removeSite: String get() = tr("Remove Site")
    /**
     * The site name is quoted, and removeSiteText lists what is removed with it.
     */
    fun removeSiteTitle(name: String): String = tr("Remove the site “%1”?", name)
    val removeSiteText: String get() =
        tr("Its devices stay in the list without a site. Its routes, access tokens and tunnel keys are removed.")
    val moveToSite: String get() = tr("Move to Site…")
    val create: String get() = tr("Create")
    val renameConfirm: String get() = tr("Rename")
    val agoNow: String get() = tr("just now")

    /**
     * The three ago formatters take their number as text, so any rounding is done before the call;
     * "5" gives "5 min ago".
     */
    fun agoMinutes(minutes: String): String = tr("%1 min ago", minutes)
    fun agoHours(hours: String): String = tr("%1 h ago", hours)
    fun agoDays(days: String): String = tr("%1 d ago", days)
    val noHubChoice: String get() = tr("None")
    /**
     * Each RelayAnswer maps to one line, and the when has no else, so a new answer type must be
     * added here. Forbidden matches two exact reason strings to fixed sentences and wraps any
     * other reason in relayRefused; Unexpected shows its HTTP status through hubCode.
     */
    fun relayAnswer(answer: RelayAnswer): String = when (answer) {
        RelayAnswer.Ok -> reachable
        RelayAnswer.BadToken -> relayBadToken
        RelayAnswer.TokenExpired -> relayTokenExpired
        RelayAnswer.TokenRevoked -> relayTokenRevoked
        is RelayAnswer.Forbidden -> when (answer.reason) {
            "port is not allowed" -> relayPortNotAllowed
            "address is outside the networks of the token" -> relayOutsideNetworks
            else -> relayRefused(answer.reason)
        }
        RelayAnswer.Busy -> relayBusy
        RelayAnswer.DeviceUnreachable -> relayDeviceUnreachable
        RelayAnswer.Certificate -> hubCertificate
        RelayAnswer.HubUnreachable -> hubNoAnswer
        is RelayAnswer.Unexpected -> hubCode(answer.status)
    }

    val events: String get() = tr("Events")
    val eventsAll: String get() = tr("All")
    val eventsNone: String get() = tr("No Events Yet")
    val eventsNoMatch: String get() = tr("No Events Match the Filter")
    val eventsNoDevicesText: String get() =
        tr("Add a recorder or camera in Devices to see its motion, alarms and disk problems here.")
    val eventsEmptyText: String get() =
        tr("Devices report motion, alarms and disk problems. Each event opens the recording at that moment.")
    val eventsOnlyWhileOpen: String get() = tr("Events arrive while Watchpost is open.")
    val eventsSubscribing: String get() = tr("Subscribing…")
    fun eventsNoneFrom(device: String): String = tr("No events from %1", device)
    /**
     * Built without tr. In Russian the noun takes "устройства" only when the last digit is 1 and
     * the last two are not 11: 21 gives "События с 21 устройства", 11 and 3 give "устройств".
     * English uses the singular only for exactly 1.
     */
    fun eventsListening(devices: Int): String =
        if (russian) "События с $devices ${if (devices % 10 == 1 && devices % 100 != 11) "устройства" else "устройств"}" else "Listening to ${if (devices == 1) "1 device" else "$devices devices"}"
    /**
     * Reports how many more items a list has beyond those shown; 20 gives "Show 20 more".
     */
    fun showMore(count: Int): String = tr("Show %1 more", count)
    val eventsDeleteAll: String get() = tr("Delete All Events")
    val eventsDeleteAllAsk: String get() = tr("Delete all events?")
    val eventsRecordingsStay: String get() = tr("The recordings stay on the devices.")
    /**
     * Aliases for the delete-all dialog: eventsDeleteAllTitle and eventsDeleteAllMessage return
     * the question and the note above, and deleteSync returns delete, which is declared below.
     */
    val eventsDeleteAllTitle: String get() = eventsDeleteAllAsk
    val eventsDeleteAllMessage: String get() = eventsRecordingsStay
    val deleteAll: String get() = eventsDeleteAll
    val deleteSync: String get() = delete
    val eventsNow: String get() = tr("now")
    val yesterday: String get() = tr("Yesterday")
    val delete: String get() = tr("Delete")
    /**
     * The device name fills %1 and the alarm input number %2, so ("NVR", 2) gives "NVR · input 2".
     */
    fun eventInput(device: String, input: Int): String =
        tr("%1 · input %2", device, input)
    val eventNoArchive: String get() = tr("No recording for this event")
    /**
     * Every DeviceAlarm.Kind value has its own title, and the when has no else. For Other the
     * device's own event name is shown; only an empty name falls back to "Other event", so a name
     * of spaces is shown as it is.
     */
    fun eventTitle(kind: DeviceAlarm.Kind, event: String): String = when (kind) {
        DeviceAlarm.Kind.Motion -> tr("Motion")
        DeviceAlarm.Kind.Blind -> tr("Camera blocked")
        DeviceAlarm.Kind.Loss -> tr("Video loss")
        DeviceAlarm.Kind.LocalAlarm -> tr("Alarm input")
        DeviceAlarm.Kind.Human -> tr("Person detected")
        DeviceAlarm.Kind.Analyze -> tr("Video analytics")
        DeviceAlarm.Kind.StorageMissing -> tr("No disk")
        DeviceAlarm.Kind.StorageFailure -> tr("Disk error")
        DeviceAlarm.Kind.StorageLowSpace -> tr("Disk almost full")
        DeviceAlarm.Kind.NetAbort -> tr("Network down")
        DeviceAlarm.Kind.IpConflict -> tr("IP address conflict")
        DeviceAlarm.Kind.Other -> event.ifEmpty { tr("Other event") }
    }

    val archive: String get() = tr("Archive")
    val noRecorders: String get() = tr("No Recorders")
    val noRecordersText: String get() =
        tr("Recordings are kept by recorders. Add a recorder in Devices to see them here.")
    val searchingRecordings: String get() = tr("Searching recordings…")
    val recordingsNotLoaded: String get() = tr("Couldn’t load recordings")
    val channelTitle: String get() = tr("Channel")
    /**
     * The same wording and argument order as deviceChannel, built separately for the archive
     * screens.
     */
    fun channelOn(device: String, channel: Int): String =
        tr("%1 · channel %2", device, channel)
    val today: String get() = tr("Today")
    val kindRegular: String get() = tr("Continuous")
    val kindMotion: String get() = tr("Motion")
    val kindAlarm: String get() = tr("Alarm")
    val kindManual: String get() = tr("Manual")
    /**
     * Labels of the four timeline zoom levels, from a whole day down to ten minutes.
     */
    val zoomDay: String get() = tr("24 h")
    val zoomHours4: String get() = tr("4 h")
    val zoomHour: String get() = tr("1 h")
    val zoomMinutes10: String get() = tr("10 min")
    val betweenClips: String get() = tr("Between clips")
    fun clipSpan(from: String, to: String): String =
        tr("Clip %1–%2", from, to)
    val previousClip: String get() = tr("Previous clip")
    val back10: String get() = tr("Back 10 seconds")
    val forward10: String get() = tr("Forward 10 seconds")
    val nextClip: String get() = tr("Next clip")
    val nextFrame: String get() = tr("Next frame")
    val pause: String get() = tr("Pause")
    val play: String get() = tr("Play")
    val playbackSpeed: String get() = tr("Playback speed")
    val soundOnOff: String get() = tr("Sound on / off")
    /**
     * The number in this text is fixed wording; the speed at which sound is actually turned off is
     * decided elsewhere.
     */
    val soundOffFast: String get() = tr("Sound is off above 2×")
    val timeline: String get() = tr("Timeline")
    fun clipsPane(count: Int): String = tr("Clips · %1", count)
    val skipGaps: String get() = tr("Skip gaps between clips")
    val recordTypes: String get() = tr("Record Types")
    val oldestRecording: String get() = tr("Oldest recording")
    val newestRecording: String get() = tr("Newest recording")
    val readingDisks: String get() = tr("Reading disks…")
    val noDisk: String get() = tr("no disk")
    /**
     * The number is the disk's as given: 1 gives "Disk 1".
     */
    fun diskNumber(n: Int): String = tr("Disk %1", n)
    val diskNormal: String get() = tr("Normal")
    /**
     * The device's own error code goes inside the parentheses, unchanged.
     */
    fun diskError(code: Int): String = tr("Error (code %1)", code)
    val diskSize: String get() = tr("Size")
    val diskFree: String get() = tr("Free")
    val diskType: String get() = tr("Type")
    /**
     * Labels of disk roles; roleEvents and roleSnapshots repeat the wording of events and
     * snapshots with their own names.
     */
    val roleReadWrite: String get() = tr("Read / write")
    val roleReadOnly: String get() = tr("Read only")
    val roleEvents: String get() = tr("Events")
    val roleRedundant: String get() = tr("Redundant")
    val roleSnapshots: String get() = tr("Snapshots")
    val overwriteOldest: String get() = tr("When the disk is full, the oldest recordings are overwritten.")
    val recordingStops: String get() = tr("When the disk is full, recording stops.")
    val day: String get() = tr("Day")
    val seconds: String get() = tr("s")
    /**
     * The day arrives as ready text, for example from dayShort, so the month form and order are
     * already chosen.
     */
    fun noRecordingsOn(day: String): String = tr("No recordings on %1", day)
    val daysHaveDots: String get() = tr("Days with recordings have a dot in the calendar.")
    val nothingOfKinds: String get() =
        tr("Nothing of the selected types. Show all types to see other recordings.")
    val showAllTypes: String get() = tr("Show All Types")
    fun goTo(day: String): String = tr("Go to %1", day)
    val previousMonth: String get() = tr("Previous month")
    val nextMonth: String get() = tr("Next month")

    /**
     * Strings of the interval selection and recording export sheet; the three format choices each
     * pair a title with a note.
     */
    val selectInterval: String get() = tr("Touch and hold the track, then drag to select an interval")
    val clearSelection: String get() = tr("Clear the selection")
    val clipsOfTheDay: String get() = tr("Clips of the Day")
    val savingClip: String get() = tr("Saving the clip…")
    val saved: String get() = tr("Saved")
    val saveClipMP4: String get() = tr("Save this clip as MP4")
    val exportRecording: String get() = tr("Export Recording")
    val from: String get() = tr("From")
    val to: String get() = tr("To")
    val format: String get() = tr("Format")
    val noRecordingsInInterval: String get() = tr("No recordings in this interval.")
    val mp4OneFile: String get() = tr("MP4, one file")
    val mp4OneFileNote: String get() =
        tr("Gaps between clips cut out. Picture as is, no re-encoding.")
    val mp4Clips: String get() = tr("MP4, a file for each clip")
    val mp4ClipsNote: String get() = tr("Picture as is, no re-encoding.")
    val originalFiles: String get() = tr("Recorder’s original files (.h264)")
    val originalFilesNote: String get() = tr("For Xiongmai CMS and for evidence: byte for byte.")
    val downloads: String get() = tr("Downloads")
    val clear: String get() = tr("Clear")
    val cancelled: String get() = tr("Cancelled")
    val share: String get() = tr("Share")
    val noDownloads: String get() = tr("No downloads yet")
    /**
     * All four values are ready text, for example results of bytes and duration; the caller adds
     * nothing, since this already appends "/s" after speed.
     */
    fun progressOf(done: String, total: String, speed: String, left: String): String =
        tr("%1 of %2 · %3/s · about %4 left", done, total, speed, left)
    fun progressOfTotal(done: String, total: String): String =
        tr("%1 of %2", done, total)
    /**
     * Two destinations: saved MP4 clips are reported in Movies and saved original files in
     * Download, each in a Watchpost folder.
     */
    val savedInMovies: String get() = tr("Saved in Movies › Watchpost")
    val savedInDownloads: String get() = tr("Saved in Download › Watchpost")
    val exportNoVideo: String get() = tr("There is no video in this recording")
    val exportNoOriginals: String get() = tr("This device keeps no original files to copy")
    /**
     * The writer's reason text goes in the parentheses unchanged.
     */
    fun exportWriteFailed(reason: String): String = tr("The file couldn’t be written (%1)", reason)
    val pickTime: String get() = tr("Pick a time")

    /**
     * The three export-specific errors are matched first; any other Throwable, including protocol
     * and connection errors raised during an export, goes on to failure.
     */
    fun exportFailure(error: Throwable): String = when (error) {
        is MP4Writer.WriterError.NoVideo -> exportNoVideo
        is MP4Writer.WriterError.Failed -> exportWriteFailed(error.reason)
        is ArchiveExport.ExportError.NoOriginalFiles -> exportNoOriginals
        else -> failure(error)
    }

    /**
     * Reads the Compose state, so each function below that tests it is redrawn when the language
     * changes.
     */
    private val russian: Boolean get() = language == Language.Russian

    /** 0 is Monday */

    private fun weekday(date: Triple<Int, Int, Int>): Int {
        // date holds year, month and day in that order. The day is added to the value for the
        // month's first day and wrapped into 0…6 with mod, which stays non-negative for a negative
        // sum; first 2 and day 10 give (2 + 9) mod 7 = 4, index 4 of the weekday lists.
        val first = ArchiveDay.firstWeekday(date.first, date.second)
        return (first + date.third - 1).mod(7)
    }

    /**
     * All month lists are indexed with month − 1, so a month outside 1…12 throws
     * IndexOutOfBoundsException rather than giving a default.
     */
    private val monthsEn = listOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")

    private val monthsEnShort = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /**
     * Nominative forms, used by monthTitle for a month standing alone above a calendar.
     */
    private val monthsRu = listOf("январь", "февраль", "март", "апрель", "май", "июнь", "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь")

    /** Genitive, because after the number: “13 февраля” */

    private val monthsRuOf = listOf("января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря")

    /**
     * Abbreviated genitive forms placed after a day number by dateTime and dayAbbreviated; May
     * keeps its whole word.
     */
    private val monthsRuShort = listOf("янв.", "февр.", "мар.", "апр.", "мая", "июн.", "июл.", "авг.", "сент.", "окт.", "нояб.", "дек.")

    /**
     * Both weekday lists start with Monday, matching the 0…6 index that weekday returns.
     */
    private val weekdaysEn = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    private val weekdaysRu = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

    /**
     * Russian heads are capitalised anew on each call, so "пн" becomes "Пн"; English names are
     * returned as they are written.
     */
    fun weekdayHeads(): List<String> {
        return if (russian) {
            weekdaysRu.map { it.replaceFirstChar { c -> c.uppercase() } }
        } else {
            weekdaysEn
        }
    }

    /**
     * Russian months are capitalised here because the list holds them in lower case; month 3 gives
     * "Март <year>" in Russian and "March <year>" in English.
     */
    fun monthTitle(year: Int, month: Int): String {
        val name = if (russian) {
            monthsRu[month - 1].replaceFirstChar { c -> c.uppercase() }
        } else {
            monthsEn[month - 1]
        }
        return "$name $year"
    }

    /**
     * Russian uses genitive months after the day number and keeps the weekday in lower case;
     * weekday index 4 with day 5 of month 3 gives "Fri, 5 March <year>" or "пт, 5 марта <year>".
     */
    fun dayTitle(date: Triple<Int, Int, Int>): String {
        val days = if (russian) weekdaysRu else weekdaysEn
        val months = if (russian) monthsRuOf else monthsEn
        val name = days[weekday(date)]
        val month = months[date.second - 1]
        return "$name, ${date.third} $month ${date.first}"
    }

    /**
     * Day and full month name with no weekday or year; day 5 of month 3 gives "5 March" or "5
     * марта".
     */
    fun dayShort(date: Triple<Int, Int, Int>): String {
        val months = if (russian) monthsRuOf else monthsEn
        return "${date.third} ${months[date.second - 1]}"
    }

    /**
     * The short month form comes between day and year, and clock is appended after a comma exactly
     * as passed; day 5 of month 3 with "14:30" gives "5 Mar <year>, 14:30".
     */
    fun dateTime(date: Triple<Int, Int, Int>, clock: String): String {
        val months = if (russian) monthsRuShort else monthsEnShort
        val month = months[date.second - 1]
        return "${date.third} $month ${date.first}, $clock"
    }

    /**
     * Like dateTime without year or clock; day 5 of month 3 gives "5 Mar" or "5 мар.".
     */
    fun dayAbbreviated(date: Triple<Int, Int, Int>): String {
        val months = if (russian) monthsRuShort else monthsEnShort
        return "${date.third} ${months[date.second - 1]}"
    }

    /**
     * The seconds are split into hours, the remaining minutes and seconds, and zero parts are left
     * out: 3725 gives "1 h 2 min 5 s" and 3600 gives "1 h".
     */
    fun duration(totalSeconds: Int): String {
        val hours = totalSeconds / 3600
        val minutes = totalSeconds / 60 % 60
        val seconds = totalSeconds % 60
        val (h, min, s) = if (russian) Triple("ч", "мин", "с") else Triple("h", "min", "s")
        val parts = mutableListOf<String>()
        if (hours > 0) {
            parts.add("$hours $h")
        }
        if (minutes > 0) {
            parts.add("$minutes $min")
        }
        // When the hours and minutes were both zero, seconds are kept even if zero, so 0 gives "0
        // s" and the result is never an empty string.
        if (seconds > 0 || parts.isEmpty()) {
            parts.add("$seconds $s")
        }
        return parts.joinToString(" ")
    }

    /** Binary units; below 100 of a unit one decimal is kept, cut rather than rounded */

    fun bytes(count: Long): String {
        // The loop divides by 1024 while a larger unit is left, so sizes beyond the last unit stay
        // in TB, where 2048 TB is printed as "2048 TB".
        val units = if (russian) listOf("Б", "КБ", "МБ", "ГБ", "ТБ") else listOf("B", "KB", "MB", "GB", "TB")
        var size = count.toDouble()
        var unit = 0
        while (size >= 1024 && unit < units.lastIndex) {
            size /= 1024
            unit++
        }
        // Plain bytes and values of 100 or more are shown as a whole number, truncated: 150000
        // bytes is about 146.5 KB and prints "146 KB".
        if (unit == 0 || size >= 100) {
            return "${size.toLong()} ${units[unit]}"
        }
        // Multiplying by ten and cutting to Long drops everything past one decimal: 1536 bytes
        // gives 1.5 KB, and 1100 bytes gives 1.07 KB, printed "1.0 KB" because the decimal is kept
        // even when it is zero.
        val tenths = (size * 10).toLong() / 10.0
        val repr = tenths.toString().replace('.', if (russian) ',' else '.')
        return "$repr ${units[unit]}"
    }

    /**
     * Count and total length joined by a middle dot; (3, 125) gives "3 clips · 2 min 5 s".
     */
    fun clipsTotal(n: Int, seconds: Int): String = "${clipsCount(n)} · ${duration(seconds)}"

    /**
     * Russian picks one of three noun forms from the last one and two digits: 1, 21 and 101 take
     * "ролик"; 2–4 and 22–24 take "ролика"; 0, 5–20 and 25 take "роликов". English uses "clip"
     * only for 1, so 0 gives "0 clips".
     */
    fun clipsCount(n: Int): String {
        val noun = if (russian) {
            when {
                n % 10 == 1 && n % 100 != 11 -> "ролик"
                n % 10 in 2..4 && n % 100 !in 12..14 -> "ролика"
                else -> "роликов"
            }
        } else if (n == 1) "clip" else "clips"
        return "$n $noun"
    }

    /**
     * The size part is added only for a size above zero, so an unknown size of 0 leaves it out;
     * (3, 125, 1536) gives "3 clips in the interval · video 2 min 5 s · ≈ 1.5 KB".
     */
    fun intervalSummary(clips: Int, seconds: Int, size: Long): String {
        val parts = mutableListOf<String>()
        if (russian) {
            parts.add("${clipsCount(clips)} в интервале")
            parts.add("видео ${duration(seconds)}")
        } else {
            parts.add("${clipsCount(clips)} in the interval")
            parts.add("video ${duration(seconds)}")
        }
        if (size > 0) {
            parts.add("≈ ${bytes(size)}")
        }
        return parts.joinToString(" · ")
    }

    /**
     * A relayed answer is passed on to relayAnswer, so a relay answer of Ok shows the same
     * "Reachable" as a direct Reachable.
     */
    fun pathAnswer(answer: PathAnswer): String = when (answer) {
        PathAnswer.Reachable -> reachable
        PathAnswer.NoAnswer -> noAnswerPath
        is PathAnswer.Relay -> relayAnswer(answer.answer)
    }

    /**
     * Each hub API error maps to its own text, and anything else is passed to failure; Refused
     * shows the hub's reason through relayRefused and Unexpected shows the status through hubCode.
     */
    fun hubError(error: Throwable): String = when (error) {
        is HubAPIError.Unreachable -> hubNoAnswer
        is HubAPIError.Certificate -> hubCertificate
        is HubAPIError.BadToken -> hubBadAdmin
        is HubAPIError.NoAPI -> hubNoAPI
        is HubAPIError.AgentDown -> hubAgentDown
        is HubAPIError.NoSite -> hubNoSite
        is HubAPIError.NoUsers -> hubNoUsers
        is HubAPIError.Refused -> relayRefused(error.reason)
        is HubAPIError.Unexpected -> hubCode(error.status)
        else -> failure(error)
    }

    /**
     * A when with no subject takes the first true branch, so the specific cases stand before the
     * broad one at the end that catches any remaining protocol error; moved higher, that branch
     * would hide every case below it.
     */
    fun failure(error: Throwable): String = when {
        error is RTSPError.Unauthorized || error is ISAPIError.Unauthorized || error is ONVIFError.Unauthorized ->
            wrongPassword
        // Login failures carry a numeric code: 203 and 206 give the wrong-password text and 205
        // the locked-account text, while any other code is shown in parentheses.
        error is DVRIPError.LoginFailed -> when (error.code) {
            203, 206 -> wrongPassword
            205 -> accountLocked
            else -> tr("The device refused the sign-in (%1)", error.code)
        }
        error is RTSPError.Encrypted ->
            tr("The recorder encrypts video (Hik-Connect stream encryption) and didn’t give the key")
        // A timeout of HTTP, DVRIP or RTSP gives the same text that the device doesn't respond.
        error is HTTPError.Timeout || error is DVRIPError.Timeout || error is RTSPError.Timeout ->
            noAnswer
        // The seconds value of the error is shown as it came, so 10 gives "No video from the
        // device for 10 s".
        error is LiveError.NoMedia ->
            tr("No video from the device for %1 s", error.seconds)
        // Reuses the heading of the local network access screen as the one-line reason.
        error is TCPError.LocalNetworkDenied ->
            noLocalNetwork
        error is TCPError.Closed || error is DVRIPError.Closed ->
            tr("Connection closed")
        error is TCPError.Refused ->
            tr("The port is closed on the device")
        error is TCPError.Failed || error is DVRIPError.ConnectionFailed ->
            tr("Can’t reach the device")

        // The four error-answer branches share one wording; the HTTP-based errors show their
        // status and DVRIP shows its own code in the same place.
        error is RTSPError.Http -> tr("The device answered with an error (%1)", error.status)
        error is ISAPIError.Http -> tr("The device answered with an error (%1)", error.status)
        error is ONVIFError.Http -> tr("The device answered with an error (%1)", error.status)
        error is DVRIPError.Failure -> tr("The device answered with an error (%1)", error.code)
        error is ISAPIError.NotSupported -> tr("The device doesn’t support this")
        // Three exact values of why get their own sentences; any other value is shown raw in
        // parentheses after "The device refused the request".
        error is ISAPIError.Rejected -> when (error.why) {
            "noPermission" -> tr("This user has no permission for it on the device")
            "lowPrivilege" -> tr("Only an administrator of the device can do this")
            "loginPasswordError" -> tr("The device didn’t accept the password of the account")
            else -> tr("The device refused the request (%1)", error.why)
        }
        error is DeviceStore.RestartUnavailable ->
            restartUnavailable

        // Both players' snapshot errors use the same pair of texts, and the noFrame flag chooses
        // which one.
        error is LivePlayer.SnapshotError -> if (error.noFrame) noFrameYet else frameNotCaptured
        error is ArchivePlayer.SnapshotError -> if (error.noFrame) noFrameYet else frameNotCaptured

        // The fault's reason is shown in parentheses, with the same wording ISAPI uses for a
        // rejection it has no sentence for.
        error is ONVIFError.Fault -> tr("The device refused the request (%1)", error.why)
        error is ONVIFError.NoProfiles -> tr("The device has no video profiles")
        error is RTSPError.Unsupported -> tr("The app can’t play this stream (%1)", error.what)

        // Any protocol or HTTP error not matched above gives a generic wrong-answer text; every
        // other Throwable, whatever its type, falls through to "Connection failed".
        error is RTSPError || error is ISAPIError || error is ONVIFError
            || error is DVRIPError || error is HTTPError ->
            tr("Unexpected answer from the device")
        else -> tr("Connection failed")
    }
}

/**
 * The text in the chosen language, with %1, %2 … filled from [args]. The text is written in English
 * where it is used; no other table stands, so every language shows that text.
 */
fun tr(text: String, vararg args: Any?): String =
    args.indices.reversed().fold(text) { out, i -> out.replace("%${i + 1}", args[i].toString()) }

/** The text of a labelled string: [key] names it, [text] is what it says. */
fun labelled(key: String, text: String): String = tr(text)
