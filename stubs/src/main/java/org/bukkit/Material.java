// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR(Kind.AIR), CAVE_AIR(Kind.TECHNICAL_AIR), VOID_AIR(Kind.TECHNICAL_AIR),

    STONE, GRASS_BLOCK, DIRT, COBBLESTONE, BEDROCK, OBSIDIAN, NETHERRACK, END_STONE, GLOWSTONE, MAGMA_BLOCK,
    OAK_LOG, GLASS, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, CACTUS, MELON, PUMPKIN,
    COAL_ORE, DEEPSLATE_COAL_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE, IRON_ORE, DEEPSLATE_IRON_ORE,
    GOLD_ORE, DEEPSLATE_GOLD_ORE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE, LAPIS_ORE, DEEPSLATE_LAPIS_ORE,
    EMERALD_ORE, DEEPSLATE_EMERALD_ORE, DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, NETHER_GOLD_ORE, NETHER_QUARTZ_ORE,
    ANCIENT_DEBRIS, BEACON, DRAGON_EGG, LODESTONE, RESPAWN_ANCHOR, TNT, CHEST, BARREL, FURNACE, HOPPER,
    PISTON, STICKY_PISTON,

    WATER(Kind.TECHNICAL), LAVA(Kind.TECHNICAL), FIRE(Kind.TECHNICAL), SOUL_FIRE(Kind.TECHNICAL),
    NETHER_PORTAL(Kind.TECHNICAL), END_PORTAL(Kind.TECHNICAL), END_GATEWAY(Kind.TECHNICAL),

    WHITE_BED, ORANGE_BED, MAGENTA_BED, LIGHT_BLUE_BED, YELLOW_BED, LIME_BED, PINK_BED, GRAY_BED,
    LIGHT_GRAY_BED, CYAN_BED, PURPLE_BED, BLUE_BED, BROWN_BED, GREEN_BED, RED_BED, BLACK_BED,
    WHITE_BANNER(Kind.PASSABLE), ORANGE_BANNER(Kind.PASSABLE), MAGENTA_BANNER(Kind.PASSABLE),
    LIGHT_BLUE_BANNER(Kind.PASSABLE), YELLOW_BANNER(Kind.PASSABLE), LIME_BANNER(Kind.PASSABLE),
    PINK_BANNER(Kind.PASSABLE), GRAY_BANNER(Kind.PASSABLE), LIGHT_GRAY_BANNER(Kind.PASSABLE),
    CYAN_BANNER(Kind.PASSABLE), PURPLE_BANNER(Kind.PASSABLE), BLUE_BANNER(Kind.PASSABLE),
    BROWN_BANNER(Kind.PASSABLE), GREEN_BANNER(Kind.PASSABLE), RED_BANNER(Kind.PASSABLE), BLACK_BANNER(Kind.PASSABLE),
    WHITE_WALL_BANNER(Kind.TECHNICAL), ORANGE_WALL_BANNER(Kind.TECHNICAL), MAGENTA_WALL_BANNER(Kind.TECHNICAL),
    LIGHT_BLUE_WALL_BANNER(Kind.TECHNICAL), YELLOW_WALL_BANNER(Kind.TECHNICAL), LIME_WALL_BANNER(Kind.TECHNICAL),
    PINK_WALL_BANNER(Kind.TECHNICAL), GRAY_WALL_BANNER(Kind.TECHNICAL), LIGHT_GRAY_WALL_BANNER(Kind.TECHNICAL),
    CYAN_WALL_BANNER(Kind.TECHNICAL), PURPLE_WALL_BANNER(Kind.TECHNICAL), BLUE_WALL_BANNER(Kind.TECHNICAL),
    BROWN_WALL_BANNER(Kind.TECHNICAL), GREEN_WALL_BANNER(Kind.TECHNICAL), RED_WALL_BANNER(Kind.TECHNICAL),
    BLACK_WALL_BANNER(Kind.TECHNICAL),

    COMPASS(Kind.ITEM), WRITTEN_BOOK(Kind.ITEM), WRITABLE_BOOK(Kind.ITEM), BUCKET(Kind.ITEM), WATER_BUCKET(Kind.ITEM),
    LAVA_BUCKET(Kind.ITEM), FLINT_AND_STEEL(Kind.ITEM), FIRE_CHARGE(Kind.ITEM), END_CRYSTAL(Kind.ITEM),
    COAL(Kind.ITEM), IRON_INGOT(Kind.ITEM), GOLD_INGOT(Kind.ITEM), NETHERITE_INGOT(Kind.ITEM), DIAMOND(Kind.ITEM),
    EMERALD(Kind.ITEM), BREAD(Kind.ITEM), ENDER_PEARL(Kind.ITEM), BLAZE_ROD(Kind.ITEM), BLAZE_POWDER(Kind.ITEM),
    NETHER_STAR(Kind.ITEM), TOTEM_OF_UNDYING(Kind.ITEM), ECHO_SHARD(Kind.ITEM), SHIELD(Kind.ITEM),
    IRON_SWORD(Kind.ITEM), DIAMOND_SWORD(Kind.ITEM);

    /** Which of the block/item/air/solid answers a constant gives. */
    private enum Kind {
        SOLID(true, true, false, true),
        PASSABLE(true, true, false, false),
        TECHNICAL(true, false, false, false),
        AIR(true, true, true, false),
        TECHNICAL_AIR(true, false, true, false),
        ITEM(false, true, false, false);

        final boolean block, item, air, solid;

        Kind(boolean block, boolean item, boolean air, boolean solid) {
            this.block = block;
            this.item = item;
            this.air = air;
            this.solid = solid;
        }
    }

    private final Kind kind;

    Material() { this(Kind.SOLID); }

    Material(Kind kind) { this.kind = kind; }

    public boolean isBlock() { return kind.block; }
    public boolean isItem() { return kind.item; }
    public boolean isAir() { return kind.air; }
    public boolean isSolid() { return kind.solid; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** Accepts "minecraft:stone", "Stone" or "oak log"; null when nothing matches. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String filtered = name.trim();
        if (filtered.startsWith("minecraft:")) filtered = filtered.substring("minecraft:".length());
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
