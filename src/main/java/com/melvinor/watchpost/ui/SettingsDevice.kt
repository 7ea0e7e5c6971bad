package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.HikvisionDevice
import com.melvinor.watchpost.core.ONVIFDevice
import com.melvinor.watchpost.core.XiongmaiDevice

/** A camera opened for editing in Settings; keeps the concrete device type. */
sealed interface SettingsDevice {
	/**
	 * Each case wraps one concrete device type, so a `when` over them needs no casts.
	 */
	class Xiongmai(val device: XiongmaiDevice) : SettingsDevice
	class Hikvision(val device: HikvisionDevice) : SettingsDevice
	class Onvif(val device: ONVIFDevice) : SettingsDevice
}
