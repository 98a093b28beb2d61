// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit;

/** Paper 1.21.4 keeps sounds in a registry; each constant here is a keyed singleton. */
public interface Sound extends Keyed {
    Sound BLOCK_BEACON_ACTIVATE = sound("block.beacon.activate");
    Sound BLOCK_END_PORTAL_SPAWN = sound("block.end_portal.spawn");
    Sound ENTITY_ENDER_DRAGON_GROWL = sound("entity.ender_dragon.growl");
    Sound UI_TOAST_CHALLENGE_COMPLETE = sound("ui.toast.challenge_complete");

    private static Sound sound(String key) {
        NamespacedKey namespacedKey = NamespacedKey.minecraft(key);
        return new Sound() {
            @Override
            public NamespacedKey getKey() { return namespacedKey; }

            @Override
            public String toString() { return namespacedKey.toString(); }
        };
    }
}
