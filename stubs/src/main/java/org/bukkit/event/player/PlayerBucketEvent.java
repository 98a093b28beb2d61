// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    private final Block block;
    private final Material bucket;

    public PlayerBucketEvent(Player who, Block block, Material bucket) {
        super(who);
        this.block = block;
        this.bucket = bucket;
    }

    /** The block the fluid is placed into or taken from. */
    public final Block getBlock() {
        return block;
    }

    public Material getBucket() {
        return bucket;
    }
}
