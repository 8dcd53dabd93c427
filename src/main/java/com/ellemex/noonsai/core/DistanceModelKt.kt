package com.ellemex.noonsai.core

fun parseThreshold(value: String): Int? {
    val trimmed = value.trim()
    // Accepts only one or two digits, so signs, spaces inside and long inputs fail before range
    // checking.
    if (!"[0-9]{1,2}".toRegex().matches(trimmed)) return null
    return trimmed.toIntOrNull()?.takeIf { it in 20..60 }
}
