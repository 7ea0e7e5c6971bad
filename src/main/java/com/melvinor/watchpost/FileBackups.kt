package com.melvinor.watchpost

import com.melvinor.watchpost.core.JSONValue
import com.melvinor.watchpost.core.VaultStorage
import com.melvinor.watchpost.ui.ConfigBackups
import java.io.File

/// The configuration backups of a device. Every copy is put through the vault,
/// so it can only be read back with the key in the key file.
internal class FileBackups(
    private val root: File,
    private val keyFile: File,
) : ConfigBackups {

    private fun vault(file: File): VaultStorage = KeystoreVault.storage(file, keyFile)

    override fun save(device: String, folder: String, value: JSONValue, date: Long): ConfigBackups.Entry {
        val directory = File(root, "$device/$folder")
        directory.mkdirs()
        // Several saves with the same date would choose the same name, so it
        // is suffixed instead of overwriting the previous copy silently.
        var name = date.toString()
        var suffix = 1
        // A second copy with the same date becomes "<date>-1", a third "<date>-2", and so on. The
        // first free name is taken.
        while (File(directory, "$name.bin").exists()) {
            name = "$date-$suffix"
            suffix++
        }
        val file = File(directory, "$name.bin")
        vault(file).write(value.prettyString.toByteArray())
        check(file.exists()) { "the backup was not written" }
        return ConfigBackups.Entry(folder, name, date)
    }

    override fun list(device: String, folder: String): List<ConfigBackups.Entry> {
        // A missing folder gives null from listFiles, so it lists as empty.
        val files = File(root, "$device/$folder").listFiles { file ->
            file.extension == "bin"
        } ?: emptyArray()
        return files
            .mapNotNull { file ->
                val date = file.nameWithoutExtension.substringBefore('-').toLongOrNull()
                    ?: return@mapNotNull null
                ConfigBackups.Entry(folder, file.nameWithoutExtension, date)
            }
            .sortedByDescending { entry -> entry.date }
    }

    override fun list(device: String): List<ConfigBackups.Entry> =
        (File(root, device).listFiles { file -> file.isDirectory } ?: emptyArray()).flatMap { folder ->
            list(device, folder.name)
        }

    override fun load(device: String, entry: ConfigBackups.Entry): JSONValue? =
        vault(File(root, "$device/${entry.folder}/${entry.name}.bin")).read()
            ?.let { JSONValue.parse(it) }

    override fun deleteAll() {
        // This removes the backups of every device under root, not only one.
        root.deleteRecursively()
    }
}
