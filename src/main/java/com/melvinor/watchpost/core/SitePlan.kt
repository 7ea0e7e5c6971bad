package com.melvinor.watchpost.core

/**
 * A named map of the site. A plan either owns its own [image], or borrows it from
 * [sharesImageOf].
 *
 * Immutable: equality is structural over all fields.
 */
class SitePlan(
    val id: String = newUUID(),
    val name: String,

    /** Where this plan sits among the others; plans are listed by this. */
    val order: Int,

    /** Picture id owned by this plan, or null. */
    val image: String? = null,

    /**
     * Another plan's id whose [image] this reuses instead. Resolves one hop deep: a source
     * that itself points onward contributes nothing. If the source is gone, so is the picture.
     */
    val sharesImageOf: String? = null,
    northAngle: Double = 0.0,

    /** Whether the image is drawn inverted. */
    val inverted: Boolean = false,
    brightness: Double = 0.0,
) {
    /** Compass bearing of straight up the map, normalized by [DevicePlace.bearing]; 0 when it gives none. */
    val northAngle: Double = DevicePlace.bearing(northAngle) ?: 0.0

    /** Brightness adjustment, clamped to −1…1. */
    val brightness: Double = brightness.coerceIn(-1.0, 1.0)

    /**
     * An own [image] wins even when [sharesImageOf] is also set. Only the source's own image
     * counts, not what it borrows in turn. A source missing from [plans] gives null.
     */
    fun pictureID(plans: List<SitePlan>): String? =
        image ?: sharesImageOf?.let { source -> plans.firstOrNull { it.id == source }?.image }

    /**
     * This builds through the constructor, so [northAngle] and [brightness] are normalized again.
     * For example, copy(brightness = 2.0) yields 1.0.
     */
    fun copy(
        id: String = this.id,
        name: String = this.name,
        order: Int = this.order,
        image: String? = this.image,
        sharesImageOf: String? = this.sharesImageOf,
        northAngle: Double = this.northAngle,
        inverted: Boolean = this.inverted,
        brightness: Double = this.brightness,
    ): SitePlan = SitePlan(id, name, order, image, sharesImageOf, northAngle, inverted, brightness)

    val json: JSONValue
        get() = JSONValue.compact(
            "id" to id,
            "name" to name,
            "order" to order,
            "image" to image,
            "sharesImageOf" to sharesImageOf,
            "northAngle" to northAngle,
            "inverted" to inverted,
            "brightness" to brightness,
        )

    /**
     * Equality, hashing and [toString] all read this list. A new property left out of it is
     * ignored by all three.
     */
    private val fields: List<Any?>
        get() = listOf(id, name, order, image, sharesImageOf, northAngle, inverted, brightness)

    override fun equals(other: Any?): Boolean = other is SitePlan && other.fields == fields

    override fun hashCode(): Int = fields.hashCode()

    override fun toString(): String = "SitePlan($fields)"

    companion object {
        /**
         * Every field is required here, even those the constructor gives defaults. Out-of-range
         * brightness is clamped, not rejected.
         */
        fun of(json: JSONValue): SitePlan? {
            val id = json.get("id")?.uuid ?: return null
            val name = json.get("name")?.string ?: return null
            val order = json.get("order")?.int ?: return null
            // A present value that is not a UUID rejects the whole plan instead of just dropping
            // the image.
            val image = json.present("image")?.let { it.uuid ?: return null }
            val sharesImageOf = json.present("sharesImageOf")?.let { it.uuid ?: return null }
            val northAngle = json.get("northAngle")?.double ?: return null
            val inverted = json.get("inverted")?.bool ?: return null
            val brightness = json.get("brightness")?.double ?: return null
            return SitePlan(
                id = id,
                name = name,
                order = order,
                image = image,
                sharesImageOf = sharesImageOf,
                northAngle = northAngle,
                inverted = inverted,
                brightness = brightness,
            )
        }
    }
}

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
