/*
 * Renders one license installation as a Compose column, with a title row above a smaller row of
 * formatted days, and uses the LicenseCenter only to read its key.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.LicenseInstallation
import com.melvinor.watchpost.core.fingerprint

// Draws one installed license line: its name, whether it is this phone, and its activation dates.
@Composable
internal fun InstallLine(
    installation: LicenseInstallation,
    center: LicenseCenter,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty name falls back to S.licenseUnnamed, so the row never shows a blank title.
            Text(installation.name.ifEmpty { S.licenseUnnamed }, color = Color.White, fontSize = 15.sp)
            // If center.key is null, the right side is null, so the tag appears only when the
            // installation's own fingerprint is also null.
            if (installation.fingerprint == center.key?.fingerprint) {
                Text(S.licenseThisPhone, color = Theme.accent, fontSize = 12.sp)
            }
        }
        // Both timestamps go through the same S.licenseDay formatter before S.licenseActivated
        // combines them into one secondary-colored line.
        Text(
            S.licenseActivated(S.licenseDay(installation.activated), S.licenseDay(installation.seen)),
            color = Theme.textSecondary,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}
