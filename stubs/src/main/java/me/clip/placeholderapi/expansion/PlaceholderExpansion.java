// Stand-in for PlaceholderAPI's API: only the members Pylon Wars calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** Answers %identifier_params% placeholders. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** True keeps the expansion registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** Hands the expansion to PlaceholderAPI; false if it cannot register or its identifier is taken. */
    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }

    /** The value for params, or null when the placeholder is unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        // Always null in this stub; PlaceholderAPI's own default forwards to onPlaceholderRequest,
        // which returns null unless overridden.
        return null;
    }
}
