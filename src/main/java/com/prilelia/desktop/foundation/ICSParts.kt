/*
 * Parses iCalendar text into a tree of blocks in one pass at construction. unfold joins
 * continuation lines, and findColon splits each line into a head and a value. BEGIN and END push
 * and pop a stack of open blocks, and every other line becomes a property of the innermost open
 * block. Only top-level VCALENDAR blocks end up in calendars.
 */
package com.prilelia.desktop.foundation

/**
 * The blocks of an iCalendar text: its VCALENDARs, their VEVENTs, and each event's properties by
 * name (the first of a name wins).
 */
class ICSParts(text: String) {

    class Property(val name: String, val params: Map<String, String>, val value: String)

    class Block(val type: String) {
        val properties = LinkedHashMap<String, Property>()
        val children = ArrayList<Block>()
        val events: List<Block>
            get() = children.filter { it.type == "VEVENT" }
    }

    val calendars: List<Block>

    init {
        val roots = ArrayList<Block>()
        val stack = ArrayDeque<Block>()
        for (line in unfold(text)) {
            val colon = findColon(line)
            // Lines without an unquoted colon are skipped.
            if (colon < 0) continue
            val head = line.substring(0, colon)
            val value = line.substring(colon + 1)
            val parts = head.split(";")
            // Names and block types are uppercased, so "begin:vevent" opens a VEVENT block. A
            // property line with no open block is dropped.
            val name = parts[0].uppercase()
            when (name) {
                "BEGIN" -> {
                    val block = Block(value.trim().uppercase())
                    // An END with nothing open is ignored. An END never checks its type against
                    // the block it closes; it always pops the innermost block.
                    if (stack.isEmpty()) roots.add(block) else stack.last().children.add(block)
                    stack.addLast(block)
                }
                "END" -> if (stack.isNotEmpty()) stack.removeLast()
                else -> stack.lastOrNull()?.properties?.putIfAbsent(name, Property(name, parameters(parts.drop(1)), value))
            }
        }
        calendars = roots.filter { it.type == "VCALENDAR" }
    }

    private fun unfold(text: String): List<String> {
        val lines = ArrayList<String>()
        for (raw in text.split("\r\n", "\n")) {
            // A line starting with a space or tab continues the previous line, minus that one
            // character, so "SUMMARY:ab" followed by " cd" becomes "SUMMARY:abcd". Empty lines are
            // dropped, and a continuation line that comes before any other line is kept as a line
            // of its own.
            if ((raw.startsWith(" ") || raw.startsWith("\t")) && lines.isNotEmpty()) {
                lines[lines.size - 1] = lines.last() + raw.substring(1)
            } else if (raw.isNotEmpty()) {
                lines.add(raw)
            }
        }
        return lines
    }

    /** The colon that ends the name and parameters; colons inside quoted parameter values don't count. */
    private fun findColon(line: String): Int {
        var quoted = false
        for (i in line.indices) {
            when (line[i]) {
                '"' -> quoted = !quoted
                ':' -> if (!quoted) return i
            }
        }
        return -1
    }

    /**
     * Parameters without "=", or starting with it, are dropped. Surrounding quotes are trimmed,
     * and a repeated name keeps its last value because toMap overwrites earlier entries.
     */
    private fun parameters(parts: List<String>): Map<String, String> =
        parts.mapNotNull { p -> p.indexOf('=').takeIf { it > 0 }?.let { p.substring(0, it).uppercase() to p.substring(it + 1).trim('"') } }.toMap()
}
