// Stand-in for Paper's API (org.bukkit.entity): only the members Pylon Wars calls.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.BoundingBox;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    BoundingBox getBoundingBox();
    CompletableFuture<Boolean> teleportAsync(Location location);
    boolean isValid();
    boolean isDead();
    void remove();
    void setFireTicks(int ticks);
    void setInvulnerable(boolean flag);
    void setGlowing(boolean flag);
    void setPersistent(boolean persistent);
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    EntityDamageEvent getLastDamageCause();
}
