package com.melvinor.watchpost.core

/** An inbox item together with its body, which may be absent. */
class InboxEnvelope(val item: InboxItem, val data: ByteArray?)
