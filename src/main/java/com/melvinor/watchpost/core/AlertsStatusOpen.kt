package com.melvinor.watchpost.core

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Status callback of the alert stream — marks the request as answered,
 * logs it, records the success with the connection budget, then emits a
 * synthetic "open" tree.
 */
internal class AlertsStatusOpen(
    private val answered: Ref.BooleanRef,
    private val client: ISAPIClient,
    private val path: String,
    private val collector: FlowCollector<XMLTree>,
) {
    suspend operator fun invoke(headers: Map<String, String>) {
        // Set before logging or emitting, so the request already counts as answered if either of
        // those later steps throws.
        answered.element = true
        DeviceJournal.shared.log(client.host, "isapi GET $path → 200")
        ConnectionBudget.shared.succeeded(client.host)
        // The collector matches only the name "open" to report a subscription; this tree has no
        // text, attributes or children.
        collector.emit(XMLTree("open", "", emptyMap(), emptyList()))
    }

}
