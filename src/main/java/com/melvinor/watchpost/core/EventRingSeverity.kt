package com.melvinor.watchpost.core

/** Severity of an event's ring. */
enum class EventRingSeverity { Notice, Alert }
