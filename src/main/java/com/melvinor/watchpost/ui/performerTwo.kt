/*
 * Same body as performerOne: every action given to the returned function goes to performPlanAction
 * with this scope and failure state.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun performerTwo(scope: CoroutineScope, failure: MutableState<String?>): (suspend () -> Unit) -> Unit =
  { action -> performPlanAction(scope, failure, action) }
