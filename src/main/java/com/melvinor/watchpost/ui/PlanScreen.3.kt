package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Body of the licenses section: lists the account's licenses with purchase links and,
 * for the selected license, the installs it is linked to.
 */
@Composable
fun ColumnScope.planSectionContent(center: LicenseCenter, scope: CoroutineScope, host: AppHost, perform: (suspend () -> Unit) -> Unit, selectedLicense: MutableState<String?>) {
    val licenses = center.licenses
    // A null list shows neither this empty-state row nor the bottom purchase row. Only a loaded,
    // empty list gets the no-licenses message with its purchase link.
    if (licenses?.isEmpty() == true) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 0.dp, end = 8.dp, bottom = 0.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(S.licenseNoLicenses, color = Theme.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
            val openBuy = remember(host) { { host.openLink(LicenseCenter.purchasePage) } }
            TextButton(openBuy) { Text(S.licenseBuyLicense) }
        }
    }
    (licenses ?: emptyList()).forEachIndexed { i, l ->
        if (i > 0) Divider()
        // Selection is not set by the click: activateAction selects the license only when its
        // places are all taken, so its installs show below for a replace.
        val onLicenseClick = remember(scope, center, l) {
            { perform(activateAction(center, l, selectedLicense)) }
        }
        LicenseRow(l, center, onLicenseClick)
        // Installs come from center.installs, not from this license, so they are drawn only under
        // the currently selected license.
        if (selectedLicense.value == l.license) {
            center.installs.forEach { inst ->
                Row(Modifier.fillMaxWidth().padding(start = 32.dp, top = 0.dp, end = 8.dp, bottom = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    InstallLine(inst, center, Modifier.weight(1f))
                    val onInstallClick = remember(scope, center, inst, l) {
                        {
                            // Unlinking frees that installation's place for this phone and clears
                            // the selection once the license is in use here.
                            perform(replaceAction(center, inst, l, selectedLicense))
                        }
                    }
                    TextButton(onInstallClick) { Text(S.licenseUnlink) }
                }
            }
        }
    }
    // The empty case already shows a purchase link in its own row, so this row needs at least one
    // license.
    if (!licenses.isNullOrEmpty()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            val openBuy = remember(host) { { host.openLink(LicenseCenter.purchasePage) } }
            TextButton(openBuy) { Text(S.planBuySubscription) }
        }
    }
}
