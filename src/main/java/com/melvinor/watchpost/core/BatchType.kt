/*
 * Models a batch device type as a kind plus vendor pair. The companion invoke normalizes the
 * vendor so infrastructure kinds carry Generic and other kinds never do. Equality and hashing use
 * both fields, and usualAccess derives a default access from the vendor.
 */
package com.melvinor.watchpost.core

/// A batch device type: the device kind plus the vendor that drives its
/// default access.
class BatchType private constructor(val kind: DeviceKind, val vendor: Vendor) {
    companion object {
        operator fun invoke(kind: DeviceKind, vendor: Vendor = Vendor.Generic): BatchType {
            // Example: (Camera, Generic) becomes (Camera, Onvif), while an infrastructure kind
            // becomes Generic whatever vendor is passed.
            val normalizedVendor = when {
                kind.isInfrastructure -> Vendor.Generic
                vendor == Vendor.Generic -> Vendor.Onvif
                else -> vendor
            }
            return BatchType(kind, normalizedVendor)
        }

        val vendors: List<Vendor> = listOf(Vendor.Xiongmai, Vendor.Hikvision, Vendor.Onvif)

        val all: List<BatchType>
            get() = vendors.flatMap {
                listOf(BatchType(DeviceKind.Camera, it), BatchType(DeviceKind.Recorder, it))
            } + DeviceKind.infrastructure.map { BatchType(it) }
    }

    val isEquipment: Boolean
        get() = vendor == Vendor.Generic

    val usualAccess: BatchAccess
        get() = if (isEquipment) {
            BatchAccess(DeviceInterface.Scheme.Http, 80)
        } else {
            BatchAccess(port = vendor.defaultPort)
        }

    /**
     * Compares vendors only, so a camera and a recorder from one vendor count as sharing access.
     */
    internal fun sharesAccess(other: BatchType): Boolean = vendor == other.vendor

    override fun equals(other: Any?): Boolean =
        other is BatchType && other.kind == kind && other.vendor == vendor

    override fun hashCode(): Int = 31 * kind.hashCode() + vendor.hashCode()

    override fun toString(): String = "BatchType($kind, $vendor)"
}
