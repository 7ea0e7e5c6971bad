/*
 * Lists the errors Envelope raises while sealing or opening. Because the class is sealed, a when
 * over these errors can be exhaustive, and each case is a single shared object.
 */
package com.melvinor.watchpost.core

sealed class EnvelopeError(message: String) : Exception(message) {
    data object TooLarge : EnvelopeError("envelope too large")
    data object NotAnEnvelope : EnvelopeError("not an envelope")
    data object NewerVersion : EnvelopeError("newer version of the envelope")
    data object NoRecipients : EnvelopeError("no recipients")
    data object TooManyRecipients : EnvelopeError("too many recipients")
    data object NeedsKey : EnvelopeError("the package needs the key of an installation")
    data object NotForThisInstallation : EnvelopeError("not for this installation")
    data object Damaged : EnvelopeError("damaged envelope")
}
