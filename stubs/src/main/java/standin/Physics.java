// Stand-in for the Paper server: the console's world lines (flow, ignite, burn, piston, change, send); each fires Paper's event and, unless it is cancelled, changes the world as Paper does.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.PortalType;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityPortalEvent;

final class Physics {
    /** The most blocks a piston pushes. */
    private static final int PUSH_LIMIT = 12;

    private Physics() { }

    /** One world line; false for another verb. Bad arguments throw IllegalArgumentException (printed by the console). */
    static boolean run(StandInServer server, String[] words) {
        switch (words[0]) {
            case "flow" -> flow(server, block(server, words, 6, "flow WORLD X Y Z FACE"), BlockFace.valueOf(words[5].toUpperCase(Locale.ROOT)));
            case "ignite" -> ignite(server, block(server, words, 6, "ignite WORLD X Y Z CAUSE [SX SY SZ]"),
                    BlockIgniteEvent.IgniteCause.valueOf(words[5].toUpperCase(Locale.ROOT)), words.length > 8 ? block(server, words[1], words, 6) : null);
            case "burn" -> burn(server, block(server, words, 5, "burn WORLD X Y Z"));
            case "piston" -> piston(server, block(server, words, 7, "piston WORLD X Y Z FACE push|pull"), BlockFace.valueOf(words[5].toUpperCase(Locale.ROOT)),
                    words[6].equalsIgnoreCase("push"));
            case "change" -> change(server, block(server, words, 7, "change WORLD X Y Z MATERIAL ENTITY_TYPE"), words[5],
                    EntityType.valueOf(words[6].toUpperCase(Locale.ROOT)));
            case "send" -> send(server, words);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The block at words[2..4] of the world words[1], once the line has its count of words. */
    private static StandInBlock block(StandInServer server, String[] words, int count, String usage) {
        if (words.length < count) throw new IllegalArgumentException("Usage: " + usage);
        return block(server, words[1], words, 2);
    }

    private static StandInBlock block(StandInServer server, String world, String[] words, int from) {
        return Actions.loadedWorld(server, world).getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** Fires the event; true unless it was cancelled. */
    private static boolean call(StandInServer server, Event event) {
        server.getPluginManager().callEvent(event);
        return !((Cancellable) event).isCancelled();
    }

    /** The water or lava at the block flows into the empty block toward the face (not up): BlockFromToEvent; that block becomes the same fluid. */
    private static void flow(StandInServer server, StandInBlock from, BlockFace face) {
        Material fluid = from.getType();
        if (fluid != Material.WATER && fluid != Material.LAVA) throw new IllegalArgumentException("There is no water or lava there but " + fluid);
        if (face == BlockFace.UP) throw new IllegalArgumentException("Fluids do not flow up");
        Block to = from.getRelative(face);
        // Only air is accepted as the target here, while in the game fluids also flow into blocks
        // they wash away, such as torches or grass.
        if (!to.getType().isAir()) throw new IllegalArgumentException("The block there is " + to.getType());
        // The target becomes a full block of the fluid, which Bukkit's setType makes a source; in
        // the game a flowing block gets a lower fluid level instead.
        if (call(server, new BlockFromToEvent(from, to))) to.setType(fluid);
    }

    /** The empty block catches fire by the cause from the source block (BlockIgniteEvent) and becomes fire; TNT there is primed with no source instead. */
    private static void ignite(StandInServer server, StandInBlock block, BlockIgniteEvent.IgniteCause cause, Block source) {
        Material type = block.getType();
        if (!type.isAir() && type != Material.TNT) throw new IllegalArgumentException("The block there is " + type);
        // The event never names an igniting entity here, even for FLINT_AND_STEEL, where the game
        // passes the player who used it.
        if (!call(server, new BlockIgniteEvent(block, cause, null, source))) return;
        if (type == Material.TNT) {
            block.setType(Material.AIR);
            block.getWorld().spawn(block.getLocation().add(0.5, 0, 0.5), TNTPrimed.class);
        } else {
            block.setType(Material.FIRE);
        }
    }

    /** The block burns away: BlockBurnEvent; it becomes air. */
    private static void burn(StandInServer server, StandInBlock block) {
        if (block.getType().isAir()) throw new IllegalArgumentException("There is nothing to burn there");
        if (call(server, new BlockBurnEvent(block))) block.setType(Material.AIR);
    }

    /**
     * A piston at the block facing the face pushes the line of non-air blocks in front of it (up to
     * 12) one block on (BlockPistonExtendEvent), or pulls the block two in front back next to it
     * (BlockPistonRetractEvent, moving opposite the face).
     */
    private static void piston(StandInServer server, StandInBlock piston, BlockFace face, boolean push) {
        List<Block> moved = new ArrayList<>();
        if (push) {
            // Every non-air block counts as movable here; in the game obsidian, bedrock and
            // similar blocks stop the piston instead.
            for (Block next = piston.getRelative(face); !next.getType().isAir(); next = next.getRelative(face)) {
                if (moved.size() == PUSH_LIMIT) throw new IllegalArgumentException("A piston pushes at most " + PUSH_LIMIT + " blocks");
                moved.add(next);
            }
        } else {
            Block pulled = piston.getRelative(face).getRelative(face);
            // Every piston pulls here as a sticky piston does; in the game a plain piston retracts
            // without moving any block.
            if (!piston.getRelative(face).getType().isAir()) throw new IllegalArgumentException("The block in front of the piston is " + piston.getRelative(face).getType());
            if (!pulled.getType().isAir()) moved.add(pulled);
        }
        BlockPistonEvent event = push ? new BlockPistonExtendEvent(piston, moved, face) : new BlockPistonRetractEvent(piston, moved, face.getOppositeFace());
        if (!call(server, event)) return;
        for (Block block : moved.reversed()) {
            block.getRelative(event.getDirection()).setType(block.getType());
            block.setType(Material.AIR);
        }
    }

    /** An entity of the type standing at the block changes it to the material: EntityChangeBlockEvent. */
    private static void change(StandInServer server, StandInBlock block, String materialName, EntityType type) {
        Material material = Material.matchMaterial(materialName);
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Unknown block " + materialName);
        StandInEntity entity = StandInEntity.create(type, block.getWorld(), block.getLocation().add(0.5, 0, 0.5));
        if (call(server, new EntityChangeBlockEvent(entity, block))) block.setType(material);
    }

    /** `send ENTITY_TYPE WORLD X Y Z nether|end`: the entity spawns there and goes through the portal (EntityPortalEvent with the vanilla target). */
    private static void send(StandInServer server, String[] words) {
        if (words.length < 7) throw new IllegalArgumentException("Usage: send ENTITY_TYPE WORLD X Y Z nether|end");
        EntityType type = EntityType.valueOf(words[1].toUpperCase(Locale.ROOT));
        StandInWorld world = Actions.loadedWorld(server, words[2]);
        boolean nether = Actions.netherPortal(words[6]);
        StandInEntity entity = world.spawn(new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])), type);
        if (!entity.isValid()) throw new IllegalArgumentException("The " + type + " could not spawn");
        Location from = entity.getLocation();
        EntityPortalEvent event = new EntityPortalEvent(entity, from, Actions.portalTarget(server, from, nether), nether ? PortalType.NETHER : PortalType.ENDER);
        if (!call(server, event)) return;
        entity.teleport(Actions.arrival(event.getTo(), nether));
        Location to = entity.getLocation();
        server.print(String.format(Locale.ROOT, "* %s -> %s %.1f %.1f %.1f", type, to.getWorld().getName(), to.getX(), to.getY(), to.getZ()));
    }
}
