/*
 * Pairs each angle-bracket tag string with an Adventure named color, or with null for the
 * decoration and reset tags, which carry no color. toString yields the tag, and isColor separates
 * the two groups.
 */
package at.solmerel.pylonwars.util;

import net.kyori.adventure.text.format.NamedTextColor;

public enum Colors {
    BLACK("<black>", NamedTextColor.BLACK),
    DARK_BLUE("<dark_blue>", NamedTextColor.DARK_BLUE),
    DARK_GREEN("<dark_green>", NamedTextColor.DARK_GREEN),
    DARK_AQUA("<dark_aqua>", NamedTextColor.DARK_AQUA),
    DARK_RED("<dark_red>", NamedTextColor.DARK_RED),
    DARK_PURPLE("<dark_purple>", NamedTextColor.DARK_PURPLE),
    GOLD("<gold>", NamedTextColor.GOLD),
    GRAY("<gray>", NamedTextColor.GRAY),
    DARK_GRAY("<dark_gray>", NamedTextColor.DARK_GRAY),
    BLUE("<blue>", NamedTextColor.BLUE),
    GREEN("<green>", NamedTextColor.GREEN),
    AQUA("<aqua>", NamedTextColor.AQUA),
    RED("<red>", NamedTextColor.RED),
    LIGHT_PURPLE("<light_purple>", NamedTextColor.LIGHT_PURPLE),
    YELLOW("<yellow>", NamedTextColor.YELLOW),
    WHITE("<white>", NamedTextColor.WHITE),

    /**
     * Entries from here on have a null color, so callers should check isColor before relying on
     * textColor.
     */
    OBFUSCATED("<obfuscated>", null),
    BOLD("<bold>", null),
    STRIKETHROUGH("<strikethrough>", null),
    /**
     * The tag spells "underlined" even though the constant is UNDERLINE.
     */
    UNDERLINE("<underlined>", null),
    ITALIC("<italic>", null),
    RESET("<reset>", null),
    ;

    private final String tag;
    private final NamedTextColor textColor;

    Colors(String tag, NamedTextColor textColor) {
        this.tag = tag;
        this.textColor = textColor;
    }

    /**
     * Returns null for the decoration and reset entries.
     */
    public NamedTextColor textColor() {
        return textColor;
    }

    public boolean isColor() {
        return textColor != null;
    }

    /**
     * Concatenating a constant inserts its tag, e.g. RED + "x" gives "<red>x".
     */
    @Override
    public String toString() {
        return tag;
    }
}
