/*
 * Renders one account row for the settings screen, plus a small pill label. Tapping anywhere on a
 * row opens its dropdown menu. Each menu action closes the menu before calling the matching
 * callback, so the caller does the select, edit or delete work. XiongmaiAccounts decides from the
 * user and current user name whether delete is enabled and whether the protection note appears.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.XiongmaiAccounts
import com.melvinor.watchpost.core.XiongmaiUser

@Composable
private fun UserRow(
    user: XiongmaiUser,
    currentUser: String,
    onSelect: (XiongmaiUser) -> Unit,
    onEdit: (XiongmaiUser) -> Unit,
    onDelete: (XiongmaiUser) -> Unit,
) {
    // Each row keeps its own menu state, which survives recomposition but not configuration
    // changes.
    val menuOpen = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clickable { menuOpen.value = true },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column share the row's width with the menu.
        Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
            Text(user.name, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = Theme.textPrimary)
            Text(userSubtitle(user), fontSize = 11.sp, color = Theme.textTertiary)
        }
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            DropdownMenuItem(text = { Text(S.userSelect) }, onClick = { menuOpen.value = false; onSelect(user) })
            DropdownMenuItem(text = { Text(S.userEdit) }, onClick = { menuOpen.value = false; onEdit(user) })
            // Delete stays visible but disabled when not allowed; protected users get a note below.
            DropdownMenuItem(
                text = { Text(S.userDelete, color = if (XiongmaiAccounts.canDelete(user, currentUser)) Theme.offline else Theme.textTertiary) },
                onClick = { menuOpen.value = false; onDelete(user) },
                enabled = XiongmaiAccounts.canDelete(user, currentUser),
            )
            // The note sits inside the menu under the delete item, and widthIn caps it at 240dp so
            // long text wraps.
            if (XiongmaiAccounts.isProtected(user, currentUser)) {
                Text(
                    S.userProtected,
                    color = Theme.textTertiary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).widthIn(max = 240.dp),
                )
            }
        }
    }
}

/**
 * Joins the present parts with a middle dot. listOfNotNull drops null entries, and ifEmpty turns
 * an empty memo into null so it is dropped too. For example, group "Admin" with an empty memo
 * yields "Admin · " followed by the rights text.
 */
private fun userSubtitle(user: XiongmaiUser): String {
    return listOfNotNull(
        user.group,
        user.memo.ifEmpty { null },
        S.userRights(user.permissions.size),
    ).joinToString(" · ")
}

@Composable
private fun Badge(text: String) {
    // Background comes before padding, so the tint fills the padded pill; RoundedCornerShape(50)
    // means fully rounded ends.
    Text(
        text,
        fontSize = 10.sp,
        color = Theme.textSecondary,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        modifier = Modifier.background(Theme.textTertiary.copy(alpha = 0.25f), RoundedCornerShape(50)).padding(horizontal = 6.dp, vertical = 1.dp),
    )
}
