/*
 * Pairs an email address with a list of PersonLicense entries; equality compares both.
 */
package com.melvinor.watchpost.core

data class LicensePerson(
    val email: String,
    val licenses: List<PersonLicense>,
)
