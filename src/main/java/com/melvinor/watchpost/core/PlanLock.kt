/*
 * Declares two plan lock values, NeedsPlan and NotInEdition.
 */
package com.melvinor.watchpost.core

enum class PlanLock { NeedsPlan, NotInEdition }
