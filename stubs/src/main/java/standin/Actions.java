// Stand-in for the Paper server: the console's player actions (move, place, break, use, click, hit, damage, kill, portal, throw, inv) and give/tp/block/entities.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionType;

public final class Actions {
    private Actions() { }

    /** One `NAME verb args` line; false for an unknown verb. Bad arguments throw IllegalArgumentException (printed by the console). */
    public static boolean run(StandInServer server, StandInPlayer player, String verb, String[] args) {
        switch (verb.toLowerCase(Locale.ROOT)) {
            case "move" -> move(player, args);
            case "place" -> place(server, player, material(arg(args, 0, "place MATERIAL X Y Z")), num(args, 1), num(args, 2), num(args, 3));
            case "break" -> breakBlock(server, player, num(args, 0), num(args, 1), num(args, 2));
            case "use" -> use(server, player, arg(args, 0, "use MATERIAL|hand [X Y Z]"), args);
            case "click" -> click(server, player, (int) num(args, 0));
            case "hit" -> hit(server, player, arg(args, 0, "hit PLAYER [DAMAGE]"), args.length > 1 ? num(args, 1) : 1.0);
            case "damage" -> damage(player, arg(args, 0, "damage CAUSE AMOUNT"), num(args, 1));
            case "kill" -> kill(server, player, arg(args, 0, "kill ENTITY_TYPE"));
            case "portal" -> portal(server, player, arg(args, 0, "portal nether|end"));
            case "throw" -> throwPotion(player, arg(args, 0, "throw SPLASH_POTION|LINGERING_POTION TYPE X Y Z"),
                    PotionType.valueOf(arg(args, 1, "throw SPLASH_POTION|LINGERING_POTION TYPE X Y Z").toUpperCase(Locale.ROOT)), num(args, 2), num(args, 3), num(args, 4));
            case "inv" -> inv(server, player);
            default -> { return false; }
        }
        return true;
    }

    private static String arg(String[] args, int index, String usage) {
        if (index >= args.length) throw new IllegalArgumentException("Usage: NAME " + usage);
        return args[index];
    }

    private static double num(String[] args, int index) {
        if (index >= args.length) throw new IllegalArgumentException("Missing number (argument " + (index + 1) + ")");
        return Double.parseDouble(args[index]);
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("Unknown material " + name);
        return material;
    }

    // Server-level lines

