package com.prilelia.desktop.view

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javafx.util.StringConverter

class DateFormatStringConverter internal constructor(private val formatter: DateTimeFormatter): StringConverter<LocalDate>() {

    /**
     * A null date is shown as empty text.
     */
    override fun toString(date: LocalDate?): String = date?.format(formatter) ?: ""

    /**
     * Null or empty text maps to null. Text that does not match the formatter throws
     * DateTimeParseException.
     */
    override fun fromString(string: String?): LocalDate? = if (string.isNullOrEmpty()) null else LocalDate.parse(string, formatter)

}
