package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.SettingsDialect

/** The Settings sections, each with the device config blocks it loads. */
enum class SettingsSection(val key: String, val blocks: List<String>) {
	/**
	 * A block may be listed in several sections; System.TimeZone and General.Location appear in
	 * both Info and Time.
	 */
	Info("info", listOf("SystemInfo", "WorkState", "StorageInfo", "System.TimeZone", "General.Location")),
	Time("time", listOf("System.TimeZone", "NetWork.NetNTP", "General.Location")),
	Maintenance("maintenance", listOf("General.AutoMaintain")),
	/**
	 * Users and Advanced load no config blocks.
	 */
	Users("users", emptyList()),
	Advanced("advanced", emptyList())
	;

	val title: String
		get() = when (this) {
			Info -> S.sectionInfo
			Time -> S.sectionTime
			Maintenance -> S.sectionMaintenance
			Users -> S.sectionUsers
			Advanced -> S.sectionAdvanced
		}

	companion object {
		/**
		 * A null or unknown key yields null.
		 */
		fun of(key: String?): SettingsSection? = entries.firstOrNull { it.key == key }

		/** Xiongmai devices get all sections; other dialects get none. */
		fun offered(dialect: SettingsDialect): List<SettingsSection> =
			if (dialect == SettingsDialect.Xiongmai) entries else emptyList()
	}
}
