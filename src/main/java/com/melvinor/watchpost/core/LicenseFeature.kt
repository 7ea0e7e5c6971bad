/*
 * Features a license can grant, each with its raw text name; only Push and Hub count as services.
 */
package com.melvinor.watchpost.core

enum class LicenseFeature(val raw: String) {
    Tools("tools"),
    Archive("archive"),
    Export("export"),
    Push("push"),
    Hub("hub");

    val since: Double? get() = null

    val isService: Boolean
        get() = this == Push || this == Hub
}
