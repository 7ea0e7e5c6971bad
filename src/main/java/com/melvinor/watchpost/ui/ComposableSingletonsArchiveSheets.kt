package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * Top-level vals are built once, so every use shares the same lambda instance.
 */
internal val lambda906763168: @Composable (RowScope.() -> Unit) = {
    Text(S.today)
}

// Bottom spacer that keeps list content clear of the tab bar
internal val lambdaNeg1460355326: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(LocalTabBarInset.current))
}

/**
 * Only this label sets its size; the others take it from the surrounding text style.
 */
internal val lambda1932715280: @Composable (RowScope.() -> Unit) = {
    Text(S.exportAction, fontSize = 16.sp)
}

internal val lambda1184419833: @Composable (RowScope.() -> Unit) = {
    Text(S.ok)
}

internal val lambda754761527: @Composable (RowScope.() -> Unit) = {
    Text(S.cancel)
}

/**
 * This one has no RowScope receiver, so it fits a plain composable slot.
 */
internal val lambda879917266: @Composable (() -> Unit) = {
    Text(S.pickTime)
}

internal val lambdaNeg871567705: @Composable (RowScope.() -> Unit) = {
    Text(S.clear)
}

internal val lambdaNeg1760072906: @Composable (RowScope.() -> Unit) = {
    Text(S.cancel)
}

/**
 * maxLines = 1 with softWrap = false keeps the label on one line, so a long label is clipped
 * rather than wrapping and making the row taller.
 */
internal val lambda1426665401: @Composable (RowScope.() -> Unit) = {
    Text(text = S.open, maxLines = 1, softWrap = false)
}

internal val lambda1890054370: @Composable (RowScope.() -> Unit) = {
    Text(text = S.share, maxLines = 1, softWrap = false)
}

internal val lambda33348297: @Composable (RowScope.() -> Unit) = {
    Text(S.remove, maxLines = 1, softWrap = false)
}

internal val lambdaNeg721735430: @Composable (RowScope.() -> Unit) = {
    Text(S.tryAgain, maxLines = 1, softWrap = false)
}

internal val lambdaNeg2115052534: @Composable (RowScope.() -> Unit) = {
    Text(S.remove, maxLines = 1, softWrap = false)
}

internal val lambda1424831035: @Composable (RowScope.() -> Unit) = {
    Text(S.tryAgain, maxLines = 1, softWrap = false)
}

internal val lambda31513931: @Composable (RowScope.() -> Unit) = {
    Text(S.remove, maxLines = 1, softWrap = false)
}
