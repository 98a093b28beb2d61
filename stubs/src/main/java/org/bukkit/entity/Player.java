// Stand-in for Paper's API (org.bukkit.entity): only the members Pylon Wars calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;

public interface Player extends HumanEntity, OfflinePlayer {
    Location getRespawnLocation();
    void playerListName(Component name);
    void playSound(Location location, Sound sound, float volume, float pitch);
    int getStatistic(Statistic statistic);
    void updateInventory();
}
