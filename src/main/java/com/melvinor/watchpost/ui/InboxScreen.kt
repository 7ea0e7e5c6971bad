/*
 * Draws the Inbox tab and picks one of three views on each recomposition, in a fixed order: the
 * sign-in page while sign-in is asked for and no e-mail is set, then the page of the opened item,
 * and otherwise the list with its top bar, direction toggle and status lines. Screen state lives
 * in remembered local values, while the shared `inbox` and `license` objects come from
 * `LocalStore` and their reads drive recomposition. Buttons launch suspend helpers in the
 * composition's coroutine scope, so leaving the screen cancels them. `InboxItemPage` shows
 * whatever detail the inbox has loaded, and `SignInPage` is a two-step form that shows errors on
 * the page.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.EnvelopeKind
import com.melvinor.watchpost.core.InboxAccess
import com.melvinor.watchpost.core.InboxDirection
import com.melvinor.watchpost.core.InboxItem
import com.melvinor.watchpost.core.PackagePayload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The Inbox tab: invitations and access packages of the signed-in account, received and sent,
 * with their answers. Signed out, it offers the sign-in. [onOpen] takes a readable package to
 * the import; [signIn] opens the sign-in page at once and [pick] opens one item (dev hooks).
 */
@Composable
fun InboxScreen(
    onOpen: (InboxItem, PackagePayload) -> Unit,
    signIn: Boolean = false,
    pick: Pair<InboxDirection, Int>? = null,
) {
    val store = LocalStore.current
    val inbox = store.inbox
    val license = store.license
    val host = LocalHost.current
    val scope = rememberCoroutineScope()
    // The first direction comes from `pick` when given, else Incoming. `remember` keeps it across
    // recompositions only.
    var direction by remember { mutableStateOf(pick?.first ?: InboxDirection.Incoming) }
    // Holds the id of the opened item, not the item itself, so the page at 230 reads fresh data
    // from `inbox.items` each time; null shows the list.
    var opened by remember { mutableStateOf<String?>(null) }
    // Starts from the `signIn` argument; because it is remembered, later changes to that argument
    // are ignored.
    var signingIn by remember { mutableStateOf(signIn) }
    var menu by remember { mutableStateOf(false) }
    var askSignOut by remember { mutableStateOf(false) }
    // The list is kept fresh while the tab is shown: now if it is stale, then every 12 seconds.
    LaunchedEffect(inbox.email) {
        // The effect is keyed on the e-mail, so signing in or out cancels the running watch and
        // starts it again only when an e-mail is present.
        if (inbox.email != null) inbox.watch()
    }
    // Recomputed on every recomposition: keep only the chosen direction, then sort newest first by
    // `created`.
    val items = inbox.items.filter { it.direction == direction }.sortedByDescending { it.created }
    // Keyed on the item count as well as `pick`, so the pick is retried once items load. For
    // example, pick (Outgoing, 1) opens the second newest sent item when at least two are there;
    // `direction` starts at `pick.first`, so the index matches this filtered list.
    LaunchedEffect(pick, inbox.items.size) {
        // Without a pick the effect has nothing to do.
        val wanted = pick ?: return@LaunchedEffect
        // The pick is applied only while nothing is open, so it never replaces an item already on
        // screen.
        if (opened == null) items.getOrNull(wanted.second)?.let { opened = it.id }
    }

    // Once an e-mail is set this test fails even if `signingIn` is still true, so a finished
    // sign-in falls through to the list.
    if (signingIn && inbox.email == null) {
        SignInPage(license) { signingIn = false }
        return
    }
    // The lookup is in the unfiltered list, so the page stays open when the direction changes; if
    // the item leaves the list, the list shows again.
    inbox.items.firstOrNull { it.id == opened }?.let { item ->
        InboxItemPage(item, onOpen) { opened = null }
        return
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        TopAppBar(
            title = inboxTitle,
            actions = {
                if (inbox.email != null) {
                    // The Box anchors the dropdown menu to the account icon.
                    Box {
                        IconButton(onClick = { menu = true }, content = accountIcon)
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // The menu closes first, then the refresh runs in the screen's scope.
                            DropdownMenuItem(text = checkNowText, onClick = {
                                menu = false
                                scope.launch { refreshInbox(inbox) }
                            })
                            // Shown only when push is possible. The menu stays open on a tap so
                            // the checkbox can show the new state; `onCheckedChange = null` leaves
                            // the tap to the menu row.
                            if (inbox.canPush) {
                                DropdownMenuItem(
                                    text = notificationsText,
                                    trailingIcon = { Checkbox(checked = inbox.pushEnabled, onCheckedChange = null) },
                                    onClick = { scope.launch { togglePush(inbox) } },
                                )
                            }
                            DropdownMenuItem(text = manageAccountText, onClick = {
                                menu = false
                                host.openLink(LicenseCenter.profilePage)
                            })
                            // Sign-out only raises the confirmation dialog drawn at 317.
                            DropdownMenuItem(text = signOutText, onClick = {
                                menu = false
                                askSignOut = true
                            })
                        }
                    }
                }
            },
            colors = barColors(),
        )
        // The button here sets `signingIn`, so the next recomposition takes the branch at 226.
        if (inbox.email == null) {
            SignedOut { signingIn = true }
        } else {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                // Two segments with index 0 and 1; `itemShape(index, 2)` rounds the outer end of
                // each. Tapping one changes `direction` and so refilters the list at 220.
                listOf(InboxDirection.Incoming to S.inboxReceived, InboxDirection.Outgoing to S.inboxSent)
                    .forEachIndexed { index, (which, label) ->
                        SegmentedButton(
                            selected = direction == which,
                            onClick = { direction = which },
                            shape = SegmentedButtonDefaults.itemShape(index, 2),
                        ) { Text(label) }
                    }
            }
            // The warning appears only for the Unreachable problem, not for other problems.
            if (inbox.problem == InboxCenter.Problem.Unreachable) {
                Text(S.inboxCenterSilent, color = Theme.warning, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
            }
            // Tapping the failure text dismisses it.
            inbox.failure?.let { text ->
                Text(
                    text, color = Theme.offline, fontSize = 13.sp,
                    modifier = Modifier.clickable { inbox.dismissFailure() }.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
            // The empty state is worded by direction, because `items` holds only one direction.
            if (items.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth().padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val received = direction == InboxDirection.Incoming
                    Text(
                        if (received) S.inboxNothingReceived else S.inboxNothingSent,
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        if (received) S.inboxNothingReceivedText else S.inboxNothingSentText,
                        color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp,
                    )
                }
            } else {
                // `weight(1f)` gives the list the height left under the bar and toggle; the bottom
                // padding equals the tab bar inset so the last row can scroll clear of it.
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = LocalTabBarInset.current),
                ) {
                    // Rows are keyed by item id so each row keeps its identity when the order
                    // changes; tapping one stores its id in `opened`.
                    items(items.size, key = { items[it].id }) { index ->
                        InboxListItem(this, index, items) { opened = it.id }
                    }
                }
            }
        }
    }
    // Drawn after the column, so it sits on top. `runCatching` discards any exception from the
    // sign-out, so this dialog shows no error.
    if (askSignOut) {
        AlertDialog(
            onDismissRequest = { askSignOut = false },
            confirmButton = {
                TextButton(onClick = {
                    askSignOut = false
                    scope.launch { runCatching { signOutLicense(license) } }
                }, content = signOutTextButton)
            },
            dismissButton = { TextButton(onClick = { askSignOut = false }, content = cancelText) },
            title = signOutAskText,
            text = signOutNoteText,
        )
    }
}

