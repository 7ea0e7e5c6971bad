/*
 * Stateless helpers over a list of archive clips, each with begin and end times in seconds, and
 * the lookups expect the list to be sorted by begin. Playback calls start to pick a seek position,
 * step to decide what to do at the current time given which clip indices are already queued, and
 * prefetch to choose the following clips to queue. The rest build the day overview, hourly groups
 * and kind filters.
 */
package com.melvinor.watchpost.core

object ArchiveClips {
    fun containing(files: List<ArchiveFile>, time: Double): ArchiveFile? =
        files.firstOrNull { it.begin <= time && time < it.end }

    fun indexFrom(files: List<ArchiveFile>, time: Double): Int? =
        files.indexOfFirst { time < it.end }.takeIf { it >= 0 }

    fun lastBegun(files: List<ArchiveFile>, time: Double): Int? =
        files.indexOfLast { it.begin <= time }.takeIf { it >= 0 } ?: files.indices.firstOrNull()

    /**
     * Snaps a time that falls before the first unfinished clip forward to that clip's begin, but
     * only when skipping gaps or when it is the first clip. For example, with clips [10,20) and
     * [30,40) at time 25, the result is 25 without gap skipping and 30 with it. Returns null past
     * the last end.
     */
    fun start(files: List<ArchiveFile>, time: Double, skipGaps: Boolean): Double? {
        val i = indexFrom(files, time) ?: return null
        val f = files[i]
        return if (time < f.begin && (skipGaps || i == 0)) f.begin else time
    }

    fun next(files: List<ArchiveFile>, time: Double): Double? =
        files.firstOrNull { it.begin > time + 0.5 }?.begin

    fun previous(files: List<ArchiveFile>, time: Double, current: ArchiveFile?): Double? {
        // More than 2 seconds into the current clip, this restarts it. Otherwise it prefers the
        // latest clip that ends before the current one begins, then any clip begun more than half
        // a second ago.
        if (current != null && time - current.begin > 2) return current.begin
        val before = current?.begin ?: time
        return files.lastOrNull { it.begin < time - 0.5 && it.end <= before }?.begin
            ?: files.lastOrNull { it.begin < time - 0.5 }?.begin
    }

    fun prefetch(
        files: List<ArchiveFile>,
        time: Double,
        speed: Double,
        skipGaps: Boolean,
        queued: Set<Int>,
    ): List<Int> {
        val i = lastBegun(files, time) ?: return emptyList()
        // Looks ahead at least two clips, or more at higher speeds, and stops at the first clip
        // farther than 30 seconds times the speed; at speed 4 that is up to 4 clips within 120 s.
        val window = maxOf(2, speed.toInt())
        val out = mutableListOf<Int>()
        for (n in (i + 1) until minOf(i + window + 1, files.size)) {
            if (n in queued) continue
            // When skipping gaps, distance is measured to the end of the current clip, since the
            // gap itself will be jumped.
            val gap = (if (skipGaps) files[i].end else files[n].begin) - time
            if (gap >= 30 * maxOf(speed, 1.0)) break
            out += n
        }
        return out
    }

    sealed interface Step {
        data object Play : Step
        data class Hold(val at: Double) : Step
        data class Jump(val to: Double) : Step
        data class End(val at: Double) : Step
        data object Wait : Step
        data object Gap : Step
    }

    fun step(
        files: List<ArchiveFile>,
        time: Double,
        skipGaps: Boolean,
        queued: Set<Int>,
    ): Step? {
        val i = lastBegun(files, time) ?: return null
        val inside = files[i].begin <= time && time < files[i].end
        val nxt = i + 1
        return when {
            // Inside a clip, this plays only once its index is queued. Past the last clip it ends.
            // Between clips it jumps to a queued next clip, otherwise it holds at the current end,
            // or reports a gap when not skipping.
            inside -> if (i in queued) Step.Play else Step.Wait
            nxt >= files.size -> Step.End(files[i].end)
            skipGaps -> if (nxt in queued) Step.Jump(files[nxt].begin) else Step.Hold(files[i].end)
            else -> Step.Gap
        }
    }

    class Bin(val count: Int, val kind: RecordKind?)

    fun overview(files: List<ArchiveFile>, dayStart: Double): List<Bin> {
        val counts = IntArray(96)
        val kinds = arrayOfNulls<RecordKind>(96)
        for (f in files) {
            // Uses 96 bins of 900 s, one per quarter hour. Clips beginning outside the day are
            // dropped, and an alarm kind replaces whatever kind a bin held first.
            val i = ((f.begin - dayStart) / 900).toInt()
            if (i !in 0..<96) continue
            counts[i]++
            if (kinds[i] == null || f.kind == RecordKind.Alarm) kinds[i] = f.kind
        }
        return List(96) { Bin(counts[it], kinds[it]) }
    }

    fun byHour(files: List<ArchiveFile>, offset: Int): List<Pair<Double, List<ArchiveFile>>> =
        files.groupBy { 3600 * kotlin.math.floor((it.begin + offset) / 3600) - offset }
            .toList().sortedBy { it.first }

    fun kinds(files: List<ArchiveFile>): List<RecordKind> {
        val present = files.map { it.kind }.toSet()
        return RecordKind.entries.filter { it in present }
    }

    fun filtered(files: List<ArchiveFile>, kinds: Set<RecordKind>): List<ArchiveFile> =
        if (kinds.isEmpty()) files else files.filter { it.kind in kinds }

    fun afterFilter(files: List<ArchiveFile>, time: Double?): Double? {
        val last = files.lastOrNull() ?: return null
        // A time past the last clip's end falls back to that clip's begin, and a null time goes to
        // the first clip.
        return if (time != null && time >= last.end) last.begin else (time ?: files.firstOrNull()?.begin)
    }

    fun nearestRecordDay(selected: Int, days: Set<Int>): Int? =
        days.minByOrNull { kotlin.math.abs(it - selected) }?.takeIf { it != selected }

    fun jump(time: Double, by: Double): Double {
        return time + by
    }
}
