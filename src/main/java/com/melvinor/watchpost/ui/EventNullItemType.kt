/*
 * Gives null as the item type for every item it is passed.
 */
package com.melvinor.watchpost.ui

private object EventNullItemType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
