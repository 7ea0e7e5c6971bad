package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.DeviceInfo
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.Vendor

// The note shown for the selected brand: the control protocol it uses and its default
// port, plus the related brands, or that the brand is unsupported.
val Vendor.hint: String
    get() {
        // Unsupported brands get only the notice, with no protocol or port.
        if (!isSupported) {
            return S.unsupportedProtocol
        }
        // A null name or note is dropped, so a lone part shows without a trailing separator.
        val protocol = listOf(protocolName, protocolNote).filterNotNull().joinToString(" · ")
        val port = S.protocolHint(protocol, defaultPort)
        if (family.isEmpty()) {
            return port
        }
        return S.alsoLine(port, family.joinToString(", "))
    }

// The secondary line under a device's name: the model string the device reported, if any;
// otherwise what kind of device it is.
val DeviceRecord.modelLine: String
    get() {
        // An empty model string counts as none and falls through to the kind.
        info?.model?.takeIf { it.isNotEmpty() }?.let { return it }
        // Equipment leaves out the brand prefix.
        if (isEquipment) {
            return S.kindTitle(resolvedKind)
        }
        return vendor.brand + " · " + S.kindTitle(resolvedKind)
    }
