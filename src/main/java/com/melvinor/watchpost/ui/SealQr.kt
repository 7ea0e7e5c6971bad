package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.ExchangeQR
import com.melvinor.watchpost.core.ExchangeQRSeries
import com.melvinor.watchpost.core.RegistryExport

/** Seal the export: the content picks the renderer — one code, a series if it exceeds one, or null if too large. */
fun sealQr(export: RegistryExport, password: String): QRShow? =
    when (val fit = ExchangeQR.fit(export)) {
        is ExchangeQR.Fit.Single -> QRShow.Single(ExchangeQR.link(ExchangeQR.seal(export, password)))
        is ExchangeQR.Fit.Series -> ExchangeQRSeries.Sender.of(ExchangeQR.seal(export, password))
            ?.let(QRShow::Series)
        is ExchangeQR.Fit.TooLarge -> null
    }
