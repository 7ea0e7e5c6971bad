/*
 * A function that ignores its argument and always returns null.
 */
package com.melvinor.watchpost.ui

private object BlockListNoKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