    public static void give(StandInServer server, StandInPlayer player, String materialName, int amount) {
        Material material = material(materialName);
        if (!material.isItem() || material.isAir()) throw new IllegalArgumentException(material + " is not an item");
        for (ItemStack leftover : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
        server.print("[console] Gave " + amount + " " + material + " to " + player.getName());
    }

    /** args: WORLD X Y Z [YAW PITCH]; the teleport has cause COMMAND. */
    public static void tp(StandInServer server, StandInPlayer player, String[] args) {
        StandInWorld world = loadedWorld(server, arg(args, 0, "tp NAME WORLD X Y Z [YAW PITCH]"));
        float yaw = args.length > 5 ? (float) num(args, 4) : player.getLocation().getYaw();
        float pitch = args.length > 5 ? (float) num(args, 5) : player.getLocation().getPitch();
        player.teleport(new Location(world, num(args, 1), num(args, 2), num(args, 3), yaw, pitch), TeleportCause.COMMAND);
    }

    public static void block(StandInServer server, String worldName, int x, int y, int z) {
        StandInWorld world = loadedWorld(server, worldName);
        Material type = world.getBlockAt(x, y, z).getType();
        String extra = type == Material.RESPAWN_ANCHOR ? " charges=" + world.anchorCharges(x, y, z) : "";
        server.print(world.getName() + " " + x + " " + y + " " + z + ": " + type + extra);
    }

    /** One line per entity: type, location, tags and text (display text or item, a player's name). */
    public static void entities(StandInServer server, String worldName) {
        StandInWorld world = loadedWorld(server, worldName);
        for (var entity : world.getEntities()) {
            Location at = entity.getLocation();
            String text = entity instanceof Player player ? player.getName() : ((StandInEntity) entity).describe();
            server.print(String.format(Locale.ROOT, "%s %.1f %.1f %.1f %s%s", entity.getType(), at.getX(), at.getY(), at.getZ(),
                    entity.getScoreboardTags().isEmpty() ? "" : entity.getScoreboardTags() + " ", text).stripTrailing());
        }
    }

    static StandInWorld loadedWorld(StandInServer server, String name) {
        StandInWorld world = server.world(name);
        if (world == null) throw new IllegalArgumentException("No world named " + name + " is loaded");
        return world;
    }

    // Player actions

    /** PlayerMoveEvent; unless cancelled the player moves to its (possibly changed) target. */
    private static void move(StandInPlayer player, String[] args) {
        Location from = player.getLocation();
        float yaw = args.length > 4 ? (float) num(args, 3) : from.getYaw(), pitch = args.length > 4 ? (float) num(args, 4) : from.getPitch();
        Location to = new Location(from.getWorld(), num(args, 0), num(args, 1), num(args, 2), yaw, pitch);
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        player.server().getPluginManager().callEvent(event);
        if (!event.isCancelled() && event.getTo() != null && !player.isDead()) player.moveTo(event.getTo(), false);
    }

    /** Holds the first stack of the material, sets the block, fires BlockPlaceEvent, and undoes or uses up one item (End Crystals and item frames are entities). */
    private static void place(StandInServer server, StandInPlayer player, Material material, double x, double y, double z) {
        boolean entity = material == Material.END_CRYSTAL || material == Material.ITEM_FRAME;
        if (!material.isBlock() && !entity) throw new IllegalArgumentException(material + " cannot be placed");
        ItemStack hand = player.getInventory().hold(material);
        if (hand == null) throw new IllegalArgumentException(player.getName() + " has no " + material);
        StandInBlock block = player.getWorld().getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        Material replaced = block.getType();
        if (entity) {
            placeEntity(player, hand, block);
            return;
        }
        // Only air, water or lava may be replaced, at any distance from the player; the game also
        // lets a player place into replaceable blocks such as short grass, but only within reach.
        if (!replaced.isAir() && replaced != Material.WATER && replaced != Material.LAVA) throw new IllegalArgumentException("The block there is " + replaced);
        block.setType(material, true);
        BlockPlaceEvent event = new BlockPlaceEvent(block, hand, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            if (block.getType() == material) block.setType(replaced, false);
        } else if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
        }
    }

