package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.XiongmaiUser

/** Цель редактора: пользователь устройства. */
internal class EditorTarget(val user: XiongmaiUser?)
