package com.melvinor.watchpost.ui

private enum class Sheet { Day, Export, Downloads }
