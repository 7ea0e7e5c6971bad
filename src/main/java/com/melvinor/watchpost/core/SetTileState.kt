package com.melvinor.watchpost.core

/** A tile's state within the workspace. */
enum class SetTileState { Shown, Hidden, NotInLive }
