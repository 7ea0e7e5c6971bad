package com.melvinor.watchpost.core
