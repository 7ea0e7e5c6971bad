package com.melvinor.watchpost.ui

// Returns null for every item.
val NullItemKey: (Any?) -> Nothing? = { null }
