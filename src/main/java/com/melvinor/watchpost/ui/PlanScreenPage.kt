package com.melvinor.watchpost.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.melvinor.watchpost.core.LicenseInstallation

/**
 * The Plan & License screen: the plan and what it opens, the account, the licences, redeeming a
 * code, the installations, this install's key and the updates. The person's licences and the
 * installations are fetched each time the screen opens.
 */
@Composable
fun PlanScreen(onBack: () -> Unit) {
    val center = LocalStore.current.license
    val host = LocalHost.current
    val scope = rememberCoroutineScope()
    val cardOpen = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val rename = remember { mutableStateOf<LicenseInstallation?>(null) }
    // Keyed on Unit: once each time the screen enters composition. Person loads before installs.
    LaunchedEffect(Unit) {
        center.loadPerson()
        center.loadInstalls()
    }
    ExchangePage(S.planAndLicense, onBack) {
        PlanScreenContent(center, host, scope, cardOpen, notice, rename)
    }
}
