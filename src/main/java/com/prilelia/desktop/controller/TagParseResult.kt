/*
 * Holds parsed tags as pairs of strings, plus the text that remains.
 */
package com.prilelia.desktop.controller

class TagParseResult(val tags: List<Pair<String, String>>, val remainingText: String)
