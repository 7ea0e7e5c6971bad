package com.melvinor.watchpost.ui

/** Runs the batch test of [model] against [store]. */
internal suspend fun testBatchAdd(model: BatchAddModel, store: DeviceStore) {
    // This suspends until model.test returns, and its exceptions reach the caller.
    model.test(store)
}
