package com.melvinor.watchpost.ui

suspend fun signOutLicense(license: LicenseCenter) = license.signOut()
