/*
 * Shows a two-step sign-in form whose step is chosen by whether sentState holds an address. The
 * e-mail step collects an address and a toggle, then hands signInAction to the caller's perform.
 * The code step takes a six-digit code and hands verifySignIn to perform. Four remembered states
 * hold the form across recompositions, and three of them are passed as MutableState objects so
 * those functions can read or write the form. Each submit button is disabled while license.busy is
 * set.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sign-in form: e-mail entry first, then entry of the code that was sent to that address.
@Composable
internal fun SignInForm(perform: (suspend () -> Unit) -> Unit) {
    val license = LocalStore.current.license
    // Each holder is kept alongside its delegated var because signInAction and verifySignIn take
    // the MutableState itself rather than its current value.
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val emergencyState = remember { mutableStateOf(false) }
    var emergency by emergencyState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // Null selects the e-mail step. A non-null value is the address that is shown and checked in
    // the code step.
    val sentState = remember { mutableStateOf<String?>(null) }
    var codeSentTo by sentState

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Copying to a local val lets the null check smart-cast it, and the verify lambda captures
        // this exact address.
        val sentTo = codeSentTo
        if (sentTo == null) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(S.signInEmailPrompt) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, autoCorrectEnabled = false),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    S.signInNews,
                    color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f),
                )
                Switch(checked = emergency, onCheckedChange = { emergency = it })
            }
            Text(
                S.licenseAccountNote,
                color = Theme.textSecondary, fontSize = 13.sp, lineHeight = 17.sp,
            )
            // The button is enabled by any '@' in the field, so "x@" is already enough to send.
            Button(
                onClick = {
                    // A failed request keeps the form on the e-mail step.
                    perform(signInAction(license, emailState, emergencyState, sentState))
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = email.contains('@') && !license.busy,
            ) { Text(S.signInSendCode) }
        } else {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(S.signInCodePrompt) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, autoCorrectEnabled = false),
            )
            Text(
                S.signInCodeSent(sentTo),
                color = Theme.textSecondary, fontSize = 13.sp, lineHeight = 17.sp,
            )
            // Because input is capped at six, the length check only passes at exactly six digits.
            Button(
                onClick = {
                    perform {
                        // Verifies against the address the code was sent to, not the e-mail field,
                        // so later edits to that field cannot change which address is checked.
                        // Only a successful check resets the form; after a failure the entered
                        // code stays for another try.
                        verifySignIn(license, sentTo, codeState, sentState)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = code.length >= 6 && !license.busy,
            ) { Text(S.signInVerify) }
            TextButton(
                onClick = { codeSentTo = null; code = "" },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(S.signInDifferentEmail) }
        }
    }
}
