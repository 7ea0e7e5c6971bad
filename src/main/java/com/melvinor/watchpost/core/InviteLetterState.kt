/*
 * Five delivery states an invite letter can be in, with no attached data.
 */
package com.melvinor.watchpost.core

enum class InviteLetterState {
    NotSent,
    Sent,
    Delayed,
    Delivered,
    Bounced,
}
