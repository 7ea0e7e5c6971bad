package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.JSONPathComponent
import com.melvinor.watchpost.core.JSONValue
import com.melvinor.watchpost.core.SettingsDialect
import com.melvinor.watchpost.core.lastKey

/** How a dialect's raw JSON values turn into the field editor's labels and
 *  rules. The Xiongmai answers run through [FieldFormat] and [FieldCatalog];
 *  for Hikvision/ONVIF the field path itself stands in as the title.
 *  Hikvision's `id` and device identity fields are read-only. */
internal object SettingsFields {
	fun pathTitle(
		dialect: SettingsDialect,
		path: List<JSONPathComponent>,
		block: String,
		value: JSONValue?,
	): String =
		when (dialect) {
			SettingsDialect.Xiongmai -> FieldFormat.pathTitle(path, block)
			// ONVIF elements take the first non-empty of Name or Username, in that order.
			SettingsDialect.Hikvision -> plainPathTitle(path, value, names = listOf("id"))
			SettingsDialect.Onvif -> plainPathTitle(path, value, names = listOf("Name", "Username"))
		}

	/** Spells a path out for Hikvision/ONVIF, where array elements merge into
	 *  the preceding name. An element is labelled by the first non-empty value
	 *  among its [names] keys in [value], the response the path was read from;
	 *  otherwise by its 1-based index. Privacy mask regions are titled
	 *  "Mask n". */
	private fun plainPathTitle(
		path: List<JSONPathComponent>,
		value: JSONValue?,
		names: List<String>,
	): String {
		// This check runs before the general loop; otherwise a mask would read
		// "PrivacyMaskRegionList 1" instead of "Mask 1".
		if (path.size == 2
			&& path[0] == JSONPathComponent.Key("PrivacyMaskRegionList")
			&& path[1] is JSONPathComponent.Index
		) {
			return tr("Mask %1", (path[1] as JSONPathComponent.Index).index + 1)
		}
		val parts = mutableListOf<String>()
		path.forEachIndexed { position, component ->
			when (component) {
				is JSONPathComponent.Key -> parts.add(component.name)
				is JSONPathComponent.Index -> {
					// The prefix ends at this index, so nested arrays look up names in their own
					// element.
					val item = value?.get(path.subList(0, position + 1))
					val name = names.firstNotNullOfOrNull { key -> item?.get(key)?.displayText?.takeIf { it.isNotEmpty() } }
					val label = name ?: (component.index + 1).toString()
					// An index with no key before it, such as the path [0], becomes its own part.
					if (parts.isEmpty()) {
						parts.add(label)
					} else {
						// For example, a Key "Users" followed by Index 0 reads "Users admin" if
						// Name is "admin", else "Users 1".
						parts[parts.lastIndex] = parts.last() + " " + label
					}
				}
			}
		}
		return parts.joinToString(" › ")
	}

	fun display(dialect: SettingsDialect, value: JSONValue, path: List<JSONPathComponent>): String =
		when (dialect) {
			SettingsDialect.Xiongmai -> FieldFormat.display(value, path) ?: value.displayText
			SettingsDialect.Hikvision, SettingsDialect.Onvif -> when {
				value is JSONValue.Bool -> if (value.value) S.valueOn else S.valueOff
				// The editor's empty placeholder «» instead of empty space
				value is JSONValue.Text && value.value.isEmpty() -> "«»"
				else -> value.displayText
			}
		}

	/**
	 * Xiongmai judges risk per field path; the other dialects judge it per block and ignore the
	 * path.
	 */
	fun isRisky(dialect: SettingsDialect, path: List<JSONPathComponent>, block: String): Boolean =
		when (dialect) {
			SettingsDialect.Xiongmai -> FieldCatalog.isRisky(path)
			SettingsDialect.Hikvision ->
				block in setOf(
					"System/Network/interfaces",
					"Security/adminAccesses",
					"System/Network/EZVIZ",
				)
			SettingsDialect.Onvif ->
				block in setOf(
					"device/NetworkInterfaces",
					"device/NetworkProtocols",
					"device/NetworkDefaultGateway",
					"device/Users",
				)
		}

	fun isReadOnly(dialect: SettingsDialect, path: List<JSONPathComponent>): Boolean =
		when (dialect) {
			SettingsDialect.Xiongmai -> FieldCatalog.isReadOnly(path)
			SettingsDialect.Hikvision ->
				path.lastKey in setOf(
					"id",
					"MACAddress",
					"macAddress",
					"serialNumber",
					"deviceID",
					"model",
					"firmwareVersion",
					"firmwareReleasedDate",
					"encoderVersion",
					"encoderReleasedDate",
					"deviceType",
					"registerStatus",
				)
			// No ONVIF field is locked here.
			SettingsDialect.Onvif -> false
		}

	/** The dialect-specific message for a block the device doesn't support. */
	fun unsupportedBlock(dialect: SettingsDialect, name: String): String =
		when (dialect) {
			SettingsDialect.Xiongmai -> tr("The device doesn’t know the “%1” block (Ret 607).", name)
			SettingsDialect.Hikvision -> tr("The device has no “%1” resource.", name)
			SettingsDialect.Onvif -> tr("The device doesn’t answer the “%1” request.", name)
		}
}
