/*
 * Keeps the settings sections' fixed row-scoped labels as lambdas created once and returned by
 * internal getters, so repeated calls reuse one instance.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSettingsSections {
    private val tryAgainText: @Composable (RowScope.() -> Unit) = {
        Text(S.tryAgain)
    }
    internal fun getTryAgainText(): @Composable (RowScope.() -> Unit) = tryAgainText

    private val timeSyncText: @Composable (RowScope.() -> Unit) = {
        Text(S.timeSync)
    }
    internal fun getTimeSyncText(): @Composable (RowScope.() -> Unit) = timeSyncText

    private val dropdownArrowText: @Composable (RowScope.() -> Unit) = {
        Text("▾")
    }
    internal fun getDropdownArrowText(): @Composable (RowScope.() -> Unit) = dropdownArrowText
}
