package com.melvinor.watchpost.core

/** The key is not a key of an installation. */
class InstallKeyError : Exception("not a key of an installation")
