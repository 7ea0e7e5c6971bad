/*
 * Makes the same model load call as loadBlockActions, with true.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.XiongmaiBlock

internal suspend fun loadBlockDetail(model: SettingsModel, block: XiongmaiBlock) {
    model.load(block, true)
}
