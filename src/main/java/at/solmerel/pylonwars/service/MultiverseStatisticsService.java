/*
 * Imports historical death counts from a shared Multiverse-Inventories statistics profile into the
 * plugin's Pylon death total. The constructor decides once whether the configured group qualifies
 * and stores the answer in enabled, which never changes afterwards. importDeathsAfterProfileLoad
 * schedules at most one delayed import per player. importCurrentProfile then reads the vanilla
 * DEATHS statistic and raises the stored count when the profile is higher.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Statistic;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Detects a Multiverse-Inventories group that explicitly shares vanilla statistics and imports its historical death totals. */
public final class MultiverseStatisticsService {
    private static final String GAME_STATISTICS = "game_statistics";
    private final PylonWarsPlugin plugin;
    private final String groupName;
    private final boolean enabled;
    /**
     * Players with an import already scheduled, so repeated calls before the task runs queue only
     * one import.
     */
    private final Set<UUID> pendingImports = new HashSet<>();

    public MultiverseStatisticsService(PylonWarsPlugin plugin) {
        this.plugin = plugin;
        this.groupName = plugin.getConfig().getString("statistics.multiverse-group", "pylon");
        // Detection reads groupName, so it must follow that assignment.
        this.enabled = detectSupportedGroup();
        if (enabled) plugin.getLogger().info("Multiverse-Inventories game_statistics detected for group '" + groupName + "'. Historical Pylon death counts will be imported when players enter a core Pylon world.");
    }

    /** Call after the plugin's own profile load; the import runs shortly afterwards so the Multiverse profile is in place. */
    public void importDeathsAfterProfileLoad(Player player) {
        if (!enabled || player == null || !plugin.getWorldService().isCoreWorld(player.getWorld())) return;
        // Set.add returns false when the UUID is already present, which skips a second scheduling.
        if (!pendingImports.add(player.getUniqueId())) return;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The UUID is cleared before importing so a later profile load can schedule again.
            pendingImports.remove(player.getUniqueId());
            importCurrentProfile(player);
        }, 2L);
    }

    private void importCurrentProfile(Player player) {
        // Rechecked because the player may have logged out or left the core worlds during the
        // two-tick delay.
        if (!player.isOnline() || !plugin.getWorldService().isCoreWorld(player.getWorld())) return;
        // Clamped at zero. The count only moves up: a profile of 12 against a stored 9 logs 3
        // imported deaths, while 9 against a stored 12 does nothing.
        int profileDeaths = Math.max(0, player.getStatistic(Statistic.DEATHS));
        int currentDeaths = plugin.getDatabase().getPylonDeaths(player.getUniqueId());
        if (profileDeaths <= currentDeaths) return;

        plugin.getDatabase().setPylonDeathsAtLeast(player.getUniqueId(), profileDeaths);
        plugin.getLogger().info("Imported " + (profileDeaths - currentDeaths) + " historical Pylon death(s) for " + player.getName() + " from Multiverse-Inventories group '" + groupName + "' (" + profileDeaths + " total).");
    }

    /** Checks the Multiverse-Inventories groups and config files for a group that shares game statistics across the core worlds. */
    private boolean detectSupportedGroup() {
        if (!plugin.getConfig().getBoolean("statistics.import-multiverse-deaths", true)) return false;
        if (groupName == null || groupName.isBlank()) {
            plugin.getLogger().warning("Multiverse death import is enabled but statistics.multiverse-group is empty.");
            return false;
        }
        Plugin inventories = plugin.getServer().getPluginManager().getPlugin("Multiverse-Inventories");
        if (inventories == null || !inventories.isEnabled()) return false;

        File groupsFile = new File(inventories.getDataFolder(), "groups.yml");
        YamlConfiguration groups = YamlConfiguration.loadConfiguration(groupsFile);
        // The section is looked up under groups.<name> with the configured name exactly as
        // written, so its case must match the file.
        ConfigurationSection group = groups.getConfigurationSection("groups." + groupName);
        if (group == null) {
            plugin.getLogger().warning("Multiverse-Inventories group '" + groupName + "' was not found. Historical Pylon death import is disabled.");
            return false;
        }
        // Both sides are lower-cased so world matching ignores case; the group may list extra
        // worlds beyond the three core ones.
        Set<String> worlds = lowerCaseSet(group.getStringList("worlds"));
        Set<String> expectedWorlds = Set.of(
                plugin.getWorldService().getPrimaryWorldName().toLowerCase(Locale.ROOT),
                plugin.getWorldService().getDefaultNetherWorldName().toLowerCase(Locale.ROOT),
                plugin.getWorldService().getDefaultEndWorldName().toLowerCase(Locale.ROOT));
        if (!worlds.containsAll(expectedWorlds)) {
            plugin.getLogger().warning("Multiverse-Inventories group '" + groupName + "' does not contain all three core Pylon worlds. Historical death import is disabled.");
            return false;
        }
        Set<String> shares = lowerCaseSet(group.getStringList("shares"));
        // Besides game_statistics itself, the catch-all entries all and * also count as sharing
        // statistics.
        if (!shares.contains(GAME_STATISTICS) && !shares.contains("all") && !shares.contains("*")) {
            plugin.getLogger().warning("Multiverse-Inventories group '" + groupName + "' does not share game_statistics. Historical death import is disabled.");
            return false;
        }

        File configFile = new File(inventories.getDataFolder(), "config.yml");
        YamlConfiguration inventoriesConfig = YamlConfiguration.loadConfiguration(configFile);
        // The share must also be switched on in the inventories plugin's config.yml under
        // shares.use_optionals, compared ignoring case.
        boolean statisticsEnabled = inventoriesConfig.getStringList("shares.use_optionals").stream().anyMatch(GAME_STATISTICS::equalsIgnoreCase);
        if (!statisticsEnabled) {
            plugin.getLogger().warning("Multiverse-Inventories game_statistics is not enabled as an optional share. Historical death import is disabled.");
            return false;
        }
        return true;
    }

    private Set<String> lowerCaseSet(List<String> values) {
        Set<String> result = new HashSet<>();
        // Null entries are dropped rather than lower-cased.
        for (String value : values) if (value != null) result.add(value.toLowerCase(Locale.ROOT));
        return result;
    }
}