    /** An End Crystal stands on top of obsidian or bedrock, an item frame hangs in the empty block; each uses up one item. */
    private static void placeEntity(StandInPlayer player, ItemStack hand, StandInBlock block) {
        boolean crystal = hand.getType() == Material.END_CRYSTAL;
        Material type = block.getType();
        if (crystal && (type != Material.OBSIDIAN && type != Material.BEDROCK || !block.getRelative(BlockFace.UP).getType().isAir())) {
            throw new IllegalArgumentException("An End Crystal needs obsidian or bedrock with room above");
        }
        if (!crystal && !type.isAir()) throw new IllegalArgumentException("The block there is " + type);
        // The entity appears with no place event, and the frame needs no wall to hang on; Paper
        // fires EntityPlaceEvent for a placed End Crystal and HangingPlaceEvent for an item frame
        // hung on a block face.
        StandInEntity placed = block.getWorld().spawn(block.getLocation().add(0.5, crystal ? 1 : 0, 0.5), crystal ? EntityType.END_CRYSTAL : EntityType.ITEM_FRAME);
        if (placed.isValid() && player.getGameMode() != org.bukkit.GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
    }

    private static void breakBlock(StandInServer server, StandInPlayer player, double x, double y, double z) {
        StandInBlock block = player.getWorld().getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        if (block.getType().isAir()) throw new IllegalArgumentException("There is no block to break there");
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        // Only the block changes: the event's drop setting is not read here, whereas Paper drops
        // the block's items unless a listener turns that off.
        if (!event.isCancelled()) block.setType(Material.AIR, true);
    }

    /**
     * A right click with the item (or the current hand) on a block (face UP) or on air. Unless
     * cancelled, the block does what vanilla does: a container opens, glowstone charges an anchor,
     * a bed in the Overworld or a charged anchor in the Nether sets the respawn point (elsewhere it
     * explodes with power 5), flint and steel primes TNT (lit by the player), an empty bucket takes
     * water or lava, a lava bucket or flint and steel pours lava or lights fire above the block.
     */
    private static void use(StandInServer server, StandInPlayer player, String what, String[] args) {
        ItemStack item;
        if (what.equalsIgnoreCase("hand")) {
            item = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
        } else {
            Material material = material(what);
            item = player.getInventory().hold(material);
            if (item == null) throw new IllegalArgumentException(player.getName() + " has no " + material);
        }
        StandInBlock block = args.length > 3 ? player.getWorld().getBlockAt((int) Math.floor(num(args, 1)), (int) Math.floor(num(args, 2)), (int) Math.floor(num(args, 3))) : null;
        PlayerInteractEvent event = new PlayerInteractEvent(player, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK, item, block, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || block == null) return;
        Material type = block.getType();
        if (block.getState(false) instanceof Container container) {
            player.openInventory(container.getInventory());
        } else if (type == Material.RESPAWN_ANCHOR) {
            StandInWorld world = block.getWorld();
            int charges = world.anchorCharges(block.getX(), block.getY(), block.getZ());
            if (item != null && item.getType() == Material.GLOWSTONE && charges < 4) {
                world.setAnchorCharges(block.getX(), block.getY(), block.getZ(), charges + 1);
                // One glowstone is used up even in creative mode, where the game keeps the item.
                item.setAmount(item.getAmount() - 1);
            } else if (charges > 0 && world.getEnvironment() == World.Environment.NETHER) {
                player.setRespawnLocation(block.getLocation());
                player.sendMessage(Component.text("Respawn point set"));
            } else if (charges > 0) {
                world.explode(block, 5);
            }
        } else if (Tag.BEDS.isTagged(type) && block.getWorld().getEnvironment() != World.Environment.NORMAL) {
            block.getWorld().explode(block, 5);
        } else if (Tag.BEDS.isTagged(type)) {
            player.setRespawnLocation(block.getLocation());
            player.sendMessage(Component.text("Respawn point set"));
        } else if (type == Material.TNT && item != null && item.getType() == Material.FLINT_AND_STEEL) {
            // The TNT is primed at once, with no TNTPrimeEvent and no wear on the flint and steel;
            // Paper fires that event first, and a survival player's tool loses durability.
            block.setType(Material.AIR);
            block.getWorld().spawn(block.getLocation().add(0.5, 0, 0.5), TNTPrimed.class, tnt -> tnt.setSource(player));
        } else if (item != null && item.getType() == Material.BUCKET && (type == Material.WATER || type == Material.LAVA)) {
            fill(server, player, item, block);
        } else if (item != null && (item.getType() == Material.LAVA_BUCKET || item.getType() == Material.FLINT_AND_STEEL)) {
            pour(server, player, item, block.getRelative(BlockFace.UP));
        }
    }

    /** An empty bucket takes the fluid (PlayerBucketFillEvent): the block becomes air, one bucket a water or lava bucket. */
    private static void fill(StandInServer server, StandInPlayer player, ItemStack bucket, Block block) {
        PlayerBucketFillEvent event = new PlayerBucketFillEvent(player, block, Material.BUCKET);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        ItemStack filled = new ItemStack(block.getType() == Material.WATER ? Material.WATER_BUCKET : Material.LAVA_BUCKET);
        block.setType(Material.AIR);
        // The empty bucket is used up whatever the game mode, whereas in creative the game keeps
        // it.
        bucket.setAmount(bucket.getAmount() - 1);
        if (bucket.getAmount() <= 0) player.getInventory().setItemInMainHand(filled);
        else for (ItemStack leftover : player.getInventory().addItem(filled).values()) player.getWorld().dropItemNaturally(player.getLocation(), leftover);
    }

    /** A lava bucket empties (PlayerBucketEmptyEvent) or flint and steel lights fire (BlockIgniteEvent) on the block above. */
    private static void pour(StandInServer server, StandInPlayer player, ItemStack item, Block target) {
        if (!target.getType().isAir()) return;
        boolean lava = item.getType() == Material.LAVA_BUCKET;
        Event event = lava ? new PlayerBucketEmptyEvent(player, target, Material.LAVA_BUCKET)
                : new BlockIgniteEvent(target, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, player, null);
        server.getPluginManager().callEvent(event);
        if (((Cancellable) event).isCancelled()) return;
        target.setType(lava ? Material.LAVA : Material.FIRE);
        // The lava bucket becomes an empty one in every game mode; in creative the game keeps the
        // full bucket.
        if (lava) player.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
    }

    /** InventoryClickEvent on a raw slot of the open window (a left click). */
    private static void click(StandInServer server, StandInPlayer player, int rawSlot) {
        StandInInventory.View view = player.openView;
        if (view == null) throw new IllegalArgumentException(player.getName() + " has no inventory open");
        if (rawSlot < 0 || rawSlot >= view.countSlots()) throw new IllegalArgumentException("No slot " + rawSlot + " in the open inventory");
        // Only the event fires: nothing is picked up or moved afterwards, even when no listener
        // cancels it, whereas the server carries out the click.
        server.getPluginManager().callEvent(new InventoryClickEvent(player, view.getTopInventory(), rawSlot));
    }

    private static void hit(StandInServer server, StandInPlayer attacker, String victimName, double damage) {
        if (victimName.equalsIgnoreCase("END_CRYSTAL")) {
            hitCrystal(attacker, damage);
            return;
        }
        StandInPlayer victim = server.player(victimName);
        if (victim == null) throw new IllegalArgumentException(victimName + " is not online");
        // Sharing a world and being alive is enough here, and the damage is used as given, with no
        // reach limit or attack-cooldown scaling as the game applies.
        if (victim.getWorld() != attacker.getWorld() || victim.isDead()) throw new IllegalArgumentException(victimName + " cannot be hit from here");
        victim.damage(new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                new StandInLivingEntity.Source(attacker), damage));
    }

