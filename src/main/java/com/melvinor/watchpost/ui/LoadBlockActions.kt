/*
 * Has the model load the block, always passing true alongside it.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.XiongmaiBlock

internal suspend fun loadBlockActions(model: SettingsModel, block: XiongmaiBlock) {
    model.load(block, true)
}
