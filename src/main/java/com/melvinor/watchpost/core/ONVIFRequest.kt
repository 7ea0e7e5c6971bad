package com.melvinor.watchpost.core

/**
 * One SOAP request — a service, an operation, and the body content inside it.
 *
 * @property service which ONVIF service carries the operation.
 * @property action   the operation name, used as the request element name.
 * @property inner    already-escaped XML for the operation's parameters.
 * @property token    the unescaped token that parameterised the request, if any.
 */
data class ONVIFRequest(
    val service: ONVIFService,
    val action: String,
    val inner: String = "",
    val token: String? = null,
) {
    /** The SOAP body for this operation. */
    val body: String
        get() = "<$action xmlns=\"${service.namespace}\">$inner</$action>"

    companion object {
        /**
         * The request that reads one block of a camera's settings.
         *
         * Most reads are bare `Get…` calls. The imaging operations take the
         * video source token, and the encoder options take the configuration
         * token, both given as the block's third part.
         *
         * Returns `null` when the block names an unknown service, a
         * parameterised read has no token, or a bare read is given one.
         */
        fun read(block: String): ONVIFRequest? {
            val parts = blockParts(block)
            // A read needs at least a service and an operation name.
            if (parts.size < 2) return null
            val service = ONVIFService.of(parts[0]) ?: return null
            // Escaped because it is spliced into the XML body. The request's token property keeps
            // the raw third part instead.
            val token = parts.getOrNull(2)?.let { ONVIFClient.escaped(it) }

            if (service == ONVIFService.Imaging && (parts[1] == "ImagingSettings" || parts[1] == "Options")) {
                if (token == null) return null
                // Within this branch, anything other than "Options" is "ImagingSettings".
                val op = if (parts[1] == "Options") "GetOptions" else "GetImagingSettings"
                return ONVIFRequest(service, op, "<VideoSourceToken>$token</VideoSourceToken>", parts.getOrNull(2))
            }

            // Encoder options are read against the configuration token in the block.
            if (service == ONVIFService.Media && parts[1] == "VideoEncoderConfigurationOptions") {
                if (token == null) return null
                return ONVIFRequest(
                    service,
                    "GetVideoEncoderConfigurationOptions",
                    "<ConfigurationToken>$token</ConfigurationToken>",
                    parts.getOrNull(2),
                )
            }

            // Other reads take no parameters, so a third part makes the block invalid rather than
            // being ignored.
            if (parts.getOrNull(2) != null) return null
            return ONVIFRequest(service, "Get${parts[1]}")
        }
    }
}