    /** The nearest End Crystal within reach (4 blocks to its centre) takes the hit, and explodes unless it is cancelled. */
    private static void hitCrystal(StandInPlayer attacker, double damage) {
        Location at = attacker.getLocation();
        StandInEntity.Crystal crystal = attacker.getWorld().entities.stream()
                .filter(entity -> entity instanceof StandInEntity.Crystal && entity.isValid() && entity.getLocation().distance(at) <= 4)
                .map(StandInEntity.Crystal.class::cast).min(Comparator.comparingDouble(entity -> entity.getLocation().distance(at)))
                .orElseThrow(() -> new IllegalArgumentException("No End Crystal within reach of " + attacker.getName()));
        crystal.damage(new EntityDamageByEntityEvent(attacker, crystal, EntityDamageEvent.DamageCause.ENTITY_ATTACK, new StandInLivingEntity.Source(attacker), damage));
    }

    /** Environmental damage; lava and fire also set the player burning, as in vanilla. */
    private static void damage(StandInPlayer player, String causeName, double amount) {
        EntityDamageEvent.DamageCause cause = EntityDamageEvent.DamageCause.valueOf(causeName.toUpperCase(Locale.ROOT));
        boolean hurt = player.damage(new EntityDamageEvent(player, cause, new StandInLivingEntity.Source(null), amount));
        if (hurt && !player.isDead() && (cause == EntityDamageEvent.DamageCause.LAVA || cause == EntityDamageEvent.DamageCause.FIRE)) {
            player.setFireTicks(Math.max(player.getFireTicks(), cause == EntityDamageEvent.DamageCause.LAVA ? 300 : 160));
        }
    }

