package com.prilelia.desktop.view

/**
 * The suggestion the user chose.
 */
class SuggestionSelection(val item: Any?)
