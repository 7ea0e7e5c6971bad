@file:JvmName("SitePlanKt")

package com.melvinor.watchpost.core

/** Plans in listing order, by [SitePlan.order]. */
val DeviceSite.orderedPlans: List<SitePlan>
    get() = plans.sortedBy { it.order }

/**
 * This is null when no plan has this id. If ids repeat, the earliest listed plan wins.
 */
fun DeviceSite.plan(id: String): SitePlan? =
    plans.firstOrNull { it.id == id }

/**
 * A plan is typical exactly when it borrows its [SitePlan.image] or another plan borrows
 * its own.
 */
fun DeviceSite.isTypical(plan: SitePlan): Boolean =
    plan.sharesImageOf != null || plans.any { it.sharesImageOf == plan.id }
