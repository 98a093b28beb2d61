// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR(Kind.AIR), STONE, GRASS_BLOCK, BEDROCK, OBSIDIAN, NETHERRACK, END_STONE, GLOWSTONE, MAGMA_BLOCK, CACTUS,
    MELON, PUMPKIN, COAL_ORE, DEEPSLATE_COAL_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE, IRON_ORE, DEEPSLATE_IRON_ORE,
    GOLD_ORE, DEEPSLATE_GOLD_ORE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE, LAPIS_ORE, DEEPSLATE_LAPIS_ORE, EMERALD_ORE,
    DEEPSLATE_EMERALD_ORE, DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, NETHER_GOLD_ORE, NETHER_QUARTZ_ORE, ANCIENT_DEBRIS,
    BEACON, DRAGON_EGG, LODESTONE, RESPAWN_ANCHOR, TNT, CHEST, BARREL, FURNACE, HOPPER, RED_BED,
    WHITE_BANNER(Kind.PASSABLE), RED_BANNER(Kind.PASSABLE),

    WATER(Kind.TECHNICAL), LAVA(Kind.TECHNICAL), FIRE(Kind.TECHNICAL),

    COMPASS(Kind.ITEM), WRITTEN_BOOK(Kind.ITEM), WRITABLE_BOOK(Kind.ITEM), BUCKET(Kind.ITEM), WATER_BUCKET(Kind.ITEM), LAVA_BUCKET(Kind.ITEM),
    FLINT_AND_STEEL(Kind.ITEM), END_CRYSTAL(Kind.ITEM), ITEM_FRAME(Kind.ITEM), IRON_INGOT(Kind.ITEM), GOLD_INGOT(Kind.ITEM),
    DIAMOND(Kind.ITEM), BREAD(Kind.ITEM), BLAZE_POWDER(Kind.ITEM), NETHER_STAR(Kind.ITEM),
    TOTEM_OF_UNDYING(Kind.ITEM), ECHO_SHARD(Kind.ITEM), SHIELD(Kind.ITEM), IRON_SWORD(Kind.ITEM);

    /** Which of the block/item/air/solid answers a constant gives. */
    private enum Kind {
        SOLID(true, true, false, true),
        PASSABLE(true, true, false, false),
        TECHNICAL(true, false, false, false),
        AIR(true, true, true, false),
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
        // A null name gives null in this stub, unlike Bukkit, which rejects it with an
        // IllegalArgumentException.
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
