// Stand-in for Paper's API (org.bukkit.scoreboard): only the members Pylon Wars calls.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
