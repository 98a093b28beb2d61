// Stand-in for the Paper server: the item factory, choosing the meta kind by material.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;

public final class StandInItemFactory implements ItemFactory {
    @Override
    public StandInItemMeta getItemMeta(Material material) {
        if (material == null || material.isAir()) return null;
        return switch (material) {
            case COMPASS -> new StandInItemMeta.Compass();
            case WRITTEN_BOOK, WRITABLE_BOOK -> new StandInItemMeta.Book();
            // Every other material, potions and banners included, gets a plain meta here, whereas
            // Paper returns each one's own meta kind.
            default -> new StandInItemMeta();
        };
    }
}
