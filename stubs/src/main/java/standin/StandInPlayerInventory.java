// Stand-in for the Paper server: a player's 41 slots (0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand) and the held slot.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    static final int OFF_HAND = 40;
    int heldSlot;

    StandInPlayerInventory(HumanEntity owner) {
        super(owner, 41, Component.text("Crafting"));
    }

    @Override
    int storageSize() { return 36; }

    @Override
    public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

    public int getHeldItemSlot() { return heldSlot; }

    @Override
    public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }

    @Override
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }

    private static ItemStack orAir(ItemStack stack) { return stack == null ? new ItemStack(Material.AIR) : stack; }

    /**
     * Puts the first stack of the material in the main hand: selects its hotbar slot, or swaps it
     * with the held slot. Returns the held stack, or null when the inventory has none.
     */
    ItemStack hold(Material material) {
        int found = -1;
        for (int slot = 0; slot < slots.length && found < 0; slot++) {
            ItemStack stack = getItem(slot);
            if (stack != null && stack.getType() == material) found = slot;
        }
        if (found < 0) return null;
        if (found <= 8) heldSlot = found;
        else {
            ItemStack held = slots[heldSlot];
            slots[heldSlot] = slots[found];
            slots[found] = held;
        }
        return getItem(heldSlot);
    }

    /** Empties every slot and returns what was in them. */
    java.util.List<ItemStack> takeAll() {
        java.util.List<ItemStack> taken = new java.util.ArrayList<>();
        for (int slot = 0; slot < slots.length; slot++) {
            ItemStack stack = getItem(slot);
            if (stack != null) taken.add(stack);
            slots[slot] = null;
        }
        return taken;
    }
}
