/*
 * Immutable faction record: id, display name, color, prefix, auto-assign flag.
 */
package at.solmerel.pylonwars.model;

import at.solmerel.pylonwars.util.Colors;

public record Faction(String id, String displayName, Colors color, String prefix, boolean autoAssign) {}
