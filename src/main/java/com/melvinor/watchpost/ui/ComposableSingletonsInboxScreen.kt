/*
 * Holds the fixed pieces of inbox and sign-in UI as top-level composable lambdas, each showing one
 * text or icon with no parameters or state. Each val is initialized once, so any screen that
 * passes one as slot content gets the same lambda instance on every recomposition. Values with a
 * RowScope receiver fit slots that lay content out in a row, as Material3 button content does. The
 * others fit plain composable slots.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows the same text as inboxTopBarTitle, but the two are separate values, so changing one leaves
 * the other as it is.
 */
internal val inboxTitle: @Composable () -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inbox)
}

/**
 * The contentDescription gives this icon a name for accessibility services. An icon-only control
 * would have no spoken label without it.
 */
internal val accountIcon: @Composable () -> Unit = @androidx.compose.runtime.Composable {
    Icon(
        Icons.Outlined.AccountCircle, contentDescription = S.inboxAccount
    )
}

internal val checkNowText: @Composable () -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inboxCheckNow)
}

internal val notificationsText: @Composable () -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inboxNotifications)
}

internal val manageAccountText: @Composable () -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inboxManageAccount)
}

/**
 * Matches signOutTextButton in text and color and differs only in receiver type. This one fits
 * slots without RowScope, and that one fits row-based button content.
 */
internal val signOutText: @Composable () -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inboxSignOut, color = Theme.offline)
}

internal val signOutTextButton: @Composable RowScope.() -> Unit =
    @androidx.compose.runtime.Composable {
        Text(S.inboxSignOut, color = Theme.offline)
    }

internal val cancelText: @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(S.cancel)
}

internal val signOutAskText: @Composable () -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inboxSignOutAsk)
}

internal val signOutNoteText: @Composable () -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inboxSignOutNote)
}

internal val inboxTopBarTitle: @Composable () -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inbox)
}

/**
 * The AutoMirrored variant flips in right-to-left layouts, so the back arrow points with the
 * reading direction.
 */
internal val inboxBackIcon: @Composable () -> Unit = @androidx.compose.runtime.Composable {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack, contentDescription = S.back
    )
}

internal val acceptButtonText: @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inboxAccept)
}

internal val declineButtonText: @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inboxDecline)
}

internal val addToPhoneText: @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inboxAddToPhone)
}

internal val revokeText: @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inboxRevoke)
}

internal val signInEmailText: @Composable () -> Unit = @androidx.compose.runtime.Composable {
    Text(S.signInEmail)
}

internal val signInSendCodeText: @Composable RowScope.() -> Unit =
    @androidx.compose.runtime.Composable {
        Text(S.signInSendCode)
    }

internal val signInCodeText: @Composable () -> Unit = @androidx.compose.runtime.Composable {
    Text(S.signInCode)
}

/**
 * The RowScope receiver lets this be passed directly as button content, like the other RowScope
 * values here.
 */
internal val signInText: @Composable RowScope.() -> Unit = @androidx.compose.runtime.Composable {
    Text(S.inboxSignIn)
}

internal val signInAnotherText: @Composable RowScope.() -> Unit =
    @androidx.compose.runtime.Composable {
        Text(S.signInAnother)
    }
