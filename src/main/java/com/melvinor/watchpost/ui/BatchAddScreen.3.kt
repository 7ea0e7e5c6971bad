package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.BatchDefaults
import com.melvinor.watchpost.core.BatchType
import com.melvinor.watchpost.core.DeviceSite

// Body of the batch defaults section: the batch type, user, password, site and live-view rows.
@Composable
internal fun ColumnScope.defaultsContent(
    defaults: BatchDefaults,
    model: BatchAddModel,
    store: DeviceStore,
) {
    // Тип батча.
    val onTypeSelected = remember(model, defaults) {
        { type: BatchType, close: () -> Unit ->
            model.changeDefaults(defaults.copy(type = type))
            // The model is updated before the menu closes, so the row then shows the chosen type.
            close()
        }
    }
    ChoiceRow(
        label = S.batchType,
        value = BatchAddModel.typeTitle(defaults.type),
    ) { close ->
        BatchType.all.forEach { candidate ->
            DropdownMenuItem(
                text = { Text(BatchAddModel.typeTitle(candidate)) },
                onClick = { onTypeSelected(candidate, close) },
                trailingIcon = {
                    if (candidate == defaults.type) Icon(Icons.Filled.Check, contentDescription = null)
                },
            )
        }
    }

    Divider()

    // Логин/пароль общие.
    val onUserChanged = remember(model, defaults) {
        { value: String -> model.changeDefaults(defaults.copy(user = value)) }
    }
    FieldRow(
        label = S.userName,
        value = defaults.user,
        onChange = onUserChanged,
        placeholder = "admin",
        keyboard = KeyboardType.Ascii,
    )

    Divider()

    // Keyed on model and defaults so the callback is rebuilt whenever defaults changes; a lambda
    // kept from an earlier composition would hand the model an old defaults snapshot.
    val onPasswordChanged = remember(model, defaults) {
        { value: String -> model.changeDefaults(defaults.copy(password = value)) }
    }
    FieldRow(
        label = S.password,
        value = defaults.password,
        onChange = onPasswordChanged,
        placeholder = "",
        keyboard = KeyboardType.Password,
        secret = true,
    )

    // «Секция» — только когда площадки вообще заведены.
    if (store.sites.isNotEmpty()) {
        // The divider sits inside the branch so no separator is left hanging when there are no
        // sites.
        Divider()
        val onNoSiteSelected = remember(model, defaults) {
            { close: () -> Unit ->
                model.changeDefaults(defaults.copy(site = null))
                close()
            }
        }
        val onSiteSelected = remember(model, defaults) {
            { site: DeviceSite, close: () -> Unit ->
                model.changeDefaults(defaults.copy(site = site.id))
                close()
            }
        }
        // Falls back to S.noSite both when defaults.site is null and when it matches no stored
        // site.
        ChoiceRow(
            label = S.siteLabel,
            value = store.site(defaults.site)?.name ?: S.noSite,
        ) { close ->
            DropdownMenuItem(
                text = { Text(S.noSite) },
                onClick = { onNoSiteSelected(close) },
            )
            // The "no site" entry is listed before every site and never shows a check mark; a site
            // is checked only when its id equals defaults.site.
            store.sites.forEach { site ->
                DropdownMenuItem(
                    text = { Text(site.name) },
                    onClick = { onSiteSelected(site, close) },
                    trailingIcon = {
                        if (site.id == defaults.site) Icon(Icons.Filled.Check, contentDescription = null)
                    },
                )
            }
        }
    }

    // Показ в «Камерах» — не для оборудования.
    if (!defaults.type.isEquipment) {
        Divider()
        FormRow {
            Text(
                S.showInCameras,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 16.sp,
            )
            // Remembered inside the row because the switch exists only for non-equipment types.
            val onInLiveChanged = remember(model, defaults) {
                { checked: Boolean -> model.changeDefaults(defaults.copy(inLive = checked)) }
            }
            Switch(checked = defaults.inLive, onCheckedChange = onInLiveChanged)
        }
    }
}
