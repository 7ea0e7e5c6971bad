package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.XiongmaiUser

// ----- helpers -----

@Composable
internal fun UserRow(
    user: XiongmaiUser, signedInName: String, enabled: Boolean,
    onEdit: (XiongmaiUser) -> Unit, onPassword: (XiongmaiUser) -> Unit,
    onDelete: (XiongmaiUser) -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    // Matched by name only. Any user whose name equals signedInName is treated as the current
    // account and can't be deleted.
    val isSelf = user.name == signedInName
    val s = S
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets a long name shrink and end in an ellipsis, so the badges
                    // after it stay visible.
                    Text(
                        user.name,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (user.isReserved) Badge(s.userBuiltIn)
                    if (isSelf) Badge(s.userThisApp)
                }
                Text(
                    userSubtitle(user),
                    fontSize = 12.sp,
                    color = Theme.textSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Box {
                // When enabled is false the menu can't be opened, so none of the three actions can
                // be reached.
                IconButton(onClick = { menuOpen = true }, enabled = enabled) {
                    Icon(Icons.Default.MoreVert, contentDescription = null,
                        tint = Theme.textSecondary)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(s.editUser) },
                        onClick = { menuOpen = false; onEdit(user) },
                    )
                    DropdownMenuItem(
                        text = { Text(s.changePassword) },
                        onClick = { menuOpen = false; onPassword(user) },
                    )
                    // Reserved users get no delete entry at all. The signed-in user gets one that
                    // is shown but disabled, with muted text, so it can never fire onDelete.
                    if (!user.isReserved) {
                        DropdownMenuItem(
                            text = {
                                Text(
                                    if (isSelf) s.deleteUserSelf else s.deleteUserAction,
                                    color = if (isSelf) Theme.textMuted else Color.Red,
                                )
                            },
                            enabled = !isSelf,
                            onClick = { menuOpen = false; onDelete(user) },
                        )
                    }
                }
            }

        }
        // The 16dp start inset matches the row's start padding, so the divider lines up with the
        // text.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = Theme.separator,
        )
    }
}

private fun userSubtitle(user: XiongmaiUser): String {
    val s = S
    val parts = mutableListOf(if (user.group == "admin") s.userAdminRole else s.userNormalRole)
    // An empty pwd counts as no password. Any other value, even one blank character, counts as
    // having one.
    if (user.passwordHash.isNotEmpty()) parts += s.userHasPassword else parts += s.userNoPassword
    // There are always exactly two parts, the role then the password state, joined as "role ·
    // password".
    return parts.joinToString(" · ")
}

@Composable
private fun Badge(label: String) {
    Text(
        label,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        color = Theme.textSecondary,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Theme.chipBackground)
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}
