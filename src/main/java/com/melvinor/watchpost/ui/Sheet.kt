/*
 * Three sheet kinds, Day, Export and Downloads, as a closed enum.
 */
package com.melvinor.watchpost.ui

internal enum class Sheet { Day, Export, Downloads }
