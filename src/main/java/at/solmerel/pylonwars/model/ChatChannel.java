/*
 * Names the three chat channels and turns user input into one of them, falling back to a default
 * instead of failing.
 */
package at.solmerel.pylonwars.model;

import java.util.Locale;

public enum ChatChannel {
    GLOBAL,
    LOCAL,
    FACTION;

    /**
     * Matches the name ignoring case; null or an unknown name gives the fallback.
     */
    public static ChatChannel parse(String value, ChatChannel fallback) {
        if (value == null) return fallback;
        try {
            // Trims and upper-cases the input, so " Faction " becomes FACTION. Locale.ROOT keeps
            // the case mapping the same on every server locale. Aliases such as "l" do not match
            // here.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }
}
