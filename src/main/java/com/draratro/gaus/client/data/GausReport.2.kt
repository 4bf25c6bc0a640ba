package com.draratro.gaus.client.data

import com.draratro.gaus.client.internal.logging.GausLogger
import com.draratro.gaus.client.internal.logging.GausLoggerFactory
import kotlin.experimental.ExperimentalObjCRefinement
import kotlin.native.HiddenFromObjC
import kotlinx.datetime.LocalDate
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char

private val logger: GausLogger = GausLoggerFactory.getLogger("GausReport")

@OptIn(ExperimentalObjCRefinement::class)
@HiddenFromObjC
val AMAZON_INSTANT_FORMAT: DateTimeFormat<DateTimeComponents> =
    DateTimeComponents.Format {
        date(LocalDate.Formats.ISO)
        char('T')
        hour()
        char(':')
        minute()
        char(':')
        second()
        char('.')
        // The fraction is always three digits, so a timestamp has millisecond precision, e.g.
        // 2024-01-05T09:03:07.120Z.
        secondFraction(3)
        // The literal 'Z' marks UTC, but it is not an offset field, so the components must already
        // be in UTC when formatted.
        char('Z')
    }
