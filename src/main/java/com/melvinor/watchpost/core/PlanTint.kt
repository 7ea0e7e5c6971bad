/*
 * Names four tint values: Neutral, Accent, Good and Warm.
 */
package com.melvinor.watchpost.core

enum class PlanTint { Neutral, Accent, Good, Warm }
