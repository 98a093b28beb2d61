// Stand-in for Paper's API (org.bukkit.entity): only the members Pylon Wars calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER,
    ZOMBIE,
    SKELETON,
    CREEPER,
    SPIDER,
    ENDERMAN,
    BLAZE,
    WARDEN,
    ENDER_DRAGON,
    WITHER,
    TNT,
    END_CRYSTAL,
    ITEM,
    ITEM_FRAME,
    FALLING_BLOCK,
    ARROW,
    POTION,
    AREA_EFFECT_CLOUD,
    ITEM_DISPLAY,
    TEXT_DISPLAY
}
