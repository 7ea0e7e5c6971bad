package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.ExchangeQRSeries

/** A QR code to display and the text it encodes.
 * A [Series] holds a sender of frames of one payload; a [Single] shows one link whole. */
sealed class QRShow {
    class Series(val sender: ExchangeQRSeries.Sender) : QRShow() {
        /**
         * Computed on each read, so the sender is asked for frame 0 every time.
         */
        override val text: String
            get() = sender.frame(0)
    }

    class Single(val link: String) : QRShow() {
        override val text: String
            get() = link
    }

    /** The text this code encodes; for a series, its first frame. */
    abstract val text: String
}
