// Stand-in for Paper's API (org.bukkit.entity): only the members Pylon Wars calls.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
    ProjectileSource getSource();
    PotionType getBasePotionType();
    List<PotionEffect> getCustomEffects();
}
