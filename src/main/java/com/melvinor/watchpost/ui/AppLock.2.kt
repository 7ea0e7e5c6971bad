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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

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
