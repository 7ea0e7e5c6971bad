/*
 * Maps a list index to the content type that the given function returns for the kind there.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.DeviceAlarm

private class KindItemContentType(
    private val contentType: (DeviceAlarm.Kind) -> Any?,
    private val items: List<DeviceAlarm.Kind>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
