package com.melvinor.watchpost.core

/** Что облаку известно о камере. */
data class HikConnectDevice(
    val serial: String,
    val name: String,
    val model: String,
    val online: Boolean,
    /** Поток зашифрован. */
    val encrypted: Boolean,
    val channels: List<Channel>,
    /** Облачные адреса. */
    val servers: List<CloudAddress>,
    /** Ключ связки версии [keyVersion]. */
    val linkKey: String,
    val keyVersion: Int,
    /** Адрес устройства и его локальный адрес. */
    val address: String,
    val localAddress: String,
    val streamPort: Int,
    /** Прошивка устройства. */
    val firmware: String = "",
    val received: Boolean = false,
) {
    /**
     * One channel of the device, given by its number and name.
     */
    data class Channel(val number: Int, val name: String)
    /**
     * Left empty so that extension functions can be declared on HikConnectDevice.Companion.
     */
    companion object
}
