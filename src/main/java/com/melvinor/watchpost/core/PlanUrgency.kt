/*
 * Three urgency levels, each holding its lowercase string in raw.
 */
package com.melvinor.watchpost.core

enum class PlanUrgency(val raw: String) { Calm("calm"), Soon("soon"), Urgent("urgent") }
