/*
 * Three health states: Online, Unknown and Failed.
 */
package com.melvinor.watchpost.core

enum class PlaceHealth { Online, Unknown, Failed }
