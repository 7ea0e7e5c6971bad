/*
 * Maps a list index to the key that the given function returns for the kind at that position.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.DeviceAlarm

private class KindItemKey(
    private val key: (DeviceAlarm.Kind) -> Any,
    private val items: List<DeviceAlarm.Kind>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