/** The signed-out inbox: what it is for, and the way to sign in. */
@Composable
private fun SignedOut(onSignIn: () -> Unit) {
    // Shown under the top bar when no e-mail is set.
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(S.inboxSignInTitle, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(S.inboxSignInText, color = Theme.textSecondary, fontSize = 15.sp, lineHeight = 20.sp)
        Button(onClick = onSignIn, content = signInText)
    }
}

/** One row of the list: the kind, the title, who and when, and where the item stands. */
@Composable
fun InboxRow(item: InboxItem, onClick: () -> Unit) {
    val inbox = LocalStore.current.inbox
    // Outgoing items use the "sent" wording for both the kind label and the who-and-when line.
    val outgoing = item.direction == InboxDirection.Outgoing
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            when {
                // Every kind other than Invite gets the access-package wording.
                item.kind == EnvelopeKind.Invite -> if (outgoing) S.inboxKindInvitationSent else S.inboxKindInvitation
                else -> if (outgoing) S.inboxKindAccessSent else S.inboxKindAccess
            },
            color = Theme.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        )
        Text(inbox.title(item), color = Color.White, fontSize = 16.sp)
        val who = inbox.counterpart(item)
        // Both the creation and expiry times are shown as days through `S.licenseDay`.
        val made = S.licenseDay(item.created)
        val until = S.licenseDay(item.expires)
        Text(
            if (outgoing) S.inboxSentLine(who, made, until) else S.inboxReceivedLine(who, made, until),
            color = Theme.textSecondary, fontSize = 13.sp, lineHeight = 17.sp,
        )
        Text(S.inboxStanding(inbox.standing(item)), color = Theme.accent, fontSize = 13.sp)
    }
}

