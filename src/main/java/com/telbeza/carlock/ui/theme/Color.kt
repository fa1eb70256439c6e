package com.telbeza.carlock.ui.theme

import androidx.compose.ui.graphics.Color

// Tailwind palette values.

val Amber500 = Color(0xFFF59E0B)
val Amber600 = Color(0xFFD97706)
val Blue500 = Color(0xFF3B82F6)
val Cyan700 = Color(0xFF0E7490)
val Emerald400 = Color(0xFF34D399)
val Emerald500 = Color(0xFF10B981)
val Emerald600 = Color(0xFF059669)
val Emerald900 = Color(0xFF064E3B)
val Indigo600 = Color(0xFF4F46E5)
/**
 * ConnectionTest writes this value as a literal, not as Purple400, so it will not follow a change
 * here.
 */
val Purple400 = Color(0xFFC084FC)
val Purple500 = Color(0xFFA855F7)
val Rose400 = Color(0xFFFB7185)
val Rose500 = Color(0xFFF43F5E)
val Rose700 = Color(0xFFBE123C)
val Slate100 = Color(0xFFF1F5F9)
val Slate300 = Color(0xFFCBD5E1)
val Slate400 = Color(0xFF94A3B8)
val Slate500 = Color(0xFF64748B)
val Slate600 = Color(0xFF475569)
val Slate700 = Color(0xFF334155)
val Slate800 = Color(0xFF1E293B)
val Slate900 = Color(0xFF0F172A)
val Slate950 = Color(0xFF020617)

// Console levels: green-400, red-400 and yellow-400.
val StatusGreen = Color(0xFF4ADE80)
val StatusRed = Color(0xFFF87171)
val StatusYellow = Color(0xFFFACC15)
