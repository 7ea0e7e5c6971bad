/*
 * Top-level composable lambdas for sign-in, trial, license and dialog labels, each drawing a
 * single Text; as top-level vals, each is built once and reused wherever it is passed.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Has no RowScope receiver, unlike most here, so it fits plain content slots; signInEmail is the
 * same.
 */
internal val signInCode: @Composable () -> Unit = {
    Text(S.signInCode)
}

internal val signInAnother: @Composable RowScope.() -> Unit = {
    Text(S.signInAnother)
}

internal val signInEmail: @Composable () -> Unit = {
    Text(S.signInEmail)
}

internal val done: @Composable RowScope.() -> Unit = {
    Text(S.done)
}

internal val cancel: @Composable RowScope.() -> Unit = {
    Text(S.cancel)
}

internal val startTrialButton: @Composable RowScope.() -> Unit = {
    Text(S.startTrial)
}

/**
 * Same text as startTrialButton, kept as a separate lambda.
 */
internal val startTrialLink: @Composable RowScope.() -> Unit = {
    Text(S.startTrial)
}

internal val signInSendCode: @Composable RowScope.() -> Unit = {
    Text(S.signInSendCode)
}

internal val close: @Composable RowScope.() -> Unit = {
    Text(S.close)
}

internal val planAndLicenseOpen: @Composable RowScope.() -> Unit = {
    Text(S.planAndLicenseOpen)
}
