package com.android.i18n.addressinput;

/**
 * Stand-in for libaddressinput's FormOptions (not served by a Maven registry): the options of an
 * address form. The contact editor only builds the default options, which hide no field.
 */
public final class FormOptions {
    private FormOptions() {
    }

    public static final class Builder {
        public FormOptions build() {
            return new FormOptions();
        }
    }
}
