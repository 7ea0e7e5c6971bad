/*
 * Supplies the texts of the information, date and time, maintenance and user sections as extension
 * properties and functions on S. Most getters hand a fixed English text to tr on every read, so
 * nothing is stored here and each read calls tr again. Functions with parameters pass their values
 * to tr after a text holding %1 and %2 markers, in the order of those markers. Several members
 * only return another member, so both names always give the same text. maintDays builds its result
 * without tr, branching on language instead.
 */
package com.melvinor.watchpost.ui

val S.sectionInfo: String get() = tr("Information")
val S.sectionTime: String get() = tr("Date & Time")
val S.sectionAdvanced: String get() = tr("Advanced Editor")
val S.sectionAdvancedNote: String get() = tr("All the blocks the device keeps, as they are")

val S.sectionsService: String get() = tr("Service")

val S.sectionsDevice: String get() = tr("Device")

val S.infoModel: String get() = tr("Model")
val S.infoSerial: String get() = tr("Serial number")
val S.infoFirmware: String get() = tr("Firmware")
val S.infoBuild: String get() = tr("Build")
val S.infoUptime: String get() = tr("Uptime")
val S.infoChannelsHeader: String get() = tr("Channels and Inputs")
val S.infoVideoChannels: String get() = tr("Video channels (analog / IP)")
val S.infoAlarms: String get() = tr("Alarm inputs / outputs")
val S.infoAudio: String get() = tr("Audio: input / talk")
val S.infoStateHeader: String get() = tr("Current State")
val S.infoNoActive: String get() = tr("No active channels")
fun S.infoBitrate(kbit: Int, recording: Boolean): String =
    tr("%1 kbit/s", kbit) + if (recording) " · " + tr("recording") else ""
val S.infoDisksHeader: String get() = tr("Disks")
val S.infoNoDisks: String get() = tr("No disks installed")
/**
 * Sizes arrive as ready strings, so units and rounding are settled by the caller. The total comes
 * first and the free space second.
 */
fun S.infoDiskSize(total: String, free: String): String = tr("%1, %2 free", total, free)
val S.infoRecordings: String get() = tr("Recordings")
fun S.infoRange(from: String, to: String): String = tr("from %1 to %2", from, to)
/**
 * Takes days and hours already split. For 3 days and 5 hours, 3 goes to the first marker and 5 to
 * the second.
 */
fun S.infoUptimeValue(days: Int, hours: Int): String = tr("%1 d %2 h", days, hours)

val S.infoTypeCamera: String get() = tr("IP camera (IPC)")
val S.infoTypeHybrid: String get() = tr("Hybrid video recorder (HVR)")
val S.infoTypeNetwork: String get() = tr("Network video recorder (NVR)")
val S.infoTypeDigital: String get() = tr("Digital video recorder (DVR)")

val S.timeClockHeader: String get() = tr("Clock")
val S.timeDevice: String get() = tr("Device time")
val S.timePhone: String get() = tr("This phone’s time")
val S.timeDifference: String get() = tr("Difference")
val S.timeInSync: String get() = tr("in sync")
/**
 * The offset arrives as formatted text with no sign. Whether the device is behind or ahead depends
 * only on which of the two functions is called.
 */
fun S.timeBehind(by: String): String = tr("behind by %1", by)
fun S.timeAhead(by: String): String = tr("ahead by %1", by)
val S.timeZone: String get() = tr("Time zone")
val S.timeSync: String get() = tr("Sync with This Phone")
val S.timeSet: String get() = tr("Time set")
val S.timeClockNoteCamera: String
    get() = tr(
        "Both times use the device’s format and time zone. " +
            "Sync writes the time right away, without Apply."
    )

/**
 * Repeats the camera note word for word and adds one sentence about cameras. An edit to the shared
 * part has to be made in both texts.
 */
val S.timeClockNoteRecorder: String
    get() = tr(
        "Both times use the device’s format and time zone. " +
            "Sync writes the time right away, without Apply. The recorder passes the time on to its cameras."
    )
val S.timeFormatHeader: String get() = tr("Date and Time Format")
val S.timeDate: String get() = tr("Date")
val S.timeSeparator: String get() = tr("Separator")
val S.time24: String get() = tr("24-hour")
val S.time12: String get() = tr("12-hour")
val S.timeOrderYMD: String get() = tr("year, month, day")
val S.timeOrderMDY: String get() = tr("month, day, year")
val S.timeOrderDMY: String get() = tr("day, month, year")
val S.timeDST: String get() = tr("Daylight saving time")
val S.timeDSTStarts: String get() = tr("Starts")
val S.timeDSTEnds: String get() = tr("Ends")
val S.timeDSTByWeekday: String get() = tr("by weekday — change it in the advanced editor")
/**
 * Shows the expected form by example, with a four-digit year, zero-padded month and day, and
 * 24-hour time.
 */
