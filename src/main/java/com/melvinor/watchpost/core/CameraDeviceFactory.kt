/*
 * Maps a vendor to its CameraDevice implementation built from the given credentials, returning
 * null for Dahua, HikConnect and Generic.
 */
package com.melvinor.watchpost.core

object CameraDeviceFactory {
    fun make(vendor: Vendor, credentials: DeviceCredentials): CameraDevice? =
        when (vendor) {
            Vendor.Hikvision -> HikvisionDevice(credentials)
            Vendor.Xiongmai -> XiongmaiDevice(credentials)
            Vendor.Onvif -> ONVIFDevice(credentials)
            Vendor.HttpCamera -> HTTPCameraDevice(credentials)
            Vendor.Dahua, Vendor.HikConnect, Vendor.Generic -> null
        }
}