/** One item: what it gives, its note and the answers it offers. */
@Composable
private fun InboxItemPage(item: InboxItem, onOpen: (InboxItem, PackagePayload) -> Unit, onClose: () -> Unit) {
    val inbox = LocalStore.current.inbox
    val scope = rememberCoroutineScope()
    // Opening runs once per item id. The detail arrives in `inbox.details`, and until then
    // `detail` is null and only the sender is shown.
    LaunchedEffect(item.id) { inbox.open(item) }
    val detail = inbox.details[item.id]
    val standing = inbox.standing(item)
    // Non-null only for a package detail; it decides whether the add action is offered and what
    // `onOpen` receives.
    val payload = (detail as? InboxCenter.Detail.Package)?.payload
    ExchangePage(inbox.title(item), onClose) {
        Section {
            Fact(S.inboxSentFrom, inbox.counterpart(item))
            when (detail) {
                is InboxCenter.Detail.Invite -> {
                    val invite = detail.payload.invite
                    Divider(); Fact(S.inboxFactSites, invite.sites.joinToString(", "))
                    Divider(); Fact(S.inboxFactHub, invite.hub)
                    // A null day count reads as no end.
                    Divider(); Fact(S.inboxFactPeriod, invite.days?.let { S.inboxDaysFromGiven(it) } ?: S.inboxNoEnd)
                    Divider(); Fact(S.inboxFactGives, S.inboxGivesText)
                }
                is InboxCenter.Detail.Package -> {
                    val access = detail.payload.access
                    val export = detail.payload.export
                    Divider(); Fact(S.inboxFactSites, access.sites.joinToString(", "))
                    Divider(); Fact(S.inboxFactHub, access.hub)
                    Divider(); Fact(S.inboxFactUntil, access.until?.let { S.licenseDay(it) } ?: S.inboxNoEnd)
                    Divider(); Fact(S.inboxFactDevices, export.devices.size.toString())
                    Divider(); Fact(S.inboxFactPasswords, if (export.hasPasswords) S.inboxIncluded else S.inboxYouTypeThem)
                }
                // A gone item and a detail not yet loaded both add nothing beyond the sender.
                InboxCenter.Detail.Gone -> Unit
                is InboxCenter.Detail.Unreadable -> {
                    Divider()
                    // An unreadable package gets its own message; other kinds get the generic one.
                    Text(
                        if (item.kind == EnvelopeKind.Package) S.inboxNotForThisPhone else S.inboxUnreadable,
                        color = Theme.warning, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(16.dp),
                    )
                }
                null -> Unit
            }
        }
        // Nothing is shown when `InboxAccess` gives no note for this standing.
        InboxAccess.note(item, standing)?.let {
            Text(S.inboxNote(it), color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 12.dp))
        }
        inbox.failure?.let { Text(it, color = Theme.offline, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp)) }
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The buttons come from the item, its standing and whether a payload is present, in
            // the order `InboxAccess` gives them; each one is disabled while the inbox is busy.
            InboxAccess.actions(item, standing, payload != null).forEach { action ->
                when (action) {
                    InboxAccess.Action.Accept -> Button(
                        onClick = { scope.launch { acceptInboxItem(inbox, item) } },
                        enabled = !inbox.busy, content = acceptButtonText,
                    )
                    InboxAccess.Action.Decline -> OutlinedButton(
                        onClick = { scope.launch { declineInboxItem(inbox, item) } },
                        enabled = !inbox.busy, content = declineButtonText,
                    )
                    // Hands the item and payload to `onOpen`; with no payload the tap does
                    // nothing.
                    InboxAccess.Action.AddPackage -> Button(
                        onClick = { payload?.let { onOpen(item, it) } },
                        enabled = !inbox.busy, content = addToPhoneText,
                    )
                    InboxAccess.Action.Revoke -> OutlinedButton(
                        onClick = { scope.launch { revokeInboxItem(inbox, item) } },
                        enabled = !inbox.busy, content = revokeText,
                    )
                }
            }
        }
        Text(S.inboxClosedNote, color = Theme.textTertiary, fontSize = 12.sp, modifier = Modifier.padding(top = 16.dp))
    }
}