val S.timeDSTHint: String get() = tr("Date and time as 2026-03-29 03:00")
val S.timeFormatNoteCamera: String
    get() = tr("This is how the date looks in the camera OSD — over the video and in recordings.")

val S.timeFormatNoteRecorder: String
    get() = tr("This is how the date looks in the recorder menu on a connected monitor.")
val S.timeNTPHeader: String get() = tr("NTP")
val S.timeNTPSync: String get() = tr("Sync over NTP")
val S.timeNTPPeriod: String get() = tr("Update every, min")
val S.timeNTPHint: String get() = tr("NTP server name or IP address")
val S.timeNTPPresets: String get() = tr("Choose a well-known server")
/**
 * The two string parts are joined into one text before tr receives it, so tr sees a single text.
 * The entered server goes in unchanged as the only argument, for the single marker.
 */
fun S.timeNTPWrong(server: String): String {
    return tr(
        "“%1” isn’t a server address: sync doesn’t work and the clock drifts. Enter pool.ntp.org " +
            "(needs internet access) or an NTP server on your network.",
        server
    )
}
val S.infoType: String get() = tr("Type")
val S.timeTime: String get() = tr("Time")
val S.timeNTPServer: String get() = tr("Server")
val S.timeNTPPort: String get() = tr("Port")

/**
 * Same text as userChannel, but each member makes its own call, so editing one leaves the other as
 * it is.
 */
fun S.infoChannel(n: Int): String = tr("Channel %1", n)

val S.sectionMaintenance: String get() = tr("Maintenance")
val S.maintNever: String get() = tr("Never")
val S.maintEveryDay: String get() = tr("Every day")
val S.maintMonday: String get() = tr("Every Monday")
val S.maintTuesday: String get() = tr("Every Tuesday")
val S.maintWednesday: String get() = tr("Every Wednesday")
val S.maintThursday: String get() = tr("Every Thursday")
val S.maintFriday: String get() = tr("Every Friday")
val S.maintSaturday: String get() = tr("Every Saturday")
val S.maintSunday: String get() = tr("Every Sunday")
val S.maintAutoRestart: String get() = tr("Automatic Restart")
val S.maintRestart: String get() = tr("Restart")
val S.maintTime: String get() = tr("Time")
val S.maintRestartNote: String
    get() = tr("A scheduled restart keeps old firmware stable. The time follows the device clock.")
val S.maintDeleteHeader: String get() = tr("Delete Old Recordings")
val S.maintDeleteOlder: String get() = tr("Delete recordings older than")
val S.maintDeleteNote: String
    get() = tr("With “Never”, the disk is overwritten in a loop if the general settings say so.")
val S.maintUnsupported: String get() = tr("The device doesn’t support automatic maintenance.")

val S.maintRestartHeader: String get() = tr("Restart")
val S.maintRestartWarning: String
    get() = tr("The device is unreachable for about a minute. It stops recording and showing video while it restarts.")
/** A count of days: Russian picks one of its three plural forms, English uses day / days. */
fun S.maintDays(n: Int): String {
    // Only Russian gets its own rule; every other language falls through to the English form at
    // the end.
    if (language == Language.Russian) {
        val unit = when {
            // Numbers ending in 1, except those ending in 11: 1, 21 and 101 take this form. 11 and
            // 111 do not, because n % 100 is 11.
            n % 10 == 1 && n % 100 != 11 -> "день"
            // Endings 2 to 4 outside 12 to 14: 22 takes this form, while 12 and 112 fall to the
            // else branch. Kotlin's % keeps the sign of n, so any negative n fails both tests and
            // gets the third form.
            n % 10 in 2..4 && n % 100 !in 12..14 -> "дня"
            else -> "дней"
        }
        // The number is written plainly with no grouping, whatever its size.
        return "$n $unit"
    }
    // Only exactly 1 is singular; 0, 2 and negative counts all take the plural, for example "0
    // days".
    return if (n == 1) "1 day" else "$n days"
}

val S.sectionUsers: String get() = tr("Users")
val S.usersNoPermission: String get() = tr("No Permission")
val S.usersNoPermissionText: String
    get() = tr("This account may not manage users. Connect as an administrator to see them.")
val S.usersLoadFailed: String get() = tr("Couldn’t Load the Users")
val S.usersNote: String
    get() = tr("Rights and passwords are kept by the device. The application can’t see a password, only change it.")
