/*
 * Renders one license as a row, with edition, code and a status line on the left and either a
 * this-phone marker or a use button on the right. Whether the license is usable at the current
 * time sets the status colour and, with the center's busy flag, enables the button.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.LicenseLeaseMode
import com.melvinor.watchpost.core.PersonLicense
import com.melvinor.watchpost.core.nowSeconds
import java.util.Locale

// Draws one license with its edition, code, places and expiry, and either a
// "this phone" label or a use button.
@Composable
internal fun LicenseRow(license: PersonLicense, center: LicenseCenter, onUse: () -> Unit) {
    // Checked once per composition against the current seconds, so it only changes when the row
    // recomposes.
    val usable = license.isUsable(nowSeconds())
    val active = center.activeLease
    // A trial lease never marks the row as this phone, even on the same license code, so that row
    // still shows the use button.
    val isActive =
        active != null && active.license == license.license && active.mode != LicenseLeaseMode.Trial

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Locale.ROOT keeps the capitalisation of the first letter independent of the device
            // language.
            val edition =
                license.edition.replaceFirstChar { it.uppercase(Locale.ROOT) }
            Text(
                text = "$edition · ${license.license}",
                color = Color.White,
                fontSize = 16.sp,
            )
            val expires = license.expires
            // Branch order matters: revoked wins over any expiry. A null expiry shows only the
            // places.
            val status = when {
                license.revoked -> S.licenseRevoked
                expires == null -> S.licensePlaces(
                    license.installs.size,
                    license.maxInstalls
                )

                // A license expiring exactly now already counts as ended, so it shows the end day
                // instead of the places.
                expires <= nowSeconds() -> S.licenseEnded(S.licenseDay(expires))

                else -> "${
                    S.licensePlaces(
                        license.installs.size,
                        license.maxInstalls
                    )
                } · ${S.licenseUntil(S.licenseDay(expires))}"
            }
            Text(
                text = status,
                color = if (usable) Theme.textSecondary else Theme.offline,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
        if (isActive) {
            Text(
                text = S.licenseThisPhone,
                color = Theme.accent,
                fontSize = 13.sp,
                modifier = Modifier.padding(end = 8.dp),
            )
        } else {
            // Disabled while the center is busy or the license isn't usable.
            TextButton(onClick = onUse, enabled = usable && !center.busy) {
                Text(
                    text = S.lease,
                    color = Theme.accent,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
