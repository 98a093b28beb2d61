/*
 * Supplies PlaceholderAPI values under the "pylonwars" identifier, resolving each request from the
 * player's faction and that faction's main pylon. Both are looked up once per request and shared
 * by the switch cases, and the pylon is only looked up when the player has a faction.
 */
package at.solmerel.pylonwars.hook;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PylonWarsExpansion extends PlaceholderExpansion {
    private final PylonWarsPlugin plugin;
    public PylonWarsExpansion(PylonWarsPlugin plugin) { this.plugin = plugin; }
    @Override public @NotNull String getIdentifier() { return "pylonwars"; }
    @Override public @NotNull String getAuthor() { return "ExampleAuthor"; }
    @Override public @NotNull String getVersion() { return plugin.getPluginMeta().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    /**
     * Param names are matched case-insensitively. Faction text falls back to an empty string and
     * pylon numbers to "0" ("none" for protection) when the player has no faction or no main
     * pylon. An unknown param returns null, which PlaceholderAPI treats as unhandled and leaves
     * the placeholder text as it was.
     */
    @Override public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) return "";
        UUID uuid = player.getUniqueId();
        Faction faction = plugin.getFactionService().getFaction(uuid);
        Pylon main = faction == null ? null : plugin.getPylonService().getMainPylon(faction.id());
        return switch (params.toLowerCase()) {
            case "faction" -> faction == null ? "" : faction.displayName();
            case "faction_id" -> faction == null ? "" : faction.id();
            case "leader" -> {
                UUID leader = faction == null ? null : plugin.getFactionService().getLeaderId(faction.id());
                yield leader == null ? "" : plugin.getFactionService().playerName(leader);
            }
            case "pylon_level" -> main == null ? "0" : Integer.toString(main.level());
            case "pylon_xp" -> main == null ? "0" : Integer.toString(main.xp());
            case "pylon_radius" -> main == null ? "0" : Integer.toString(plugin.getPylonService().getRadius(main));
            case "pylon_protection" -> main == null ? "none" : plugin.getPylonService().protectionText(main);
            case "upgrade_points" -> main == null ? "0" : Integer.toString(main.upgradePoints());
            case "kills" -> Integer.toString(plugin.getDatabase().getKills(uuid));
            case "deaths" -> Integer.toString(plugin.getDatabase().getDeaths(uuid));
            // Both names read the same pylon-death counter.
            case "pylon_deaths", "season_deaths" -> Integer.toString(plugin.getDatabase().getPylonDeaths(uuid));
            default -> null;
        };
    }
}
