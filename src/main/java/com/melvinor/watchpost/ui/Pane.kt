package com.melvinor.watchpost.ui

/** The side panes: the timeline and the clip list. */
internal enum class Pane { Timeline, Clips }
