package com.melvinor.watchpost.ui

/** What a restart from the device list did: the [device]'s name, the reply or error [message], and whether it [failed]. */
data class RestartOutcome(val device: String, val message: String, val failed: Boolean)
