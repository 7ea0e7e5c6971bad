/*
 * Defines the account settings limits and turns user records into data for the permission tabs.
 * tabPolicy derives tab rules from a user's role, login limit and channel rights. validateUser
 * checks the editor fields and returns the first error message. permissionsToTab maps a
 * permissions value to one of four tab constants. randomUid supplies a fresh uid string.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.XiongmaiAccounts
import com.melvinor.watchpost.core.XiongmaiPermissions
import com.melvinor.watchpost.core.XiongmaiUser
import kotlinx.coroutines.launch
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// ── Data shaping ─────────────────────────────────────────────────────────────

internal object AccountLimits {
    /**
     * Maximum lengths for editor fields; validateUser enforces NAME and PASS.
     */
    const val NAME = 32
    const val UID = 6
    const val PASS = 30
    const val GROUP = 6
}

/** Random non-zero uid derived from one random byte. */
@OptIn(ExperimentalUuidApi::class, ExperimentalStdlibApi::class)
private fun randomUid(): String {
    // Only the first of the random UUID's bytes is used, read as unsigned, giving 0 to 255.
    val byte = Uuid.random().toByteArray()[0].toUByte().toInt()
    // Worked values: byte 0 gives 0*3906 % 999999 + 1 = 1, and byte 255 gives 996030 + 1 = 996031,
    // so the result is never zero and fits the six-digit UID limit.
    return ((byte * 3906) % 999999 + 1).toString() // 0..ff*3906 → 0..~999999
}

/**
 * Tab policy for a user, from its role, level and _xpriv. Never-signed-in
 * and non-user accounts always get the broadest tab; other users with
 * unrestricted rights get the least tab.
 */
private class UserTabPolicy(
    val broadAlways: Boolean,
    val leastAlways: Boolean,
    val unrestricted: Boolean,
)

/**
 * When _xpriv has no channel list, ALL_CHANNELS is checked instead. A user counts as unrestricted
 * only if it covers all channels and every live and record right, overall and per channel, equals
 * perm.
 */
private fun tabPolicy(ru: XiongmaiUser): UserTabPolicy {
    val p = XiongmaiAccounts.toPermissions(ru._xpriv, ru.level)
    val c = ru._xpriv?.set?.list?.c ?: XiongmaiPermissions.ALL_CHANNELS
    val unrestricted = p.allChannels &&
        p.liveRight == p.perm && p.recordRight == p.perm &&
        c.all { ch -> ch.lr == p.perm && ch.rr == p.perm }
    /**
     * neverSignedIn needs a non-empty role and a login limit equal to the fixed string. A null
     * role or one without "user" counts as not a user. Both cases force the broad tab, and
     * leastAlways holds only outside them; a role "user" account that is unrestricted gets
     * leastAlways.
     */
    val neverSignedIn = !ru.role.isNullOrEmpty() && ru.limitLogin == "0 0x000000"
    val isNotUser = ru.role?.contains("user") != true
    return UserTabPolicy(
        broadAlways = neverSignedIn || isNotUser,
        leastAlways = !(neverSignedIn || isNotUser) && unrestricted,
        unrestricted = unrestricted,
    )
}

/**
 * Checks run in order and the first failing message is returned; null means valid.
 */
private fun validateUser(e: EditorState, permTab: Int): String? {
    val name = e.name.trim()
    if (name.isEmpty()) return "Username is required."
    if (name.length > AccountLimits.NAME) return "Username must be at most ${AccountLimits.NAME} characters."
    // Only a non-finite uid is rejected here.
    val uid = e.uid.trim().let { if (it.isEmpty()) 0.0 else it.toDoubleOrNull() ?: Double.NaN }
    if (!uid.isFinite()) return "UID must be a number."
    if (e.isNewUser && e.passwd.isEmpty()) return "Set an initial password for the new user."
    // A blank password passes for an existing user, and its length is checked only when one is
    // entered.
    if (e.passwd.isNotEmpty() && e.passwd.length > AccountLimits.PASS) return "Password must be at most ${AccountLimits.PASS} characters."
    if (permTab == TAB_LEAST && e.chan < 1 && e.chan > 1) return "Choose one device to monitor, or monitor them all."
    return null
}

private const val TAB_LEAST = 0
private const val TAB_DEFINED = 1
private const val TAB_BROAD = 2
private const val TAB_CUSTOM = 3

/** Permissions → tab, via the tab md5; perm bit 0x04 or 0x08 is required for a named tab. */
private fun permissionsToTab(p: XiongmaiPermissions): Int {
    // A perm without 0x04 or 0x08, such as 0x03, always maps to TAB_CUSTOM.
    val required = (p.perm and 0x04) != 0 || (p.perm and 0x08) != 0
    return if (!required) TAB_CUSTOM
    else {
        val md5 = XiongmaiAccounts.tabMd5(p)
        // Any digest outside these three maps to TAB_CUSTOM.
        when (md5) {
            "4138ea387b5ae6639b9eba53b3522bf6" -> TAB_BROAD
            "ea5440e5b0e11a39921298d1add1e17c" -> TAB_LEAST
            "7199a9acffe37c8ef31dccfac6cddafd" -> TAB_DEFINED
            else -> TAB_CUSTOM
        }
    }
}

private val TAB_LEAST_S = "Only Supervision"
private val TAB_DEFINED_S = "Supervision and Network center (Client, playback, setting)"
private val TAB_BROAD_S = "Complete access, Manage recordings and Config devices"
/**
 * A perm of 255 has both 0x04 and 0x08 set, so this value passes the bit check in
 * permissionsToTab.
 */
private val TAB_LEAST_DEFAULT =
    XiongmaiPermissions(255, 128, 128, allChannels = true, c = listOf(ChannelRights(255, 128, 128)))

// ── Small shared UI ──────────────────────────────────────────────────────────

private data class Opt(val v: Int, val label: LocalizedStrings.() -> String)
