// Stand-in for the Paper server: a boss bar; a player shown the bar gets `[NAME] boss bar: TITLE`.
package standin;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class StandInBossBar implements BossBar {
    private final StandInServer server;
    private final Set<Player> players = new LinkedHashSet<>();
    private String title;
    private double progress = 1.0;
    BarColor color;
    BarStyle style;
    final Set<BarFlag> flags = new LinkedHashSet<>();

    public StandInBossBar(StandInServer server, String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.server = server;
        this.title = title;
        this.color = color;
        this.style = style;
        this.flags.addAll(List.of(flags));
    }

    @Override
    public void setTitle(String title) { this.title = title; }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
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
