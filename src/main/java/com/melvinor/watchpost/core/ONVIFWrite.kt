package com.melvinor.watchpost.core

/** One SOAP request: namespace prefix, action, raw body content. */
data class ONVIFWrite(
    val service: ONVIFService,
    val action: String,
    /** Raw XML content of the request body element. */
    val body: String,
) {
    /**
     * The tt schema namespace is always declared, so body content can use tt: elements.
     */
    val request: String
        get() = "<${service.prefix}:$action" +
            " xmlns:${service.prefix}=\"${service.namespace}\"" +
            " xmlns:tt=\"http://www.onvif.org/ver10/schema\">" +
            body +
            "</${service.prefix}:$action>"
}
