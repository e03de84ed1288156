/*
 * Builds a table from GeneralLanguage constants to fixed case numbers 1 to 9, filled once when the
 * class loads, so a switch can branch on an int. Each entry is indexed by the constant's ordinal,
 * and any constant not listed keeps the default 0.
 */
package unnamed;

import com.prilelia.desktop.persistency.PropertyUtils.GeneralLanguage;

final class GeneralLanguageSwitchMap {

    /** Maps each GeneralLanguage ordinal to its switch case index. */
    static final int[] generalLanguageOrdinals = new int[GeneralLanguage.values().length];

    static {
        // Each assignment has its own try, so a constant missing from the enum at run time leaves
        // its slot 0 without stopping later entries or failing class loading.
        try {
            generalLanguageOrdinals[GeneralLanguage.ENGLISH.ordinal()] = 1;
        } catch (final NoSuchFieldError e) {
        }
        try {
            generalLanguageOrdinals[GeneralLanguage.GERMAN.ordinal()] = 2;
        } catch (final NoSuchFieldError e) {
        }
        try {
            generalLanguageOrdinals[GeneralLanguage.FRENCH.ordinal()] = 3;
        } catch (final NoSuchFieldError e) {
        }
        try {
            generalLanguageOrdinals[GeneralLanguage.ITALIAN.ordinal()] = 4;
        } catch (final NoSuchFieldError e) {
        }
        try {
            generalLanguageOrdinals[GeneralLanguage.POLISH.ordinal()] = 5;
        } catch (final NoSuchFieldError e) {
        }
        try {
            generalLanguageOrdinals[GeneralLanguage.PORTUGUESE_BRAZIL.ordinal()] = 6;
        } catch (final NoSuchFieldError e) {
        }
        try {
            generalLanguageOrdinals[GeneralLanguage.SPANISH.ordinal()] = 7;
        } catch (final NoSuchFieldError e) {
        }
        try {
            generalLanguageOrdinals[GeneralLanguage.JAPANESE.ordinal()] = 8;
        } catch (final NoSuchFieldError e) {
        }
        try {
            // Nine constants are mapped, so non-zero values run from 1 to 9.
            generalLanguageOrdinals[GeneralLanguage.CHINESE_SIMPLIFIED.ordinal()] = 9;
        } catch (final NoSuchFieldError e) {
        }
    }
}
