package com.melvinor.watchpost.core

/**
 * Как облако встретило устройство при поиске.
 */
data class HikConnectDeviceLookup(
    val serial: String, val model: String = "", val name: String = "",
    val outcome: Outcome,
) {
    /**
     * Outcome is sealed, so a when expression over it must cover all four cases.
     */
    sealed class Outcome {
        /** свободна. */
        data object Free : Outcome()
        /** уже в нашей учётке. */
        data object InYourAccount : Outcome()
        /** в чужой учётке. */
        data object OwnedByOther : Outcome()
        /** отказ облака. */
        data class Refused(val code: Int, val message: String) : Outcome()
    }
}
