package com.melvinor.watchpost.core

enum class LicenseFeature(val raw: String) {
    Tools("tools"),
    Archive("archive"),
    Export("export"),
    Push("push"),
    Hub("hub");

    fun getSince(): Double? = null

    /**
     * Only Push and Hub count as services.
     */
    val isService: Boolean
        get() = this == Push || this == Hub
}
