package com.telbeza.carlock.ui.theme

// Some files spell a colour in lower camel case: each name points at the one definition in
// Color.kt. (A file of its own, since Slate300 and slate300 have the same JVM getter name.)

val amber500 = Amber500
val emerald500 = Emerald500
val indigo600 = Indigo600
val purple400 = Purple400
val purple500 = Purple500
val rose500 = Rose500
val rose700 = Rose700
val slate100 = Slate100
val slate300 = Slate300
val slate400 = Slate400
val slate700 = Slate700
val slate800 = Slate800
val slate900 = Slate900
