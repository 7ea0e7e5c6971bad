/*
 * Holds a volatile time mark of the last item, which stays null until one is set.
 */
package com.melvinor.watchpost.core

import kotlin.time.TimeMark

internal class LastItem {
    @Volatile
    var mark: TimeMark? = null
}
