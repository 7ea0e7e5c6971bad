package com.melvinor.watchpost.core

/** Element edits: names to delete, trees to add and per-element writes to change. */
internal data class XMLElementWrites(
  val deleted: List<String> = mutableListOf(),
  val added: List<XMLTree> = mutableListOf(),
  val changed: List<XMLWrite> = mutableListOf(),
)
