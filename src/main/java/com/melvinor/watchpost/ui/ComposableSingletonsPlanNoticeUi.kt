/*
 * Shared RowScope lambdas for plan notice actions, each drawing one Text, ready for row-scoped
 * slots such as button content.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val planChooseLicense: @Composable RowScope.() -> Unit = {
    Text(S.planChooseLicense)
}

internal val planRenewUpdates: @Composable RowScope.() -> Unit = {
    Text(S.planRenewUpdates)
}
