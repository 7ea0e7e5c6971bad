package com.melvinor.watchpost.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Confines an object's work to a single-threaded view of the default
 * dispatcher, so its state is only touched from one coroutine at a time.
 */
abstract class Isolated {
    /**
     * At most one task runs at a time, but work can still interleave at suspension points.
     */
    protected val isolation = Dispatchers.Default.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failing child from cancelling the scope's other work.
     */
    protected val scope = CoroutineScope(SupervisorJob() + isolation)

    internal suspend fun <T> isolated(block: suspend CoroutineScope.() -> T): T =
        withContext(isolation, block)
}
