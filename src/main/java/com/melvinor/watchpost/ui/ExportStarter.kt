package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import com.melvinor.watchpost.core.ArchiveFile
import com.melvinor.watchpost.core.ArchiveSource
import com.melvinor.watchpost.core.ChannelRef

/**
 * Bundles everything start needs, so the export can be handed over as a no-argument callback.
 */
private class ExportStarter(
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
