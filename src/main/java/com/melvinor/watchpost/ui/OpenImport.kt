/*
 * Opens an import from a code when one is given, else from the picked file's data, using the
 * entered password; the parsed export or the ExchangeError text goes into state, then busy is
 * cleared.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import com.melvinor.watchpost.core.ExchangeError
import com.melvinor.watchpost.core.RegistryExport

internal suspend fun openImport(
    code: String?,
    store: DeviceStore,
    file: PickedFile?,
    password: MutableState<String>,
    export: MutableState<RegistryExport?>,
    failure: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val parsed = if (code != null) store.openCode(code, password.value)
            else store.openExport(file!!.data, password.value)
        export.value = parsed
    } catch (e: ExchangeError) {
        failure.value = e.text
    }
    busy.value = false
}
