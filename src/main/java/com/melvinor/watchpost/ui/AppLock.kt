package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.AppLockState
import kotlinx.coroutines.launch

/**
 * The App Lock: gates reveal behind the host's owner prompt when the toggle is on.
 *
 * All decisions live in [AppLockState]; this class is only the suspending prompt calls around it
 * (routed through the host) and the two Compose-observable flags the call sites read.
 */
class AppLock(
    private val host: AppHost,
    forceOn: Boolean = false,
    // When set, [promptIfNeeded] never prompts.
    private val holds: Boolean = false,
) {
    // Seeded from the host's stored toggle; forceOn turns it on regardless.
    private var state = AppLockState(forceOn || host.appLockEnabled, host.canAskOwner)

    // `mutableStateOf` because the call sites read these during composition, so Compose has to
    // observe the flips to recompose.
    var covered by mutableStateOf(state.covers())
        /**
         * Only refresh writes these, so they always mirror state after each change.
         */
        private set

    var isEnabled by mutableStateOf(state.isEnabled)
        private set

    /** Whether the host can ask the owner; the lock can only be turned on when it can. */
    val canAsk: Boolean get() = host.canAskOwner

    // Set while an owner prompt is open, so only one runs at a time.
    private var asking = false

    /**
     * Call after every state mutation, or the Compose flags go stale.
     */
    private fun refresh() {
        covered = state.covers()
        isEnabled = state.isEnabled
    }

    /** Locks and refreshes the observable flags. */
    fun lock() {
        state.lock()
        refresh()
    }

    /** Prompts for the owner when [AppLockState.takePrompt] says a prompt is due; never while [holds]. */
    suspend fun promptIfNeeded() {
        // The && short-circuits, so while holds is set takePrompt is never called and a due prompt
        // is not consumed.
        if (!holds && state.takePrompt()) open()
    }

    /** Prompts for the owner, only while locked. */
    suspend fun unlock() {
        // Ignores holds and takePrompt.
        if (state.isLocked) open()
    }

    /** Sets the toggle. Turning it off needs no prompt; turning it on needs a host that can ask the
     *  owner and takes effect only once the owner confirms. */
    suspend fun setEnabled(on: Boolean) {
        if (!on) {
            host.appLockEnabled = on
            state.setEnabled(on, host.canAskOwner)
            refresh()
            return
        }
        // A request made while a prompt is open is dropped, not queued.
        if (!host.canAskOwner || asking) return
        asking = true
        val approved = try {
            host.confirmOwner(S.turnOnAppLockReason)
        } finally {
            asking = false
        }
        if (!approved) return
        // Stored only after approval, so a declined prompt leaves the toggle as it was.
        host.appLockEnabled = on
        state.setEnabled(on, host.canAskOwner)
        refresh()
    }

    private suspend fun open() {
        // A second caller returns at once without waiting for the open prompt's result.
        if (asking) return
        asking = true
        val approved = try {
            host.confirmOwner(S.unlockReason)
        } finally {
            asking = false
        }
        if (approved) {
            state.unlock()
            refresh()
        }
    }
}

/**
 * Covers the whole screen while locked; the background plus the click handler keep the content
 * underneath hidden and untouchable.
 */
@Composable
fun AppLockScreen(lock: AppLock) {
    // Unlock runs in this composition's scope, so it is cancelled if the lock screen leaves
    // composition mid-unlock.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            .clickable { /* eats taps so nothing leaks through */ },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Decorative, so there is no content description; the text below carries the meaning.
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = Theme.textSecondary
        )
        Text(
            text = S.watchpostIsLocked,
            modifier = Modifier.padding(top = 14.dp),
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Each tap launches a separate unlock; taps are not deduplicated.
        Button(
            onClick = { scope.launch { lock.unlock() } },
            modifier = Modifier.padding(top = 20.dp)
        ) {
            Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(S.unlock, modifier = Modifier.padding(start = 8.dp))
        }
    }
}
