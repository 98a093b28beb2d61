// Stand-in for Paper's API (org.bukkit.potion): only the members Pylon Wars calls.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Paper keeps effect types in a registry; each constant here is a keyed singleton. */
public abstract class PotionEffectType implements Keyed {
    public static final PotionEffectType SPEED = type("speed");
    public static final PotionEffectType SLOWNESS = type("slowness");
    public static final PotionEffectType HASTE = type("haste");
    public static final PotionEffectType MINING_FATIGUE = type("mining_fatigue");
    public static final PotionEffectType INSTANT_DAMAGE = type("instant_damage");
    public static final PotionEffectType NAUSEA = type("nausea");
    public static final PotionEffectType REGENERATION = type("regeneration");
    public static final PotionEffectType BLINDNESS = type("blindness");
    public static final PotionEffectType HUNGER = type("hunger");
    public static final PotionEffectType WEAKNESS = type("weakness");
    public static final PotionEffectType POISON = type("poison");
    public static final PotionEffectType WITHER = type("wither");
    public static final PotionEffectType GLOWING = type("glowing");
    public static final PotionEffectType LEVITATION = type("levitation");
    public static final PotionEffectType DARKNESS = type("darkness");
    public static final PotionEffectType WIND_CHARGED = type("wind_charged");
    public static final PotionEffectType WEAVING = type("weaving");
    public static final PotionEffectType OOZING = type("oozing");
    public static final PotionEffectType INFESTED = type("infested");

    /**
     * Builds each type from its minecraft: key alone, so the constants exist without a running
     * server; Paper instead looks each key up in the server's effect registry.
     */
    private static PotionEffectType type(String key) {
        return new Registered(NamespacedKey.minecraft(key));
    }

    private static final class Registered extends PotionEffectType {
        private final NamespacedKey key;

        Registered(NamespacedKey key) {
            this.key = key;
        }

        @Override
        public NamespacedKey getKey() { return key; }

        @Override
        public String toString() { return key.toString(); }
    }
}
