package com.melvinor.watchpost

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.melvinor.watchpost.core.Envelope
import com.melvinor.watchpost.core.EnvelopeKind
import com.melvinor.watchpost.core.InboxDirection
import com.melvinor.watchpost.core.InboxStatus
import com.melvinor.watchpost.core.LicenseClient
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Receives the license server's inbox pushes and turns them into a notification.
 *
 * While the app is in the foreground nothing is posted; the notification is only
 * shown when the app is not on screen.
 */
class PushService : FirebaseMessagingService() {

    /**
     * Called when the token changes, and start covers the token already present at launch.
     */
    override fun onNewToken(token: String) = remember(this, token)

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["event"] != EVENT_INBOX) return
        // This checks the app's process state, not whether the display is on.
        if (onScreen()) return

        // Look up what arrived within a bounded time; on any failure fall back to a
        // generic line chosen from the push's item type.
        val described = runCatching {
            // The timeout throws, and runCatching turns that or any lookup failure into null. That
            // null selects the generic text and the shared id NOTE_INBOX.
            runBlocking { withTimeout(ASK_MS) { describe() } }
        }.getOrNull()

        val body = described?.text
            ?: getString(if (message.data["item"] == ITEM_INVITE) R.string.push_invitation
                         else R.string.push_package)

        // A service has no task of its own, so NEW_TASK is needed. SINGLE_TOP with CLEAR_TOP
        // reuses a running MainActivity rather than stacking another.
        val open = Intent(this, MainActivity::class.java)
            .putExtra(EXTRA_TAB, TAB_INBOX)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent. This works because each one opens the same tab.
        val tap = PendingIntent.getActivity(
            this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val note = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(getString(R.string.push_title))
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .build()

        // Each looked-up item gets its own notification id, so a newer item does not
        // replace the notification of an older one.
        getSystemService(NotificationManager::class.java)
            .notify(described?.id ?: NOTE_INBOX, note)
    }

    /** Notification id and text for one inbox item. */
    private class Described(val id: Int, val text: String)

    /**
     * Fetches the inbox and words a notification for the newest pending incoming item.
     *
     * Returns null when there is no signed-in account or no such item. For invitations the
     * envelope is opened to name the invited sites or hub; if that fails, the text names
     * only the sender.
     */
    private suspend fun describe(): Described? {
        val account = KeystoreAccount(applicationContext, null)
        if (account.email == null) return null
        val client = LicenseClient("https://service.example", account.installKey(), account.report)

        /**
         * An empty inbox or no pending incoming item yields null here.
         */
        val newest = client.inbox()
            .filter { it.direction == InboxDirection.Incoming && it.status == InboxStatus.Pending }
            .maxByOrNull { it.created } ?: return null
        /**
         * A hash of the item id, so a repeated push for the same item replaces its own
         * notification instead of adding one.
         */
        val id = newest.id.hashCode()

        if (newest.kind != EnvelopeKind.Invite) {
            return Described(id, getString(R.string.push_package_from, newest.from))
        }

        // Read the invitation for what it is about; a missing or unreadable envelope
        // only makes the text less specific.
        val invite = runCatching {
            client.inboxEnvelope(newest.id).data
                ?.let { Envelope.invitePayload(Envelope.open(it).payload).invite }
        }.getOrNull()
        /**
         * An empty site list falls back to the hub, and a blank hub leaves null. For example,
         * sites ["a", "b"] become "a, b".
         */
        val sites = invite?.sites?.ifEmpty { null }?.joinToString(", ")
            ?: invite?.hub?.ifBlank { null }

        val text = if (sites == null) getString(R.string.push_invitation_from, newest.from)
        else getString(R.string.push_invitation_to, newest.from, sites)
        return Described(id, text)
    }

    /** Is the app's process in the foreground? */
    private fun onScreen(): Boolean {
        val mine = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(mine)
        // Smaller importance values mean more important, so only foreground or higher counts as on
        // screen.
        return mine.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    companion object {
        /** Notification channel for inbox pushes. */
        private const val CHANNEL = "inbox"

        /** Notification id used when the item could not be looked up. */
        private const val NOTE_INBOX = 1

        /**
         * Public so the opened activity can read which tab to show.
         */
        const val EXTRA_TAB = "watchpost.tab"
        const val TAB_INBOX = "inbox"

        /** The push's `item` value for an invitation. */
        private const val ITEM_INVITE = "invite"

        /** How long to wait for the inbox lookup before notifying without it. */
        private const val ASK_MS = 8_000L

        /** The push's `event` value for inbox news. */
        private const val EVENT_INBOX = "inbox"

        fun createChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL, context.getString(R.string.push_channel), NotificationManager.IMPORTANCE_DEFAULT,
            )
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }

        /**
         * Creates the notification channel and keeps the current push token once it is
         * available. If push messaging cannot be set up, that is only logged.
         */
        fun start(context: Context) {
            createChannel(context)
            // Only errors while setting up the request are caught here, such as Firebase not being
            // initialised. The token itself arrives later in the listener.
            runCatching {
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { remember(context, it) }
            }.onFailure { Log.i("Watchpost", "push is off: $it") }
        }

        /** Stores the push token on the account. */
        private fun remember(context: Context, token: String) {
            KeystoreAccount(context.applicationContext, null).pushToken = token
            // Only the length is logged, never the token itself.
            Log.i("Watchpost", "push token kept (${token.length} characters)")
        }
    }
}
