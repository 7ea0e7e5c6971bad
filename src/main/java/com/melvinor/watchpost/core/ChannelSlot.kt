/*
 * Turns vendor channel data into one numbered list of slots: Xiongmai comes as JSON arrays and
 * Hikvision as InputProxy JSON plus XML capabilities. Each factory reads the address, port, source
 * channel and protocol, and blanks out any value equal to the protocol default so that `source`
 * builds a short label. State comes from a separate status collection. A slot with neither an
 * address nor a tour counts as free.
 */
package com.melvinor.watchpost.core

/**
 * Один канал по номеру — общий формат для любого производителя. Пустой канал — [address]
 * пуст и [tour] равен null.
 */
data class ChannelSlot(
    val number: Int,
    val name: String = "",
    val state: State = State.Free,
    /** Адрес удалённого источника ("" — канал ничего не получает). */
    val address: String = "",
    val port: Int? = null,
    /** Канал на устройстве-источнике, если не первый. */
    val sourceChannel: Int? = null,
    /** Протокол источника (протокол по умолчанию — без подписи). */
    val protocolName: String = "",
    /** Для проекта-экрана: длина тура (кадров); null — обычный канал. */
    val tour: Int? = null,
) {
    val id: Int get() = number

    /**
     * A tour slot counts as having a camera even when its address is empty.
     */
    val hasCamera: Boolean get() = address.isNotEmpty() || tour != null

    /** Адрес камеры для строки в списке; null, если канала тут нет (пусто или тур). */
    val source: String?
        get() {
            // Example: address "cam.local", port 8000, sourceChannel 3, protocol "RTSP" give
            // "cam.local:8000 #3 · RTSP".
            if (address.isEmpty() || tour != null) return null
            var s = address
            port?.let { s += ":$it" }
            sourceChannel?.let { s += " #$it" }
            if (protocolName.isNotEmpty()) s += " · $protocolName"
            return s
        }

    enum class State { Online, Offline, Unknown, Off, Free }

    companion object {
        /**
         * Каналы Xiongmai.
         * [names] — имена по номеру канала; номер — с единицы.
         */
        fun xiongmai(
            channels: List<JSONValue>,
            status: JSONValue?,
            analog: Int = 0,
            names: Map<Int, String> = emptyMap(),
        ): List<ChannelSlot> = channels.mapIndexed { i, item ->
            // номер учитывает аналоговые каналы перед IP-каналами
            val number = analog + i + 1
            // Names are looked up by the absolute number, which includes the analog offset. With
            // analog 4, item 0 becomes number 5.
            var slot = ChannelSlot(number, names[number] ?: "")
            if (RemoteChannel.isMulti(item)) {
                // проект-экран: по шагу на каждый кадр тура
                val length = item["Decoder"]?.array?.size ?: 0
                slot = slot.copy(tour = length)
            } else {
                // If no active decoder index comes back, or the index falls outside the array, the
                // slot keeps an empty address.
                RemoteChannel.activeDecoder(item)?.let { index ->
                    item["Decoder"]?.array?.getOrNull(index)?.let { decoder ->
                        val protocol = decoder["Protocol"]?.string ?: "TCP"
                        // For a protocol with no entry in defaultPorts, every port is shown.
                        // Channel is zero-based, so 0 is dropped and 2 becomes 3.
                        val defaultPort = RemoteChannel.defaultPorts[protocol]
                        // порт по умолчанию не подписываем
                        slot = slot.copy(
                            address = decoder["IPAddress"]?.string ?: "",
                            port = decoder["Port"]?.int?.takeIf { it != defaultPort },
                            // номер с единицы; первый канал молча не подписываем
                            sourceChannel = decoder["Channel"]?.int?.takeIf { it > 0 }?.plus(1),
                            // TCP — по умолчанию, без подписи
                            protocolName = protocol.takeIf { it != "TCP" } ?: "",
                        )
                    }
                }
            }
            // A disabled channel is Off whatever its status. Status entries are matched by
            // position i in the list, not by channel number.
            slot.copy(
                state =
                    if (item["Enable"]?.bool == false) {
                        State.Off
                    } else {
                        // A missing or unrecognised status falls back on whether the slot has a
                        // camera.
                        when (status?.array?.getOrNull(i)?.get("Status")?.string) {
                            "Connected" -> State.Online
                            "Offline" -> State.Offline
                            "NoConfig" -> State.Free
                            else ->
                                if (slot.hasCamera) {
                                    State.Unknown
                                } else {
                                    State.Free
                                }
                        }
                    },
            )
        }

        /**
         * Цифровые каналы InputProxy.
         * Канал без исходной камеры (`ipAddress` пуст) — свободный слот.
         */
        fun hikvision(
            channels: JSONValue?,
            status: JSONValue?,
            capabilities: XMLTree?,
        ): List<ChannelSlot> {
            // A missing key yields an empty list, so every channel then ends up Free.
            val configured = channels?.get("InputProxyChannel")?.array ?: emptyList()
            val states = status?.get("InputProxyChannelStatus")?.array ?: emptyList()

            // Items without an integer id are dropped. With duplicate ids, toMap keeps the last
            // one.
            val configuredByID = configured
                .mapNotNull { item -> item["id"]?.int?.let { it to item } }
                .toMap()

            val digitalChannels = configuredByID
                .map { (id, channel) ->
                    val source = channel["sourceInputPortDescriptor"]
                    val protocol = source?.get("proxyProtocol")?.string ?: ""
                    val managePort = source?.get("managePortNo")?.int
                    val sourcePortNo = source?.get("srcInputPort")?.int

                    // ipAddress wins over hostName when both are present.
                    val endpoint = source?.get("ipAddress")
                        ?: source?.get("hostName")

                    val address = endpoint?.displayText ?: ""

                    // Status is matched by id. With no match the value is null, and the state
                    // becomes Unknown.
                    val isOnline = states
                        .firstOrNull { it["id"]?.int == id }
                        ?.get("online")
                        ?.bool

                    ChannelSlot(
                        number = id,
                        name = channel["name"]?.displayText ?: "",
                        state = when {
                            // An empty address makes the slot Free even if the device reports it
                            // online.
                            address.isEmpty() -> State.Free
                            isOnline == true -> State.Online
                            isOnline == false -> State.Offline
                            else -> State.Unknown
                        },
                        address = address,
                        port = managePort?.takeIf {
                            // The manage port is hidden when it equals the protocol's default.
                            // Source ports of 1 or lower are hidden too.
                            it != HikvisionCameraLink.defaultPort(protocol)
                        },
                        sourceChannel = sourcePortNo?.takeIf { it > 1 },
                        protocolName = protocol.takeIf {
                            // The comparison ignores case, so "hikvision" is also left unlabelled.
                            it.uppercase() != "HIKVISION"
                        } ?: "",
                    )
                }
                .associateBy { it.number }

            // Takes the upper bound of the declared id range from capabilities, or 0 when it is
            // absent.
            val declaredCount = HikvisionOptions.range(
                capabilities = capabilities,
                "InputProxyChannel",
                "id",
            )?.last ?: 0

            // Example: capabilities declare 8 but configured ids go up to 10, so 10 slots are
            // produced.
            val lastChannel = maxOf(
                declaredCount,
                digitalChannels.keys.maxOrNull() ?: 0,
            )

            if (lastChannel <= 0) {
                return emptyList()
            }

            // Gaps become empty Free slots. Configured ids below 1 fall outside the range and are
            // left out.
            return (1..lastChannel).map { id ->
                digitalChannels[id] ?: ChannelSlot(id)
            }
        }
    }
}
