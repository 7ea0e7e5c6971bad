/*
 * Builds a runner that hands each suspend action to performPlanAction with this scope and failure
 * state.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun performerOne(scope: CoroutineScope, failure: MutableState<String?>): (suspend () -> Unit) -> Unit =
  { action -> performPlanAction(scope, failure, action) }
