// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    /**
     * Plain flag here; Bukkit maps cancelling to setResult(DENY) or DEFAULT.
     */
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    private final HumanEntity who;

    public InventoryInteractEvent(HumanEntity who, Inventory inventory) {
        super(inventory);
        this.who = who;
    }

    public final HumanEntity getWhoClicked() {
        return who;
    }
}
