/*
 * Holds a list of tokens and a flag marking input as incomplete.
 */
package com.prilelia.desktop.model

internal data class Tokenization(
    val tokens: List<String>,
    val incomplete: Boolean = false
)
