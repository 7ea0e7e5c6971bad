package com.melvinor.watchpost.core

/**
 * A Hikvision `UserPermission` document, flattened into the rights of the
 * local and the remote interface, and written back onto the original tree
 * by [applying].
 */
data class HikvisionPermissions(
    /** The document's `userType` text; empty when the element is missing. */
    val userType: String,
    /** Rights from the `localPermission` subtree. */
    val local: Rights?,
    /** Rights from the `remotePermission` subtree. */
    val remote: Rights?,
) {
    /** One `<…Permission>` subtree, flattened. */
    data class Rights(
        /** Top-level capability flag → currently granted. */
        val general: Map<String, Boolean>,
        /** Camera id → per-channel capability flag → granted. */
        val video: Map<Int, Map<String, Boolean>>,
        /** Camera id → PTZ control granted. */
        val ptz: Map<Int, Boolean>,
    ) {
        /** every channel mentioned anywhere in this subtree */
        val channels: List<Int> get() = (video.keys + ptz.keys).toSet().sorted()
    }

    // ───── serialisation ────────────────────────────────────────────────

    /**
     * The original tree with every flag it already carries overwritten
     * from [this]; flags and channels absent from these rights are left
     * as they are.
     */
    fun applying(original: XMLTree): XMLTree {
        fun flag(value: Boolean) = if (value) "true" else "false"
        fun isFlag(tree: XMLTree) = tree.text == "true" || tree.text == "false"
        fun patched(branch: XMLTree, wanted: Rights): XMLTree = branch.copy(children = branch.children.map { leaf ->
            if (leaf.children.isEmpty() && wanted.general[leaf.name] != null && isFlag(leaf))
                leaf.copy(text = flag(wanted.general.getValue(leaf.name)))
            else if (leaf.name == "videoChannelPermissionList")
                leaf.copy(children = leaf.children.map channel@{ channel ->
                    val id = channel.text("id")?.toIntOrNull() ?: return@channel channel
                    val rights = wanted.video[id] ?: return@channel channel
                    channel.copy(children = channel.children.map { field ->
                        val granted = rights[field.name]
                        if (field.name != "id" && granted != null && isFlag(field))
                            field.copy(text = flag(granted)) else field
                    })
                })
            else if (leaf.name == "ptzChannelPermissionList")
                leaf.copy(children = leaf.children.map channel@{ channel ->
                    val id = channel.text("id")?.toIntOrNull() ?: return@channel channel
                    val granted = wanted.ptz[id] ?: return@channel channel
                    channel.copy(children = channel.children.map { field ->
                        if (field.name == "ptzControl") field.copy(text = flag(granted)) else field
                    })
                })
            else leaf
        })
        // Only the top-level local and remote branches are patched; a side that is null leaves its
        // branch as it was.
        return original.copy(children = original.children.map { branch ->
            when (branch.name) {
                "localPermission" -> local?.let { patched(branch, it) } ?: branch
                "remotePermission" -> remote?.let { patched(branch, it) } ?: branch
                else -> branch
            }
        })
    }

    /**
     * Replays the changes between [before] and [after] on top of [this]:
     * every flag whose value in [after] differs from [before] is taken
     * from [after], everything else stays as in [this].  A side missing
     * from any of the three documents is kept unchanged.
     */
    fun replaying(before: HikvisionPermissions, after: HikvisionPermissions): HikvisionPermissions {
        fun merged(mine: Rights?, a: Rights?, b: Rights?): Rights? {
            // The three-way merge needs all three sides; otherwise this side stays exactly as in
            // [this].
            if (mine == null || a == null || b == null) return mine
            val general = mine.general.toMutableMap()
            for ((flag, value) in b.general)
                // Only keys present in [after] are visited, so a flag dropped from [after] keeps
                // its value from [this].
                if (a.general[flag] != value) general[flag] = value
            val video = mine.video.mapValues { it.value.toMutableMap() }.toMutableMap()
            for ((cam, flags) in b.video)
                for ((flag, value) in flags)
                    // A channel or flag that [before] lacks counts as changed, so a channel new in
                    // [after] is added even when [this] never had it.
                    if (a.video[cam]?.get(flag) != value) video.getOrPut(cam) { mutableMapOf() }[flag] = value
            val ptz = mine.ptz.toMutableMap()
            for ((cam, value) in b.ptz)
                // A channel absent from [before] always takes its value from [after].
                if (a.ptz[cam] != value) ptz[cam] = value
            return Rights(general, video, ptz)
        }
        return copy(
            local = merged(local, before.local, after.local),
            remote = merged(remote, before.remote, after.remote),
        )
    }

    companion object {
        /** Reads a `UserPermission` element; `null` for any other element. */
        fun parse(x: XMLTree): HikvisionPermissions? {
            if (x.name != "UserPermission") return null
            fun isFlag(tree: XMLTree) = tree.text == "true" || tree.text == "false"
            fun rights(branch: XMLTree?): Rights? {
                if (branch == null) return null
                val general = mutableMapOf<String, Boolean>()
                for (leaf in branch.children)
                    // Text must be exactly "true" or "false"; any other spelling, such as "TRUE",
                    // is not read as a flag.
                    if (leaf.children.isEmpty() && isFlag(leaf)) general[leaf.name] = leaf.text == "true"
                val video = mutableMapOf<Int, Map<String, Boolean>>()
                for (channel in branch.child("videoChannelPermissionList")?.children("videoChannelPermission") ?: emptyList()) {
                    // Channels without a numeric id are dropped; a repeated id keeps the later
                    // entry.
                    val id = channel.text("id")?.toIntOrNull() ?: continue
                    val flags = mutableMapOf<String, Boolean>()
                    for (field in channel.children)
                        if (field.name != "id" && isFlag(field)) flags[field.name] = field.text == "true"
                    video[id] = flags
                }
                val ptz = mutableMapOf<Int, Boolean>()
                for (channel in branch.child("ptzChannelPermissionList")?.children("ptzChannelPermission") ?: emptyList()) {
                    val id = channel.text("id")?.toIntOrNull() ?: continue
                    // A missing or non-flag ptzControl reads as false rather than being skipped.
                    ptz[id] = channel.text("ptzControl") == "true"
                }
                return Rights(general, video, ptz)
            }
            return HikvisionPermissions(
                x.text("userType") ?: "",
                rights(x.child("localPermission")),
                rights(x.child("remotePermission")),
            )
        }

        /**
         * The [general] flags in display order: the known flags of the
         * interface first, in their fixed order, then any others sorted.
         */
        fun order(general: List<String>, local: Boolean): List<String> {
            val known = if (local) listOf(
                "preview", "playBack", "record", "backup", "ptzControl",
                "logOrStateCheck", "parameterConfig", "manageChannel", "restartOrShutdown", "upgrade",
            ) else listOf(
                "preview", "playBack", "record", "ptzControl",
                "logOrStateCheck", "parameterConfig", "manageChannel", "restartOrShutdown", "upgrade",
                "voiceTalk", "alarmOutOrUpload", "contorlLocalOut", "transParentChannel",
            )
            // For the local interface, ["upgrade", "zeta", "preview", "alpha"] gives ["preview",
            // "upgrade", "alpha", "zeta"].
            return known.filter { it in general } + general.filter { it !in known }.sorted()
        }
    }
}
