package com.melvinor.watchpost.core

/**
 * The devices and the sites picked for an export.
 *
 * Kept as two sets: picking every camera on a site is not the same as picking the site.
 */
data class ExportPick(
  val devices: Set<String> = emptySet(),
  val sites: Set<String> = emptySet(),
) {
  val isEmpty: Boolean get() = devices.isEmpty() && sites.isEmpty()

  /**
   * How far a site is picked. A site without devices counts by the site itself; otherwise
   * by how many of its devices are picked.
   */
  fun mark(site: String?, group: List<String>): Mark =
    if (group.isEmpty()) {
      // A site with no devices and no ID can never be marked as picked.
      if (site != null && site in sites) Mark.All else Mark.None
    } else {
      // Counts entries, not distinct IDs: with group [a, b] and only a picked, have is 1, giving
      // Some.
      val have = group.count { it in devices }
      when (have) {
        0 -> Mark.None
        group.size -> Mark.All
        else -> Mark.Some
      }
    }

  /**
   * Toggles a site. A site without devices toggles itself; otherwise all of its devices are
   * dropped when every one is picked, and all are added when not.
   */
  fun toggle(site: String?, group: List<String>): ExportPick =
    if (group.isEmpty()) {
      // With no devices and no site ID, there is nothing to toggle, so the pick stays as it is.
      if (site != null) copy(sites = site.toggled(sites)) else this
    } else {
      // A partly picked site becomes fully picked; only a fully picked one is cleared.
      val all = mark(site, group) == Mark.All
      copy(devices = if (all) devices - group.toSet() else devices + group)
    }

  /** One device, on its own. */
  fun toggle(device: String): ExportPick = copy(devices = device.toggled(devices))

  private fun String.toggled(from: Set<String>): Set<String> = if (this in from) from - this else from + this

  enum class Mark { None, Some, All }
}
