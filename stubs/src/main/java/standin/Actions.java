// Stand-in for the Paper server: the console's player actions (move, place, break, use, click, hit, damage, kill, portal, inv) and give/tp/block/entities.
package standin;

import java.util.ArrayList;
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
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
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
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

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

    private static StandInWorld loadedWorld(StandInServer server, String name) {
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

    /** Holds the first stack of the material, sets the block, fires BlockPlaceEvent, and undoes or uses up one item. */
    private static void place(StandInServer server, StandInPlayer player, Material material, double x, double y, double z) {
        if (!material.isBlock()) throw new IllegalArgumentException(material + " cannot be placed");
        ItemStack hand = player.getInventory().hold(material);
        if (hand == null) throw new IllegalArgumentException(player.getName() + " has no " + material);
        StandInBlock block = player.getWorld().getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        Material replaced = block.getType();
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

    private static void breakBlock(StandInServer server, StandInPlayer player, double x, double y, double z) {
        StandInBlock block = player.getWorld().getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        if (block.getType().isAir()) throw new IllegalArgumentException("There is no block to break there");
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) block.setType(Material.AIR, true);
    }

    /**
     * A right click with the item (or the current hand) on a block (face UP) or on air. Unless
     * cancelled, the block does what vanilla does: a container opens, glowstone charges an anchor,
     * a bed in the Overworld or a charged anchor in the Nether sets the respawn point, flint and
     * steel primes TNT (lit by the player), a lava bucket or flint and steel pours lava or lights
     * fire above the block.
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
                item.setAmount(item.getAmount() - 1);
            } else if (charges > 0 && world.getEnvironment() == World.Environment.NETHER) {
                player.setRespawnLocation(block.getLocation());
                player.sendMessage(Component.text("Respawn point set"));
            }
        } else if (Tag.BEDS.isTagged(type) && block.getWorld().getEnvironment() == World.Environment.NORMAL) {
            player.setRespawnLocation(block.getLocation());
            player.sendMessage(Component.text("Respawn point set"));
        } else if (type == Material.TNT && item != null && item.getType() == Material.FLINT_AND_STEEL) {
            block.setType(Material.AIR);
            block.getWorld().spawn(block.getLocation().add(0.5, 0, 0.5), TNTPrimed.class, tnt -> tnt.setSource(player));
        } else if (item != null && (item.getType() == Material.LAVA_BUCKET || item.getType() == Material.FLINT_AND_STEEL)) {
            pour(server, player, item, block.getRelative(BlockFace.UP));
        }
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
        if (lava) player.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
    }

    /** InventoryClickEvent on a raw slot of the open window (a left click). */
    private static void click(StandInServer server, StandInPlayer player, int rawSlot) {
        StandInInventory.View view = player.openView;
        if (view == null) throw new IllegalArgumentException(player.getName() + " has no inventory open");
        if (rawSlot < 0 || rawSlot >= view.countSlots()) throw new IllegalArgumentException("No slot " + rawSlot + " in the open inventory");
        server.getPluginManager().callEvent(new InventoryClickEvent(player, view.getTopInventory(), rawSlot));
    }

    private static void hit(StandInServer server, StandInPlayer attacker, String victimName, double damage) {
        StandInPlayer victim = server.player(victimName);
        if (victim == null) throw new IllegalArgumentException(victimName + " is not online");
        if (victim.getWorld() != attacker.getWorld() || victim.isDead()) throw new IllegalArgumentException(victimName + " cannot be hit from here");
        victim.damage(new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                new StandInLivingEntity.Source(attacker), damage));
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

    /**
     * PlayerPortalEvent with the vanilla target: nether portals scale 8:1 between WORLD and
     * WORLD_nether, end portals lead to the WORLD_the_end platform and back to WORLD's spawn.
     */
    private static void portal(StandInServer server, StandInPlayer player, String kind) {
        boolean nether = kind.equalsIgnoreCase("nether");
        if (!nether && !kind.equalsIgnoreCase("end")) throw new IllegalArgumentException("Usage: NAME portal nether|end");
        Location from = player.getLocation();
        StandInWorld world = player.getWorld();
        String base = world.getName().replaceFirst("_(nether|the_end)$", "");
        Location to = null;
        if (nether) {
            boolean inNether = world.getEnvironment() == World.Environment.NETHER;
            StandInWorld target = server.world(inNether ? base : base + "_nether");
            double scale = inNether ? 8.0 : 1.0 / 8.0;
            if (target != null) to = new Location(target, from.getX() * scale,
                    Math.max(target.getMinHeight() + 1, Math.min(target.getMaxHeight() - 2, from.getY())), from.getZ() * scale, from.getYaw(), from.getPitch());
        } else if (world.getEnvironment() == World.Environment.THE_END) {
            StandInWorld target = server.world(base);
            to = (target != null ? target : server.getWorlds().getFirst()).getSpawnLocation();
        } else {
            StandInWorld target = server.world(base + "_the_end");
            if (target != null) to = new Location(target, 100.5, 49, 0.5, 90f, 0f);
        }
        PlayerPortalEvent event = new PlayerPortalEvent(player, from, to, nether ? TeleportCause.NETHER_PORTAL : TeleportCause.END_PORTAL);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        if (event.getTo() == null || event.getTo().getWorld() == null) throw new IllegalArgumentException("The portal leads nowhere: no target world is loaded");
        if (event.getTo().getWorld() instanceof StandInWorld target && target.getEnvironment() == World.Environment.THE_END && !nether) buildEndPlatform(target);
        player.moveTo(event.getTo(), true);
    }

    /** The obsidian platform at 100 48 0 with room to stand, as vanilla builds it on arrival. */
    private static void buildEndPlatform(StandInWorld end) {
        for (int x = 98; x <= 102; x++) for (int z = -2; z <= 2; z++) {
            end.setType(x, 48, z, Material.OBSIDIAN);
            for (int y = 49; y <= 51; y++) end.setType(x, y, z, Material.AIR);
        }
    }

    /** Each non-empty slot: material, amount, plain name and lore; the same for the open inventory. */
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
            if (item != null) server.print("  " + slot + ": " + describe(item));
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
