package com.melvinor.watchpost.core

/**
 * Whether the app's own lock is up, and the rules for taking it down and putting it up again.
 *
 * The lock is only armed when it is enabled and there is a way to ask for credentials; when it
 * is not armed it can lock nothing.
 */
class AppLockState(enabled: Boolean, canAsk: Boolean) {

    /** The toggle is on and there is something to prove it with. */
    var isEnabled: Boolean = enabled && canAsk
        private set

    /**
     * An armed lock starts up, so content is covered from the first frame.
     */
    var isLocked: Boolean = isEnabled
        private set

    private var promptSpent = false

    /** Puts the lock up, if it is armed. */
    fun lock() {
        if (!isEnabled) return
        isLocked = true
        // A fresh lock may show the prompt again.
        promptSpent = false
    }

    /** Takes the lock down. */
    fun unlock() {
        // Leaves promptSpent as it is; the next lock() resets it.
        isLocked = false
    }

    /**
     * The toggle or the ability to ask changed.
     *
     * The lock comes down at once either way.
     */
    fun setEnabled(on: Boolean, canAsk: Boolean) {
        isEnabled = on && canAsk
        // The lock drops even when the lock is being switched on, so changing the setting never
        // locks the user out.
        isLocked = false
        promptSpent = false
    }

    /**
     * Whether the lock screen covers the content: the lock is armed and either it is locked or
     * the scene is not active.
     */
    fun covers(sceneActive: Boolean = true) = isEnabled && (isLocked || !sceneActive)

    /**
     * Whether the caller may show the system prompt; it is handed out once per lock.
     */
    fun takePrompt(): Boolean {
        // No prompt is given while unlocked, and only one is given per lock until it is
        // interrupted.
        if (!isLocked || promptSpent) return false
        promptSpent = true
        return true
    }

    /**
     * The prompt was interrupted, so it may be taken again.
     */
    fun promptInterrupted() { promptSpent = false }
}
