/*
 * Keeps one floating text display that lists the three highest bounties and the three latest
 * chronicle entries. The board position is saved in the database state key "wanted_board" as
 * world;x;y;z; the constructor restores it and starts a repeating refresh. refresh rewrites the
 * text when the display exists and spawns it again from the saved position when it does not, once
 * that chunk is loaded. Because the display is not saved with the world, refresh is what brings it
 * back after restarts or chunk unloads.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.scheduler.BukkitTask;

public final class WantedBoardService {
    private final PylonWarsPlugin plugin;
    private TextDisplay display;
    private Location boardLocation;
    private BukkitTask task;

    public WantedBoardService(PylonWarsPlugin plugin) {
        this.plugin = plugin;
        this.load();
        // The interval is floored at 5 seconds and then converted to ticks, so a setting of 3
        // gives 100 ticks and the default 10 gives 200.
        long period = Math.max(5L, plugin.getConfig().getLong("wanted-board.update-seconds", 10L)) * 20L;
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, period, period);
    }

    public void shutdown() {
        if (this.task != null) {
            this.task.cancel();
        }
        if (this.display != null && this.display.isValid()) {
            this.display.remove();
        }
    }

    public boolean isEnabled() {
        return this.plugin.getConfig().getBoolean("wanted-board.enabled", true);
    }

    /**
     * Does nothing for a location with no world or while the board is disabled; otherwise it saves
     * the position first and then spawns the display.
     */
    public void place(Location location) {
        if (location.getWorld() == null) {
            return;
        }
        if (!this.isEnabled()) {
            return;
        }
        this.plugin.getDatabase().setStateString("wanted_board", location.getWorld().getName() + ";" + location.getX() + ";" + location.getY() + ";" + location.getZ());
        this.spawn(location);
    }

    public void remove() {
        // A blank stored value makes load return early, so the board is not restored later.
        this.plugin.getDatabase().setStateString("wanted_board", "");
        this.boardLocation = null;
        if (this.display != null) {
            this.display.remove();
            this.display = null;
        }
    }

    /**
     * Leaves boardLocation unchanged when the saved value is blank, does not have four fields,
     * names a world that is not loaded, or has a coordinate that is not a number.
     */
    private void load() {
        String raw = this.plugin.getDatabase().getStateString("wanted_board", "");
        if (raw.isBlank()) {
            return;
        }
        String[] parts = raw.split(";");
        if (parts.length != 4) {
            return;
        }
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            return;
        }
        try {
            this.boardLocation = new Location(world, Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
        } catch (NumberFormatException ignored) {
        }
    }

    private void spawn(Location location) {
        this.boardLocation = location.clone();
        // Removes the previous display so only one board entity exists.
        if (this.display != null && this.display.isValid()) {
            this.display.remove();
        }
        // The text floats 1.8 blocks above the saved position.
        this.display = location.getWorld().spawn(location.clone().add(0.0, 1.8, 0.0), TextDisplay.class);
        this.display.setBillboard(Display.Billboard.CENTER);
        this.display.setSeeThrough(true);
        this.display.setShadowed(true);
        // Not persistent, so the entity is not saved with its chunk; refresh spawns it again when
        // it is missing.
        this.display.setPersistent(false);
        this.display.addScoreboardTag("pylonwars:wanted-board");
        this.refresh();
    }

    private void refresh() {
        // Turning the board off removes the entity but keeps boardLocation, so turning it back on
        // lets a later refresh spawn it again.
        if (!this.isEnabled()) {
            if (this.display != null && this.display.isValid()) {
                this.display.remove();
            }
            this.display = null;
            return;
        }
        if (this.display != null && this.display.isValid()) {
            StringBuilder text = new StringBuilder(Colors.DARK_RED + "MOST WANTED\n");
            List<DatabaseService.PlayerSummary> top = this.plugin.getDatabase().getTopBounties(3);
            if (top.isEmpty()) {
                text.append(Colors.GRAY).append("No active bounties");
            } else {
                for (DatabaseService.PlayerSummary player : top) {
                    Faction faction = this.plugin.getFactionService().getFaction(player.factionId());
                    text.append(Colors.WHITE).append(player.name()).append(faction == null ? "" : " [" + faction.displayName() + "]").append(Colors.RED).append("  ").append(player.bountyXp()).append(" XP").append(Colors.DARK_GRAY).append("  x").append(player.killStreak()).append("\n");
                }
            }
            text.append("\n").append(Colors.GOLD).append("Latest\n");
            List<DatabaseService.ChronicleEntry> entries = this.plugin.getDatabase().getChronicle(3);
            for (DatabaseService.ChronicleEntry entry : entries) {
                text.append(Colors.GRAY).append("• ").append(entry.message()).append("\n");
            }
            // trim drops the trailing newline left by the last chronicle line.
            this.display.text(Text.of(text.toString().trim()));
            return;
        }
        if (this.boardLocation == null) {
            // Tries the database again in case the world was not loaded when the constructor ran.
            this.load();
        }
        if (this.boardLocation == null || this.boardLocation.getWorld() == null) {
            return;
        }
        // Shifting block coordinates right by 4 gives chunk coordinates (block x 100 is chunk 6);
        // spawning waits until that chunk is loaded.
        if (!this.boardLocation.getWorld().isChunkLoaded(this.boardLocation.getBlockX() >> 4, this.boardLocation.getBlockZ() >> 4)) {
            return;
        }
        this.spawn(this.boardLocation);
    }
}
