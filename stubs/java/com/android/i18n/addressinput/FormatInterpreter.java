package com.android.i18n.addressinput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for libaddressinput's FormatInterpreter (not served by a Maven registry): lays an address
 * out in the envelope lines of its country. A layout is a list of lines whose fields are S (street
 * lines), D (dependent locality), C (locality), A (administrative area) and Z (postal code); text
 * between fields is kept only when the fields on both sides are filled. Countries without a layout
 * of their own use the postal code before the locality, as most of Europe does.
 */
public final class FormatInterpreter {

    private static final String POSTCODE_FIRST = "S|D|Z C";
    private static final Map<String, String> LAYOUTS = new HashMap<>();

    static {
        LAYOUTS.put("US", "S|C, A Z");
        LAYOUTS.put("CA", "S|C A Z");
        LAYOUTS.put("AU", "S|C A Z");
        LAYOUTS.put("GB", "S|D|C|Z");
        LAYOUTS.put("IE", "S|D|C|A|Z");
        LAYOUTS.put("IT", "S|Z C A");
        LAYOUTS.put("ES", "S|Z C|A");
        LAYOUTS.put("BR", "S|D|C-A|Z");
        LAYOUTS.put("IN", "S|D|C Z|A");
        LAYOUTS.put("CN", "Z|A C|D|S");
        LAYOUTS.put("JP", "Z|A C|D|S");
    }

    public FormatInterpreter(FormOptions options) {
    }

    /**
     * The envelope lines of the address, without empty lines.
     */
    public List<String> getEnvelopeAddress(AddressData address) {
        String country = address.getPostalCountry() == null ? "" : address.getPostalCountry().toUpperCase(Locale.ROOT);
        // Countries outside this table get one postcode-first layout in this stub, whereas the
        // library takes a format for every region from its own region data.
        String layout = LAYOUTS.getOrDefault(country, POSTCODE_FIRST);
        List<String> lines = new ArrayList<>();
        for (String line : layout.split("\\|")) {
            if (line.equals("S")) {
                if (address.getAddress() != null) {
                    for (String street : address.getAddress().split("\n")) {
                        if (!street.trim().isEmpty()) {
                            lines.add(street.trim());
                        }
                    }
                }
                continue;
            }
            String text = fillLine(line, address);
            if (!text.isEmpty()) {
                lines.add(text);
            }
        }
        return lines;
    }

    /**
     * Replaces the fields of one line; a separator stays only between two filled fields.
     */
    private static String fillLine(String line, AddressData address) {
        StringBuilder result = new StringBuilder();
        String pendingSeparator = "";
        StringBuilder separator = new StringBuilder();
        for (char c : line.toCharArray()) {
            String value = field(c, address);
            if (value == null && "SDCAZ".indexOf(c) < 0) {
                separator.append(c);
                continue;
            }
            pendingSeparator = separator.toString();
            separator.setLength(0);
            if (value != null && !value.trim().isEmpty()) {
                if (result.length() > 0) {
                    result.append(pendingSeparator);
                }
                result.append(value.trim());
            }
        }
        return result.toString();
    }

    private static String field(char c, AddressData address) {
        switch (c) {
            case 'D':
                return address.getDependentLocality();
            case 'C':
                return address.getLocality();
            case 'A':
                return address.getAdministrativeArea();
            case 'Z':
                return address.getPostalCode();
            default:
                return null;
        }
    }
}
