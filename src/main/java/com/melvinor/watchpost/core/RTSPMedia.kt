package com.melvinor.watchpost.core

/** Медиа-элементы потока: видео-единица доступа или аудио-пакет. */
sealed class RTSPMedia {
    class Video(val unit: VideoAccessUnit) : RTSPMedia()
    class Audio(val packet: AudioPacket) : RTSPMedia()
}
