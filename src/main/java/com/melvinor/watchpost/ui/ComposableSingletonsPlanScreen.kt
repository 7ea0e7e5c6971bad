/*
 * Holds fixed composable lambdas, each drawing one Material3 Text whose string is a property of S.
 * As top-level vals, each lambda is created once and the same instance is reused wherever it is
 * passed. The RowScope.() -> Unit ones match Row-scoped slots such as Material3 button content.
 * The plain () -> Unit ones fit slots without a receiver, such as a text field label or a dialog
 * title. None read state, so any caller can share them.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Tinted lambdas pass Theme.offline as the color; the others keep the content color their
 * enclosing slot provides.
 */
internal val signOutButtonLabel: @Composable RowScope.() -> Unit = { ->
    Text(
        text = S.inboxSignOut,
        color = Theme.offline
    )
}

internal val manageAccountButtonLabel: @Composable RowScope.() -> Unit = { ->
    Text(text = S.inboxManageAccount)
}

internal val `lambda-3`: @Composable RowScope.() -> Unit = { ->
    Text(text = S.licenseBuy)
}

internal val `lambda-4`: @Composable RowScope.() -> Unit = { ->
    Text(text = S.licenseUsePlace)
}

internal val `lambda-5`: @Composable RowScope.() -> Unit = { ->
    Text(text = S.licenseBuy)
}

internal val `lambda-6`: @Composable RowScope.() -> Unit = { ->
    Text(
        text = S.licenseDeactivateAsk,
        color = Theme.offline
    )
}

internal val `lambda-7`: @Composable RowScope.() -> Unit = { ->
    Text(
        text = S.licenseDeactivate,
        color = Theme.offline
    )
}

internal val `lambda-8`: @Composable RowScope.() -> Unit = { ->
    Text(text = S.inboxCheckNow)
}

/**
 * This one has no RowScope receiver, so it fits a () -> Unit slot but not a Row-scoped button
 * slot.
 */
internal val deactivateNoteText: @Composable () -> Unit = { ->
    Text(text = S.licenseDeactivateNote)
}

internal val deactivateTitleText: @Composable () -> Unit = { ->
    Text(text = S.licenseDeactivateTitle)
}

internal val `lambda-11`: @Composable RowScope.() -> Unit = { ->
    Text(
        text = S.licenseDeactivate,
        color = Theme.offline
    )
}

internal val `lambda-12`: @Composable RowScope.() -> Unit = { ->
    Text(text = S.cancel)
}

internal val `lambda-13`: @Composable RowScope.() -> Unit = { ->
    Text(text = S.licenseUseHere)
}

internal val `lambda-14`: @Composable () -> Unit = { ->
    Text(text = S.signInEmail)
}

internal val `lambda-15`: @Composable RowScope.() -> Unit = { ->
    Text(text = S.signInSendCode)
}

internal val `lambda-16`: @Composable () -> Unit = { ->
    Text(text = S.signInCode)
}

internal val `lambda-17`: @Composable RowScope.() -> Unit = { ->
    Text(text = S.inboxSignIn)
}

internal val `lambda-18`: @Composable RowScope.() -> Unit = { ->
    Text(text = S.signInAnother)
}

internal val redeemPlaceholderText: @Composable () -> Unit = { ->
    Text(text = S.redeemPlaceholder)
}

internal val redeemButtonLabel: @Composable RowScope.() -> Unit = { ->
    Text(text = S.licenseRedeem)
}

internal val checkNowButtonLabel: @Composable RowScope.() -> Unit = { ->
    Text(text = S.inboxCheckNow)
}
