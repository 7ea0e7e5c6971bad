package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import com.melvinor.watchpost.core.ArchiveExport
import com.melvinor.watchpost.core.ArchiveFile
import com.melvinor.watchpost.core.ArchiveSource
import com.melvinor.watchpost.core.ChannelRef

/**
 * Bundles everything start needs, so the export can be handed over as a no-argument callback.
 */
internal class ExportStarter(
    private val host: AppHost,
    private val chosen: ExportChoice,
    private val name: String,
    private val model: ArchiveModel,
    private val downloads: Downloads,
    private val source: ArchiveSource,
    private val ref: ChannelRef,
    private val files: MutableState<List<ArchiveFile>?>,
    private val from: MutableState<Double?>,
    private val to: MutableState<Double?>,
) : () -> Unit {
    /**
     * The state holders themselves are passed, so start works on their current contents.
     */
    override fun invoke() {
        start(
            host = host,
            chosen = chosen,
            name = name,
            model = model,
            downloads = downloads,
            source = source,
            ref = ref,
            files = files,
            from = from,
            to = to,
        )
    }
}

/**
 * Starts the export the sheet describes: the recordings in [files] between [from] and [to], in
 * the [chosen] form, written under the host's exports folder and published when done. One MP4
 * is a file of its own; a file per clip and the recorder's originals go into the folder, named
 * after the channel and the start.
 */
internal fun start(
    host: AppHost,
    chosen: ExportChoice,
    name: String,
    model: ArchiveModel,
    downloads: Downloads,
    source: ArchiveSource,
    ref: ChannelRef,
    files: MutableState<List<ArchiveFile>?>,
    from: MutableState<Double?>,
    to: MutableState<Double?>,
) {
    val list = files.value
    val begin = from.value
    val end = to.value
    val folder = host.exportsFolder
    // Nothing starts without recordings, a range, or a folder to write to.
    if (list.isNullOrEmpty() || begin == null || end == null || folder == null) return
    val prefix = Downloads.baseName(name, model.stamp(begin))
    val format = if (chosen == ExportChoice.Original) ArchiveExport.Format.Original else ArchiveExport.Format.Mp4
    val single = chosen == ExportChoice.Mp4
    val destination = if (single) "${folder.trimEnd('/')}/$prefix.mp4" else folder
    val export = ArchiveExport(list, format, single, destination, prefix)
    downloads.start(export, "$name · ${model.dateTimeText(begin)}–${model.shortTimeText(end)}", source, ref.deviceID)
}

/** The channel's name as the lists show it, its number when it has none. */
internal fun DeviceStore.channelName(ref: ChannelRef): String = channel(ref)?.name ?: S.channelNumber(ref.channel)