val S.usersGroups: String get() = tr("Groups")
val S.usersGroupsNote: String
    get() = tr("A group is the set of rights a new user starts with.")
val S.userAdd: String get() = tr("Add User…")
val S.userBuiltIn: String get() = tr("Built-in")
val S.userThisApp: String get() = tr("This app")
val S.userEdit: String get() = tr("Edit…")
val S.userChangePassword: String get() = tr("Change Password…")
val S.userDelete: String get() = tr("Delete…")
val S.userProtected: String
    get() = tr("The built-in administrator and the account of this application can’t be removed.")

fun S.userDeleteTitle(name: String): String = tr("Delete “%1”?", name)
val S.userDeleteText: String
    get() = tr("The account can no longer sign in to the device. Its recordings stay.")
/**
 * This member, userDeleteConfirm and the three members after usersLoad and userSelect only forward
 * to other members. Editing the target text therefore changes every name that points to it.
 */
val S.userDeleteNotice: String get() = userDeleteText
fun S.userDeleteConfirm(name: String): String = userDeleteTitle(name)
val S.usersLoad: String get() = tr("Load the Users")
val S.userSelect: String get() = tr("Select")
val S.editUser: String get() = userEdit
val S.changePassword: String get() = userChangePassword
val S.deleteUserAction: String get() = userDelete
/** The delete entry of the account this application signs in with, shown disabled. */
val S.deleteUserSelf: String get() = tr("Delete… (this app signs in with it)")
val S.userAdminRole: String get() = tr("Administrator")
val S.userNormalRole: String get() = tr("User")
val S.userHasPassword: String get() = tr("with a password")
val S.userNoPassword: String get() = tr("no password")
val S.userPermissionsAdd: String get() = tr("Allow All")
val S.userPermissionsRemove: String get() = tr("Allow None")
val S.cancelAction: String get() = cancel
fun S.userRights(count: Int): String = tr("%1 rights", count)
fun S.userChannel(number: Int): String = tr("Channel %1", number)
/**
 * One message covers both rejection reasons, a taken name and a name containing a space.
 */
val S.userNameTaken: String get() = tr("This name is taken or has a space in it.")
val S.passwordsDiffer: String get() = tr("The passwords differ.")
/**
 * The old group comes first and the new one second, matching the direction of the arrow.
 */
fun S.userGroupChanged(from: String, to: String): String = tr("Group: %1 → %2", from, to)
val S.userNoteChanged: String get() = tr("Note changed")
/**
 * The allowed and denied versions are separate members rather than one text with a marker, so a
 * caller picks one by the flag's value.
 */
val S.userSharingAllowed: String get() = tr("Several sign-ins at once: allowed")
val S.userSharingDenied: String get() = tr("Several sign-ins at once: not allowed")
fun S.userAllowed(what: String): String = tr("Allowed: %1", what)
fun S.userDenied(what: String): String = tr("Not allowed: %1", what)
val S.userName: String get() = tr("User name")
val S.userGroup: String get() = tr("Group")
val S.userNote: String get() = tr("Note")
val S.userSeveralSignIns: String get() = tr("Allow several sign-ins at once")
val S.userRepeatPassword: String get() = tr("Repeat password")
val S.userChanges: String get() = tr("Changes")
val S.userNew: String get() = tr("New User")
fun S.userTitle(name: String): String = tr("User “%1”", name)
val S.userRightsHeader: String get() = tr("Rights")
/**
 * Gives the reason the rights of these two accounts stay as they are. userProtected covers the
 * same two accounts for removal.
 */
val S.userProtectedRights: String
    get() = tr(
        "The rights of the built-in administrator and of the account this application uses " +
            "can’t be reduced from here: the device would stop answering the application."
    )

val S.userChannelsHeader: String get() = tr("Channels")
val S.userLive: String get() = tr("Live")
val S.userArchive: String get() = tr("Archive")
val S.userNewPassword: String get() = tr("New password")
/**
 * Shown only when the account being changed is the one this application signs in with.
 */
val S.userOwnPasswordNote: String
    get() = tr("This is the account the application signs in with. It will use the new password from now on.")
fun S.userPasswordTitle(name: String): String = tr("Password of “%1”", name)
val S.userChange: String get() = tr("Change")
/**
 * Takes the channel as text rather than a number, unlike userChannel, so any name or label can be
 * inserted.
 */
fun S.rightLive(channel: String): String = tr("Live view: %1", channel)
fun S.rightArchive(channel: String): String = tr("Archive: %1", channel)
val S.userAll: String get() = tr("All")
val S.userNone: String get() = tr("None")
