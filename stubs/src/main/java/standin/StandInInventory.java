// Stand-in for the Paper server: an inventory of slots (menus, containers) and the view a player has open.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    /** Stacks live in the slots: getItem/getContents hand out the stacks themselves, as Paper's mirrors do. */
    final ItemStack[] slots;
    private final InventoryHolder holder;
    final Component title;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        if (size < 0 || size > 54) throw new IllegalArgumentException("Invalid inventory size " + size);
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title == null ? Component.text("Chest") : title;
    }

    /** Used by the server's createInventory. */
    public static Inventory create(InventoryHolder holder, int size, Component title) {
        if (size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9!");
        return new StandInInventory(holder, size, title);
    }

    /** Vanilla stack sizes of the items the plug-in hands out; a compass tracking a lodestone does not stack. */
    static int maxStack(ItemStack item) {
        if (item.hasItemMeta() && item.getItemMeta() instanceof StandInItemMeta.Compass compass && compass.lodestone != null) return 1;
        String name = item.getType().name();
        if (name.endsWith("_SWORD") || name.equals("SHIELD") || name.equals("TOTEM_OF_UNDYING") || name.equals("WRITABLE_BOOK")
                || name.endsWith("_BUCKET") || name.equals("FLINT_AND_STEEL") || name.endsWith("_BED")) return 1;
        if (name.endsWith("_BANNER") || name.equals("WRITTEN_BOOK") || name.equals("BUCKET")) return 16;
        // Any type not matched above stacks to 64 in this stub, so tools, armour, ender pearls and
        // snowballs fill to 64. Paper takes each item's own maximum instead: 1 for tools and
        // armour, 16 for pearls and snowballs.
        return 64;
    }

    public int getSize() { return slots.length; }

    /** Slots whose stack ran out (amount 0) count as empty. */
    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        if (stack != null && (stack.getAmount() <= 0 || stack.getType().isAir())) slots[index] = stack = null;
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = Objects.requireNonNull(items[i], "Item cannot be null");
            int remaining = item.getAmount(), max = maxStack(item);
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present == null || !present.isSimilar(item) || present.getAmount() >= max) continue;
                int moved = Math.min(remaining, max - present.getAmount());
                present.setAmount(present.getAmount() + moved);
                remaining -= moved;
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) != null) continue;
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(remaining, max));
                slots[slot] = placed;
                remaining -= placed.getAmount();
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(i, leftover);
            }
        }
        return leftovers;
    }

    /** The slots addItem fills and getStorageContents covers. */
    int storageSize() { return slots.length; }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    @Override
    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storageSize()); }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > storageSize()) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + storageSize() + " or less");
        for (int i = 0; i < storageSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public boolean contains(Material material) {
        for (ItemStack stack : getContents()) if (stack != null && stack.getType() == material) return true;
        return false;
    }

    @Override
    public InventoryHolder getHolder() { return holder; }

    /** The open window: this inventory on top of the player's own 36 storage slots. */
    record View(StandInInventory top) implements InventoryView {
        public StandInInventory getTopInventory() { return top; }
        Component title() { return top.title; }
        int countSlots() { return top.getSize() + 36; }
    }
}
