// Stand-in for Paper's API (org.bukkit.potion): only the members Pylon Wars calls.
package org.bukkit.potion;

import java.util.List;

/** The base potion of a bottle or cloud, with the effects it brings. */
public enum PotionType {
    SWIFTNESS(List.of(new PotionEffect(PotionEffectType.SPEED, 3600, 0))),
    POISON(List.of(new PotionEffect(PotionEffectType.POISON, 900, 0))),
    SLOWNESS(List.of(new PotionEffect(PotionEffectType.SLOWNESS, 1800, 0))),
    WEAKNESS(List.of(new PotionEffect(PotionEffectType.WEAKNESS, 1800, 0)));

    private final List<PotionEffect> effects;

    PotionType(List<PotionEffect> effects) {
        this.effects = effects;
    }

    /**
     * Fixed lists here; Paper reads them from the server's potion data.
     */
    public List<PotionEffect> getPotionEffects() { return effects; }
}
