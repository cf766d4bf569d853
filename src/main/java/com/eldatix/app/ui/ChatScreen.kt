package com.eldatix.app.ui

import java.time.Duration
import java.time.Instant
import java.time.ZoneId

// Paging constants and the helpers that turn timestamps into display text.
private const val PAGE = 30

private const val MAX_FILL_PAGES = 10

private const val PREFETCH = 5

fun nowIso(): String = Instant.now().toString()

fun formatMsgTime(iso: String?): String {
    if (iso == null) return ""
    // Malformed input yields an empty string rather than throwing.
    return runCatching {
        val zdt = Instant.parse(iso).atZone(ZoneId.systemDefault())
        // Local device zone, zero-padded: 9:05 becomes "09:05".
        String.format("%02d:%02d", zdt.hour, zdt.minute)
    }.getOrDefault("")
}

private fun formatLastSeen(iso: String?): String {
    // A null or unparseable timestamp both produce this same text.
    if (iso == null) return "\u043d\u0435 \u0432 \u0441\u0435\u0442\u0438"
    return runCatching {
        val t = Instant.parse(iso)
        val now = Instant.now()
        val mins = Duration.between(t, now).toMinutes()
        val zdt = t.atZone(ZoneId.systemDefault())
        val today = now.atZone(ZoneId.systemDefault()).toLocalDate()
        when {
            // A timestamp in the future gives negative minutes, so it lands in this first branch.
            mins < 1 -> "\u0431\u044b\u043b(\u0430) \u0442\u043e\u043b\u044c\u043a\u043e \u0447\u0442\u043e"
            mins < 60 -> "\u0431\u044b\u043b(\u0430) $mins \u043c\u0438\u043d \u043d\u0430\u0437\u0430\u0434"
            // Reached only after an hour or more, so same-day times show a clock time instead of a
            // minute count.
            zdt.toLocalDate() == today -> {
                val hh = String.format("%02d:%02d", zdt.hour, zdt.minute)
                "\u0431\u044b\u043b(\u0430) \u0432 $hh"
            }
            else -> {
                // Day before month, so 7 March shows as "07.03", with no year.
                val dd = String.format("%02d.%02d", zdt.dayOfMonth, zdt.monthValue)
                "\u0431\u044b\u043b(\u0430) $dd"
            }
        }
    }.getOrDefault("\u043d\u0435 \u0432 \u0441\u0435\u0442\u0438")
}
