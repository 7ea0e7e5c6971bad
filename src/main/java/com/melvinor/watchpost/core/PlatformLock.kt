/*
 * Runs blocks under one reentrant lock, which is released even if the block throws.
 */
package com.melvinor.watchpost.core

import java.util.concurrent.locks.ReentrantLock

internal class PlatformLock {
  private val lock = ReentrantLock()

  fun <T> withLock(block: () -> T): T {
    lock.lock()
    try {
      return block()
    } finally {
      lock.unlock()
    }
  }
}
