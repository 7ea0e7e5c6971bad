package com.melvinor.watchpost.core

/** Vendors whose archive is supported. */
val Vendor.hasArchive: Boolean get() = this == Vendor.Xiongmai || this == Vendor.Hikvision
