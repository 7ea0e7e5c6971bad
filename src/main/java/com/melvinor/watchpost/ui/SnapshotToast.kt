/*
 * Carries toast text and an optional address; a plain class, so equality is identity.
 */
package com.melvinor.watchpost.ui

class SnapshotToast(val text: String, val address: String?)
