/*
 * Returns epoch milliseconds of the start of the next local day in zone.
 */
package com.ellemex.noonsai.core

import java.time.Instant
import java.time.ZoneId

fun nextMidnight(epoch: Long, zone: ZoneId): Long =
    Instant.ofEpochMilli(epoch).atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
