/*
 * Holds the red, green and blue components of the preset colours; a constant's ordinal is its
 * preset number, so the colorCode 3 that ExchangeCalendarUploader stores for "preset3" corresponds
 * to the fourth constant.
 */
package com.prilelia.common.exchange

/**
 * The preset colours of Exchange categories, in the order of their numbers (preset0 to preset24).
 */
enum class ExchangeCategoryColors(val red: Int, val green: Int, val blue: Int) {
    RED(232, 17, 35),
    ORANGE(247, 99, 12),
    BROWN(171, 113, 60),
    YELLOW(255, 241, 0),
    GREEN(16, 124, 16),
    TEAL(0, 178, 148),
    OLIVE(133, 133, 0),
    BLUE(0, 120, 212),
    PURPLE(135, 100, 184),
    CRANBERRY(196, 38, 80),
    STEEL(125, 146, 160),
    DARK_STEEL(74, 91, 104),
    GRAY(160, 160, 160),
    DARK_GRAY(100, 100, 100),
    BLACK(0, 0, 0),
    DARK_RED(164, 38, 44),
    DARK_ORANGE(202, 80, 16),
    DARK_BROWN(120, 78, 42),
    DARK_YELLOW(193, 156, 0),
    DARK_GREEN(11, 90, 11),
    DARK_TEAL(0, 120, 100),
    DARK_OLIVE(90, 90, 0),
    DARK_BLUE(0, 69, 140),
    DARK_PURPLE(92, 46, 145),
    DARK_CRANBERRY(128, 0, 64)
}
