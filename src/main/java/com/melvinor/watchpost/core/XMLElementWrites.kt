package com.melvinor.watchpost.core

/** Element edits: names to delete, trees to add and per-element writes to change. */
data class XMLElementWrites(
  val deleted: MutableList<String> = mutableListOf(),
  val added: MutableList<XMLTree> = mutableListOf(),
  val changed: MutableList<XMLWrite> = mutableListOf(),
)
