@file:JvmName("AddressCheckKt")

package com.melvinor.watchpost.core

import com.melvinor.watchpost.core.DeviceFingerprint.Kind

/**
 * What the device offers, and whether ONVIF and RTSP are missing: the only material a hint needs from a fingerprint.
 *
 * The offer is picked in order of preference: MJPEG, then snapshots, then Dahua, then RTSP.
 */
val DeviceFingerprint.has: FingerprintHas
    get() = FingerprintHas(
        when {
            interfaceOf(Kind.HttpMJPEG) != null -> FingerprintHas.Offers.Mjpeg
            interfaceOf(Kind.HttpSnapshot) != null -> FingerprintHas.Offers.Snapshot
            // Dahua is chosen by brand rather than by a found interface, so it ranks above RTSP. A
            // Dahua device that offers only RTSP reports Dahua.
            brandVendor == Vendor.Dahua -> FingerprintHas.Offers.Dahua
            interfaceOf(Kind.Rtsp) != null -> FingerprintHas.Offers.Rtsp
            else -> FingerprintHas.Offers.Nothing
        },
        // true when no ONVIF interface was found
        interfaceOf(Kind.Onvif) == null,
        // true when no RTSP interface was found
        interfaceOf(Kind.Rtsp) == null,
    )
