package com.melvinor.watchpost.core

/**
 * Один триггер события (`<EventTrigger>`) камеры вместе с его методами уведомления.
 */
data class HikvisionTrigger(
    /** Идентификатор триггера от камеры. */
    val id: String,
    /** Тип события, например `vmd` (движение). */
    val eventType: String,
    /** Номер из `dynVideoInputChannelID` или `videoInputChannelID`, иначе 0. */
    val channel: Int,
    /** Все `<notificationMethod>` триггера, включая `center`, если уже был. */
    val methods: List<String>,
) {
    /** Уведомляет ли камера центр наблюдения. */
    val reportsAlerts: Boolean get() = methods.any { it == "center" }

    /** Является ли событие детекцией движения. */
    val isMotion: Boolean get() = eventType.lowercase() == "vmd"

    companion object {
        private val emptyList = Regex("""<EventTriggerNotificationList[^>]*/>""")

        internal fun parse(list: XMLTree): List<HikvisionTrigger> {
            // Accepts either a single EventTrigger element or a list element holding them, so both
            // response shapes parse the same way.
            val triggers = if (list.name == "EventTrigger") listOf(list) else list.children("EventTrigger")
            return triggers.mapNotNull { trigger ->
                val id = trigger.text("id") ?: return@mapNotNull null
                val eventType = trigger.text("eventType") ?: return@mapNotNull null
                // dynVideoInputChannelID wins over videoInputChannelID; a non-numeric value is
                // skipped, and 0 is used when neither parses.
                val channel = listOf("dynVideoInputChannelID", "videoInputChannelID")
                    .firstNotNullOfOrNull { trigger.text(it)?.toIntOrNull() } ?: 0
                // A missing notification list gives no methods, and entries without
                // notificationMethod are skipped.
                val methods = trigger.child("EventTriggerNotificationList")
                    ?.children("EventTriggerNotification")
                    ?.mapNotNull { it.text("notificationMethod") }
                    ?: emptyList()
                HikvisionTrigger(id, eventType, channel, methods)
            }
        }

        /**
         * Вставляет в XML запись `<EventTriggerNotification>` для центра наблюдения
         * с `<id>center</id>`; возвращает null, если списка уведомлений в XML нет.
         */
        internal fun addingCenter(xml: String): String? {
            val tail = "</EventTriggerNotificationList>"
            // Only the first closing tag is used, so the block becomes the last entry of the first
            // list.
            val idx = xml.indexOf(tail)
            val block = """<EventTriggerNotification><id>center</id><notificationMethod>center</notificationMethod><notificationRecurrence>beginning</notificationRecurrence></EventTriggerNotification>"""
            if (idx >= 0) {
                return buildString {
                    append(xml.substring(0, idx))
                    append(block)
                    append('\n')
                    append(xml.substring(idx))
                }
            }
            // Пустой самозакрывающийся список раскрывается в открывающий и закрывающий теги
            val empty = emptyList.find(xml) ?: return null
            // Attributes are kept: `<EventTriggerNotificationList version="2.0"/>` becomes
            // `<EventTriggerNotificationList version="2.0">`.
            val open = empty.value.dropLast(2).trim(' ', '\t') + ">"
            return xml.replaceRange(
                empty.range,
                "$open\n$block\n</EventTriggerNotificationList>"
            )
        }
    }
}