    /** Spawns the mob two blocks away and strikes it dead by the player's hand. */
    private static void kill(StandInServer server, StandInPlayer player, String typeName) {
        EntityType type = EntityType.valueOf(typeName.toUpperCase(Locale.ROOT));
        StandInEntity spawned = player.getWorld().spawn(player.getLocation().add(2, 0, 0), type);
        if (!(spawned instanceof StandInLivingEntity mob)) {
            spawned.remove();
            throw new IllegalArgumentException(type + " is not a living mob");
        }
        if (!mob.isValid()) throw new IllegalArgumentException("The " + type + " could not spawn");
        boolean died = mob.damage(new EntityDamageByEntityEvent(player, mob, EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                new StandInLivingEntity.Source(player), mob.getHealth())) && mob.isDead();
        if (!died) server.print("[error] The " + type + " survived");
    }

    /** PlayerPortalEvent with the vanilla target; unless cancelled the player goes to the event's target. */
    private static void portal(StandInServer server, StandInPlayer player, String kind) {
        boolean nether = netherPortal(kind);
        Location from = player.getLocation();
        PlayerPortalEvent event = new PlayerPortalEvent(player, from, portalTarget(server, from, nether), nether ? TeleportCause.NETHER_PORTAL : TeleportCause.END_PORTAL);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.moveTo(arrival(event.getTo(), nether), true);
    }

    static boolean netherPortal(String kind) {
        if (!kind.equalsIgnoreCase("nether") && !kind.equalsIgnoreCase("end")) throw new IllegalArgumentException("The portal is nether or end, not " + kind);
        return kind.equalsIgnoreCase("nether");
    }

    /**
     * The vanilla target of a portal at the location, or null when no target world is loaded:
     * nether portals scale 8:1 between WORLD and WORLD_nether, end portals lead to the
     * WORLD_the_end platform and back to WORLD's spawn.
     */
    static Location portalTarget(StandInServer server, Location from, boolean nether) {
        StandInWorld world = (StandInWorld) from.getWorld();
        String base = world.getName().replaceFirst("_(nether|the_end)$", "");
        if (nether) {
            boolean inNether = world.getEnvironment() == World.Environment.NETHER;
            StandInWorld target = server.world(inNether ? base : base + "_nether");
            double scale = inNether ? 8.0 : 1.0 / 8.0;
            // The player lands at the scaled coordinates themselves; the game instead sends them
            // to a nearby existing portal or builds a new one there.
            return target == null ? null : new Location(target, from.getX() * scale,
                    Math.max(target.getMinHeight() + 1, Math.min(target.getMaxHeight() - 2, from.getY())), from.getZ() * scale, from.getYaw(), from.getPitch());
        } else if (world.getEnvironment() == World.Environment.THE_END) {
            StandInWorld target = server.world(base);
            // Leaving the End always leads to the world spawn here, whereas the game sends a
            // player who has a bed or anchor respawn point to that point instead.
            return (target != null ? target : server.getWorlds().getFirst()).getSpawnLocation();
        }
        StandInWorld target = server.world(base + "_the_end");
        return target == null ? null : new Location(target, 100.5, 49, 0.5, 90f, 0f);
    }

