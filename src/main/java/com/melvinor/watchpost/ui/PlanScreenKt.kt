/*
 * Renders the plan screen's account area, choosing between the signed-in email with sign-out and
 * profile actions and a sign-in form, based on whether the license center reports an email.
 * Sign-out and the sign-in form both run their actions through the same perform function, while
 * the profile link is handed to the host.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Plan management screen.
 */
@Composable
fun PlanScreen(center: LicenseCenter, host: AppHost) {
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }

    Column {
        // Account section: the signed-in email with its actions, or the sign-in form when no email is known.
        Section {
            // Copying the property into a local lets Kotlin smart-cast it to non-null inside the
            // branch, which a property read may not allow.
            val email = center.email
            if (email != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted column takes all width the button leaves, pushing the button to
                    // the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(S.signedInAs, color = Theme.textSecondary, fontSize = 13.sp)
                        Text(email, color = Color.White, fontSize = 16.sp)
                    }
                    // Sign-out stays disabled while the center is busy, so it cannot start while
                    // another operation is running.
                    TextButton(
                        onClick = { perform { center.signOut() } },
                        enabled = !center.busy
                    ) {
                        Text(S.signOut)
                    }
                }
                Divider()
                // Opening the profile page has no busy check, unlike sign-out.
                TextButton(
                    onClick = { host.openLink(LicenseCenter.profilePage) },
                    modifier = Modifier.padding(start = 4.dp)
                ) {
                    Text(S.profile)
                }
            } else {
                // The form gets the same perform reference that sign-out uses.
                SignInForm(::perform)
            }
        }
    }
}