/**
 * A label and value row: the title takes the free width and pushes the value to the end.
 */
@Composable
private fun Fact(title: String, value: String) {
    FormRow {
        Text(title, color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(value, color = Theme.textSecondary, fontSize = 15.sp)
    }
}

/** Sign-in with the e-mail and the code the letter brings; a refusal stays on the page. */
@Composable
private fun SignInPage(license: LicenseCenter, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // `sent` holds the address the code went to; while it is null the page shows the address step,
    // otherwise the code step.
    val address = remember { mutableStateOf("") }
    val news = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    val failure = remember { mutableStateOf<String?>(null) }

    // Clears the last error, then runs the step. A CancellationException is rethrown so a
    // cancelled step is not shown as a failure; any other exception becomes the message at 520 and
    // the page stays open.
    fun perform(step: suspend () -> Unit) {
        failure.value = null
        scope.launch {
            try {
                step()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failure.value = S.signInFailure(e)
            }
        }
    }

    ExchangePage(S.inboxSignIn, onClose) {
        Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(S.signInNote, color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp)
            val letter = sent.value
            if (letter == null) {
                // Every edit is trimmed, so spaces at either end can't be kept, and any edit
                // clears the error.
                OutlinedTextField(
                    value = address.value,
                    onValueChange = { address.value = it.trim(); failure.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = signInEmailText,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, autoCorrectEnabled = false),
                )
                Row {
                    Text(S.signInNews, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(checked = news.value, onCheckedChange = { news.value = it })
                }
                // Enabled once the address contains '@' and the license is not busy; "a@b" is
                // enough.
                Button(
                    onClick = { perform { signInPageSignIn(license, address, news, sent) } },
                    enabled = address.value.contains('@') && !license.busy,
                    modifier = Modifier.fillMaxWidth(),
                    content = signInSendCodeText,
                )
            } else {
                // Keeps digits only, at most six: typing "12-34 567" leaves "123456". With
                // `take(6)`, the `>= 6` test at 508 passes only at exactly six digits.
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it.filter(Char::isDigit).take(6); failure.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = signInCodeText,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, autoCorrectEnabled = false),
                )
                Text(S.signInCodeSent(letter), color = Theme.textSecondary, fontSize = 13.sp, lineHeight = 17.sp)
                Button(
                    onClick = { perform { signInPageVerify(license, letter, onClose, code) } },
                    enabled = code.value.length >= 6 && !license.busy,
                    modifier = Modifier.fillMaxWidth(),
                    content = signInText,
                )
                // Returns to the address step and clears the code; the typed address is kept.
                TextButton(
                    onClick = { sent.value = null; code.value = "" },
                    modifier = Modifier.fillMaxWidth(),
                    content = signInAnotherText,
                )
            }
            // The error shows under either step.
            failure.value?.let { Text(it, color = Theme.offline, fontSize = 14.sp, lineHeight = 19.sp) }
        }
    }
}
