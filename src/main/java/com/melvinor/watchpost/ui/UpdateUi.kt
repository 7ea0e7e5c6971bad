/*
 * Shows a floating card with the current update-check state, read from the store's update center.
 * UpdateCard draws nothing while no card is set. Otherwise it picks a layout for each card state:
 * checking, up to date, failed or available. Its buttons open a page through the host and then
 * call updates.dismiss(), which also clears the card. A LaunchedEffect keyed on the card dismisses
 * some final states on a timer, and languageCode chooses the language of the download page.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvinor.watchpost.core.ReleaseFeed
import com.melvinor.watchpost.core.ReleaseFeedError

import kotlinx.coroutines.delay

/** Floating update-status card. */
@Composable
fun UpdateCard(modifier: Modifier = Modifier) {
    val store = LocalStore.current
    val updates = store.updates
    val host = LocalHost.current
    // This return comes before the LaunchedEffect, so while card is null nothing is composed and
    // no dismiss timer is started.
    val card = updates.card ?: return
    // Terminal states fade after 6s; a newer-format failure stays for action.
    LaunchedEffect(card) {
        // The effect is keyed on card, so a new state cancels any pending delay and starts over. A
        // move from Checking to UpToDate therefore gets the full 6 seconds, and Checking and
        // Available never fade.
        val fades = card is UpdateCenter.State.UpToDate || (card is UpdateCenter.State.Failed && card.error != ReleaseFeedError.NewerFormat)
        if (fades) {
            delay(6_000)
            updates.dismiss()
        }
    }
    // The card sits 12dp in from each side and is capped at 420dp wide, so it stays narrow on wide
    // windows.
    Surface(modifier.padding(horizontal = 12.dp).widthIn(max = 420.dp),
        shape = RoundedCornerShape(14.dp), color = Theme.panel,
        border = BorderStroke(1.dp, Theme.separator), shadowElevation = 8.dp
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            when (card) {
                UpdateCenter.State.Checking -> Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            Modifier.size(16.dp),
                            strokeWidth = 2.dp
                        )
                        Text(S.updateChecking, color = Color.White, fontSize = 14.sp)
                    }
                UpdateCenter.State.UpToDate ->
                    Text(S.updateUpToDate, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                is UpdateCenter.State.Failed -> {
                    // This one flag chooses the heading and also decides whether the extra note
                    // and download button appear below it.
                    val newer = card.error == ReleaseFeedError.NewerFormat
                    Text(
                        if (newer) S.updateNewerFormat else S.updateFailed,
                        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                    if (newer) {
                        Text(
                            S.updateNewerFormatNote, color = Theme.textSecondary,
                            fontSize = 13.sp, lineHeight = 18.sp
                        )
                        // The download page opens in the current UI language before the card is
                        // cleared, so the link is followed even though the card goes away at once.
                        TextButton(onClick = {
                            host.openLink(ReleaseFeed.downloadPage(languageCode())); updates.dismiss()
                        }) {
                            Text(
                                S.downloadUpdate,
                                color = Theme.accentLight
                            )
                        }
                    }
                }
                is UpdateCenter.State.Available -> {
                    // update supplies the version shown in the heading, the release notes and the
                    // closed news computed below.
                    val u = card.update
                    Text(
                        S.updateIsOut(u.version.display), color = Color.White, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // At most four notes are listed. A release with six notes shows only its first
                    // four.
                    u.notes.take(4).forEach { note ->
                        Text("· $note", color = Theme.textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
                    }
                    // The plan's updates value is null when the license has no plan, and it is
                    // passed on as null. The resulting list controls the closed-news heading, its
                    // notes and the license button together.
                    val closed = u.closedNews(store.license.plan?.updates)
                    if (closed.isNotEmpty()) {
                        Text(
                            S.updateClosedNews, color = Color.White, fontSize = 13.sp,
                            lineHeight = 18.sp, fontWeight = FontWeight.Medium
                        )
                        closed.take(4).forEach { note ->
                            Text("· $note", color = Theme.textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            host.openLink(ReleaseFeed.downloadPage(languageCode())); updates.dismiss()
                        }) { Text(S.downloadUpdate) }
                        // The license button appears under the same condition as the closed-news
                        // heading, so it is only offered when that section is shown.
                        if (closed.isNotEmpty()) {
                            TextButton(onClick = {
                                host.openLink(LicenseCenter.licensesPage); updates.dismiss()
                            }) { Text(S.getIndefiniteLicense) }
                        }
                        // OK only clears the card and opens nothing.
                        TextButton(onClick = { updates.dismiss() }) { Text(S.ok) }
                    }
                }
            }
        }
    }
}

/**
 * Any language other than Russian maps to "en", so every other UI language gets the English
 * download page.
 */
fun languageCode(): String = if (S.language == Language.Russian) "ru" else "en"
