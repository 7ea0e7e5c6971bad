package com.melvinor.watchpost.ui

// Default content type for an item: none.
private object ChangesSheetNoKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
