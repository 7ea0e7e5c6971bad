/*
 * Lists three export choices: Mp4, Clips and Original.
 */
package com.melvinor.watchpost.ui

enum class ExportChoice {
    Mp4, Clips, Original
}
