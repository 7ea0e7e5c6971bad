package com.melvinor.watchpost.core

/**
 * Capabilities from a SystemFunction response and login info. A flag is present when its value
 * is boolean true and is stored as "category.key"; [has] matches the full path first, otherwise
 * any flag whose last element equals the given name.
 */
class XiongmaiCapabilities(systemFunction: JSONValue?, login: DVRIPClient.LoginInfo?) {
    val flags: Set<String>
    val deviceType: String
    val channelCount: Int

    init {
        val s = mutableSetOf<String>()
        for ((category, value) in systemFunction?.obj.orEmpty())
            for ((key, flag) in value.obj.orEmpty())
                // Non-boolean and false values are not stored.
                if (flag.bool == true) s.add("$category.$key")
        flags = s
        // Without login info these fall back to "" and 0.
        deviceType = login?.deviceType ?: ""
        channelCount = login?.channelCount ?: 0
    }

    fun has(flag: String): Boolean {
        if (flags.contains(flag)) return true
        // The leading dot keeps "Detect" from matching "x.MotionDetect"; "MotionDetect" matches it
        // in any category.
        return flags.any { it.endsWith(".$flag") }
    }
}
