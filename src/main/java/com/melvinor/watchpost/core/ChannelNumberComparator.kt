/*
 * Sorts channel infos in ascending order of their channel number.
 */
package com.melvinor.watchpost.core

class ChannelNumberComparator : Comparator<ChannelInfo> {
    override fun compare(first: ChannelInfo, second: ChannelInfo): Int = compareValues(first.number, second.number)
}