    /** The portal event's target; an end portal into an End world builds the platform there first. */
    static Location arrival(Location to, boolean nether) {
        if (to == null || to.getWorld() == null) throw new IllegalArgumentException("The portal leads nowhere: no target world is loaded");
        if (to.getWorld() instanceof StandInWorld target && target.getEnvironment() == World.Environment.THE_END && !nether) buildEndPlatform(target);
        return to;
    }

    /** The player's potion lands at X Y Z: a splash potion splashes there at once, a lingering one leaves its cloud there. */
    private static void throwPotion(StandInPlayer player, String kind, PotionType type, double x, double y, double z) {
        // No potion item is needed or used up, and nothing flies from the player; in the game the
        // thrown potion leaves the hand outside creative and travels to where it lands.
        boolean lingering = kind.equalsIgnoreCase("LINGERING_POTION");
        if (!lingering && !kind.equalsIgnoreCase("SPLASH_POTION")) throw new IllegalArgumentException("Usage: NAME throw SPLASH_POTION|LINGERING_POTION TYPE X Y Z");
        Class<? extends Entity> entity = lingering ? AreaEffectCloud.class : ThrownPotion.class;
        Entity thrown = player.getWorld().spawn(new Location(player.getWorld(), x, y, z), entity, brew -> {
            ((StandInEntity.Brew) brew).setSource(player);
            ((StandInEntity.Brew) brew).setBasePotionType(type);
        });
        if (!lingering && thrown.isValid()) ((StandInEntity) thrown).tick();
    }

    /** The obsidian platform at 100 48 0 with room to stand, as vanilla builds it on arrival. */
    private static void buildEndPlatform(StandInWorld end) {
        for (int x = 98; x <= 102; x++) for (int z = -2; z <= 2; z++) {
            end.setType(x, 48, z, Material.OBSIDIAN);
            for (int y = 49; y <= 51; y++) end.setType(x, y, z, Material.AIR);
        }
    }

    /** Each non-empty slot: material, amount, plain name and lore, a written book's author and pages; the same for the open inventory. */
    private static void inv(StandInServer server, StandInPlayer player) {
        StandInPlayerInventory inventory = player.getInventory();
        StringBuilder state = new StringBuilder(player.getName() + " inventory (held slot " + inventory.getHeldItemSlot() + ", health " + player.getHealth());
        for (var effect : player.getActivePotionEffects()) state.append(", ").append(effect.getType().getKey().getKey()).append(' ').append(effect.getAmplifier() + 1);
        if (player.getFireTicks() > 0) state.append(", burning");
        server.print(state.append("):").toString());
        printSlots(server, inventory);
        StandInInventory.View view = player.openView;
        if (view != null) {
            server.print(player.getName() + " open: " + StandInPlayer.plain(view.title()) + " (" + view.getTopInventory().getSize() + " slots):");
            printSlots(server, view.getTopInventory());
        }
    }

    private static void printSlots(StandInServer server, StandInInventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            server.print("  " + slot + ": " + describe(item));
            if (!item.hasItemMeta() || !(item.getItemMeta() instanceof StandInItemMeta.Book book)) continue;
            if (book.author != null) server.print("    by " + StandInPlayer.plain(book.author));
            for (int page = 0; page < book.pages.size(); page++) {
                server.print("    page " + (page + 1) + ": " + StandInPlayer.plain(book.pages.get(page)).replaceAll("\\R", " / "));
            }
        }
    }

    static String describe(ItemStack item) {
        StringBuilder line = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta() && item.getItemMeta() instanceof StandInItemMeta meta) {
            Component name = meta.displayName() != null ? meta.displayName() : meta instanceof StandInItemMeta.Book book ? book.title() : null;
            if (name != null) line.append(" \"").append(StandInPlayer.plain(name)).append('"');
            List<Component> lore = meta.lore() == null ? new ArrayList<>() : meta.lore();
            for (Component text : lore) line.append(" | ").append(StandInPlayer.plain(text));
        }
        return line.toString();
    }
}
