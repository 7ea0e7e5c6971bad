package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.melvinor.watchpost.core.BatchAccess
import com.melvinor.watchpost.core.BatchDefaults
import com.melvinor.watchpost.core.BatchType

// Body of the batch row dialog: a scrollable column of text fields for host,
// address, port, user and password, followed by the batch type choice row.
// Empty port, user and password fields fall back to the shown defaults.
@Composable
internal fun RowDialogBody(
    hostState: MutableState<String>,
    addressState: MutableState<String>,
    portState: MutableState<String>,
    userState: MutableState<String>,
    passwordState: MutableState<String>,
    defaults: BatchDefaults,
    access: BatchAccess,
    typeState: MutableState<BatchType?>,
) {
    // Scrolls so every field stays reachable when the dialog is shorter than the column.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = hostState.value,
            onValueChange = { hostState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(S.name) },
            singleLine = true,
        )

        // Whitespace is stripped on every change, pasted text included.
        OutlinedTextField(
            value = addressState.value,
            onValueChange = { addressState.value = it.filterNot(Char::isWhitespace) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(S.address) },
            placeholder = { Text(S.address) },
            singleLine = true,
        )

        // Keeps only digits, capped at five, so a pasted "80a80" becomes "8080"; the placeholder
        // shows the port from access, not from defaults.
        OutlinedTextField(
            value = portState.value,
            onValueChange = {
                portState.value = it.filter(Char::isDigit).take(5)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(S.port) },
            placeholder = { Text(access.port.toString()) },
            singleLine = true,
        )

        OutlinedTextField(
            value = userState.value,
            onValueChange = { userState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(S.user) },
            placeholder = { Text(defaults.user) },
            singleLine = true,
        )

        // Masking applies only once something is typed. The placeholder shows fixed dots, never
        // the default password itself, and stays blank when that default is empty.
        OutlinedTextField(
            value = passwordState.value,
            onValueChange = { passwordState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(S.password) },
            placeholder = { Text(if (defaults.password.isEmpty()) "" else "••••••") },
            visualTransformation = if (passwordState.value.isEmpty()) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine = true,
        )

        // A null type means the default applies, shown through S.batchAsDefault. The !! holds
        // because the null case is checked first.
        ChoiceRow(
            label = S.batchType,
            value = if (typeState.value == null) S.batchAsDefault(BatchAddModel.typeTitle(defaults.type)) else BatchAddModel.typeTitle(typeState.value!!),
        ) { close ->
            typeMenu(defaults, typeState, portState, close)
        }
    }
}
