// Stand-in for the Paper server: item metas (plain, compass, book) holding name, lore, model data and persistent data.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

public class StandInItemMeta implements ItemMeta {
    Component displayName;
    List<Component> lore;
    List<Float> modelFloats;
    StandInDataContainer data = new StandInDataContainer();

    public Component displayName() { return displayName; }
    @Override
    public void displayName(Component displayName) { this.displayName = displayName; }

    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        return new ModelData(modelFloats == null ? List.of() : modelFloats);
    }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        // Only the floats are kept here, and an empty float list clears the data. The flags,
        // strings and colours that a Paper component also carries are lost.
        modelFloats = component == null || component.getFloats().isEmpty() ? null : List.copyOf(component.getFloats());
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() { return data; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && other instanceof StandInItemMeta that
                && Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore)
                && Objects.equals(modelFloats, that.modelFloats) && data.equals(that.data);
    }

    @Override
    public int hashCode() { return Objects.hash(getClass(), displayName, lore, modelFloats, data); }

    /** A copy of the custom model data; it reaches the meta through setCustomModelDataComponent. */
    static final class ModelData implements CustomModelDataComponent {
        private List<Float> floats;
        ModelData(List<Float> floats) { this.floats = List.copyOf(floats); }
        @Override
        public List<Float> getFloats() { return floats; }
        @Override
        public void setFloats(List<Float> floats) { this.floats = List.copyOf(floats); }
    }

    public static final class Compass extends StandInItemMeta implements CompassMeta {
        Location lodestone;
        boolean tracked = true;

        @Override
        public void setLodestone(Location lodestone) { this.lodestone = lodestone == null ? null : lodestone.clone(); }
        @Override
        public void setLodestoneTracked(boolean tracked) { this.tracked = tracked; }

        @Override
        public Compass clone() {
            Compass copy = (Compass) super.clone();
            copy.lodestone = lodestone == null ? null : lodestone.clone();
            return copy;
        }

        @Override
        public boolean equals(Object other) {
            return super.equals(other) && other instanceof Compass that && tracked == that.tracked && Objects.equals(lodestone, that.lodestone);
        }

        @Override
        public int hashCode() { return Objects.hash(super.hashCode(), lodestone, tracked); }
    }

    public static final class Book extends StandInItemMeta implements BookMeta {
        Component title;
        Component author;
        List<Component> pages = List.of();

        @Override
        public Component title() { return title; }
        @Override
        public Book title(Component title) { this.title = title; return this; }
        @Override
        public Component author() { return author; }
        @Override
        public Book author(Component author) { this.author = author; return this; }
        @Override
        public Book pages(List<Component> pages) { this.pages = List.copyOf(pages); return this; }

        @Override
        public Book clone() { return (Book) super.clone(); }

        @Override
        public boolean equals(Object other) {
            return super.equals(other) && other instanceof Book that && Objects.equals(title, that.title)
                    && Objects.equals(author, that.author) && pages.equals(that.pages);
        }

        @Override
        public int hashCode() { return Objects.hash(super.hashCode(), title, author, pages); }
    }
}
