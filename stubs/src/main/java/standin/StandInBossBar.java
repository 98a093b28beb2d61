// Stand-in for the Paper server: a boss bar; a player shown the bar gets `[NAME] boss bar: TITLE`.
package standin;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class StandInBossBar implements BossBar {
    private final StandInServer server;
    private final Set<Player> players = new LinkedHashSet<>();
    private String title;

    public StandInBossBar(StandInServer server, String title) {
        this.server = server;
        this.title = title;
    }

    @Override
    public void setTitle(String title) { this.title = title; }

    @Override
    public void setProgress(double progress) {
        // The value is only range-checked, as Bukkit does, and then dropped.
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
    }

    @Override
    public void addPlayer(Player player) {
        if (players.add(player)) server.print("[" + player.getName() + "] boss bar: " + title);
    }

    @Override
    public void removePlayer(Player player) { players.remove(player); }
    @Override
    public void removeAll() { players.clear(); }
}
