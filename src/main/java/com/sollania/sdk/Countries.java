/*
 * Keeps each country's display name and two-letter code in declaration order, and lets the form
 * work by list position. names() builds the picker rows with each name at its ordinal, while
 * indexOf and nameAt map between a name and that position. Reordering the constants therefore
 * changes what each picker index means.
 */
package com.sollania.sdk;

/**
 * The countries a card can be linked in, with their ISO 3166 codes. The first is the form's
 * default.
 */
public enum Countries {
    UNITED_KINGDOM("United Kingdom", "GB"),
    IRELAND("Ireland", "IE"),
    UNITED_STATES("United States", "US"),
    SWEDEN("Sweden", "SE"),
    JAPAN("Japan", "JP");

    private final String displayName;
    private final String code;

    Countries(String displayName, String code) {
        this.displayName = displayName;
        this.code = code;
    }

    public static String[] names() {
        String[] names = new String[values().length];
        for (Countries country : values()) {
            // Writes by ordinal rather than by loop count, so names[0] holds UNITED_KINGDOM's
            // name.
            names[country.ordinal()] = country.displayName;
        }
        return names;
    }

    public static String nameAt(int index) {
        // An index outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
        return values()[index].displayName;
    }

    /**
     * @return the index of the country with this name, -1 when there is none.
     */
    public static int indexOf(String name) {
        for (Countries country : values()) {
            if (country.displayName.equals(name)) {
                return country.ordinal();
            }
        }
        return -1;
    }

    /**
     * @return the code of the country with this name, null when there is none.
     */
    public static String codeForName(String name) {
        int index = indexOf(name);
        // An unknown name gives -1 from indexOf, which becomes null here rather than an index
        // error.
        return index < 0 ? null : values()[index].code;
    }

    public static String codeOf(Countries country) {
        return country.code;
    }
}
