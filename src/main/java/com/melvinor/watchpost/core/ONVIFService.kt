package com.melvinor.watchpost.core

/**
 * The ONVIF services this app talks to.
 *
 * @property rawValue the service's identifier, as it appears in a settings block.
 */
enum class ONVIFService(val rawValue: String) {
    /**
     * of() matches rawValue exactly and is case-sensitive, so changing a rawValue changes which
     * blocks are accepted.
     */
    Device("device"),

    Media("media"),

    Imaging("imaging");

    /** The SOAP namespace for this service. */
    val namespace: String
        get() = when (this) {
            Device -> "http://www.onvif.org/ver10/device/wsdl"
            Media -> "http://www.onvif.org/ver10/media/wsdl"
            Imaging -> ONVIFDevice.imagingNS
        }

    /** The conventional namespace prefix. */
    val prefix: String
        get() = when (this) {
            Device -> "tds"
            Media -> "trt"
            Imaging -> "timg"
        }

    /** The display title. */
    val category: String
        get() = when (this) {
            Device -> "Device"
            Media -> "Media"
            Imaging -> "Imaging"
        }

    /**
     * An unknown identifier yields null, which makes ONVIFRequest.read return null.
     */
    companion object {
        /**
         * The service identified by [raw], or `null` for an unknown one.
         */
        fun of(raw: String): ONVIFService? = entries.firstOrNull { it.rawValue == raw }
    }
}
