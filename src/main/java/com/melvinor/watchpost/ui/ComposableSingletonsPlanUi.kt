/*
 * One shared RowScope label lambda showing the same text as planAndLicenseOpen.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val planUiPlanAndLicenseOpen: @Composable RowScope.() -> Unit = {
    Text(S.planAndLicenseOpen)
}
