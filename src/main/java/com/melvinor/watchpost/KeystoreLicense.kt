package com.melvinor.watchpost

import android.content.Context
import android.util.Log
import com.melvinor.watchpost.core.FileVaultDisk
import com.melvinor.watchpost.core.JSONValue
import com.melvinor.watchpost.core.LicenseRecord
import com.melvinor.watchpost.ui.LicenseStorage
import java.io.File

class KeystoreLicense(context: Context, name: String?) : LicenseStorage {

    private val file = File(context.filesDir, "license${name?.let { "-$it" } ?: ""}.bin")
    private val marks = File(context.filesDir, "license-notices${name?.let { "-$it" } ?: ""}.txt")

    /**
     * Read once at construction. The setter updates memory before writing, so a failed write still
     * leaves the new value for this instance.
     */
    override var record: LicenseRecord = read()
        set(value) {
            field = value
            try {
                FileVaultDisk(file).write(KeystoreVault.seal(value.json.jsonString.encodeToByteArray()))
            } catch (e: Exception) {
                Log.w("Watchpost", "the license can't be saved: $e")
            }
        }

    override var noticeMarks: Set<String> = try {
        // A missing or unreadable file gives an empty set.
        marks.readLines().filter(String::isNotBlank).toSet()
    } catch (e: Throwable) {
        emptySet()
    }
        set(value) {
            field = value
            try {
                // Sorted so the same set always gives the same file, one mark per line.
                marks.writeText(value.sorted().joinToString("\n"))
            } catch (e: Exception) {
                Log.w("Watchpost", "the shown cards can't be saved: $e")
            }
        }

    private fun read(): LicenseRecord {
        if (!file.exists()) return LicenseRecord()
        return runCatching {
            // Any failure here yields a default record: an unopenable file, bad JSON or a null
            // result.
            LicenseRecord.of(JSONValue.parse(KeystoreVault.open(file.readBytes()))!!)!!
        }.getOrDefault(LicenseRecord())
    }
}
