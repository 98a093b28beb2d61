// Stand-in for the Paper server: item stack bytes (a versioned binary format that round-trips every field the stand-in keeps).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.UnsafeValues;
import org.bukkit.inventory.ItemStack;

public final class StandInUnsafe implements UnsafeValues {
    private static final int VERSION = 1;

    @Override
    public byte[] serializeItem(ItemStack item) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(VERSION);
            out.writeUTF(item.getType().name());
            out.writeInt(item.getAmount());
            StandInItemMeta meta = item.hasItemMeta() ? (StandInItemMeta) item.getItemMeta() : null;
            out.writeByte(meta == null ? 0 : meta instanceof StandInItemMeta.Compass ? 2 : meta instanceof StandInItemMeta.Book ? 3 : 1);
            if (meta != null) writeMeta(out, meta);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public ItemStack deserializeItem(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Data of any other version is refused with IllegalArgumentException, whereas Paper
            // upgrades older item data.
            if (in.readByte() != VERSION) throw new IllegalArgumentException("Unknown item data version");
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            int kind = in.readByte();
            if (kind != 0) {
                StandInItemMeta meta = kind == 2 ? new StandInItemMeta.Compass() : kind == 3 ? new StandInItemMeta.Book() : new StandInItemMeta();
                readMeta(in, meta);
                item.setItemMeta(meta);
            }
            return item;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Malformed item data", exception);
        }
    }

    private static void writeMeta(DataOutputStream out, StandInItemMeta meta) throws IOException {
        writeComponent(out, meta.displayName);
        writeComponents(out, meta.lore);
        out.writeInt(meta.modelFloats == null ? -1 : meta.modelFloats.size());
        if (meta.modelFloats != null) for (float value : meta.modelFloats) out.writeFloat(value);
        out.writeInt(meta.data.values.size());
        for (Map.Entry<NamespacedKey, Object> entry : meta.data.values.entrySet()) writeString(out, StandInDataContainer.encode(entry.getKey(), entry.getValue()));
        if (meta instanceof StandInItemMeta.Compass compass) {
            Location at = compass.lodestone;
            out.writeBoolean(compass.tracked);
            out.writeBoolean(at != null);
            if (at != null) {
                writeString(out, at.getWorld() == null ? "" : at.getWorld().getName());
                out.writeDouble(at.getX()); out.writeDouble(at.getY()); out.writeDouble(at.getZ());
                out.writeFloat(at.getYaw()); out.writeFloat(at.getPitch());
            }
        } else if (meta instanceof StandInItemMeta.Book book) {
            writeComponent(out, book.title);
            writeComponent(out, book.author);
            writeComponents(out, book.pages);
        }
    }

    private static void readMeta(DataInputStream in, StandInItemMeta meta) throws IOException {
        meta.displayName = readComponent(in);
        meta.lore = readComponents(in);
        int floats = in.readInt();
        if (floats >= 0) {
            List<Float> values = new ArrayList<>();
            for (int i = 0; i < floats; i++) values.add(in.readFloat());
            meta.modelFloats = List.copyOf(values);
        }
        for (int i = in.readInt(); i > 0; i--) meta.data.decode(readString(in));
        if (meta instanceof StandInItemMeta.Compass compass) {
            compass.tracked = in.readBoolean();
            if (in.readBoolean()) {
                String world = readString(in);
                compass.lodestone = new Location(world.isEmpty() ? null : Bukkit.getWorld(world), in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat());
            }
        } else if (meta instanceof StandInItemMeta.Book book) {
            book.title = readComponent(in);
            book.author = readComponent(in);
            List<Component> pages = readComponents(in);
            book.pages = pages == null ? List.of() : pages;
        }
    }

    private static void writeComponents(DataOutputStream out, List<Component> components) throws IOException {
        out.writeInt(components == null ? -1 : components.size());
        if (components != null) for (Component component : components) writeComponent(out, component);
    }

    private static List<Component> readComponents(DataInputStream in) throws IOException {
        int size = in.readInt();
        if (size < 0) return null;
        List<Component> components = new ArrayList<>();
        for (int i = 0; i < size; i++) components.add(readComponent(in));
        return List.copyOf(components);
    }

    /** Text, colour, decorations and children; other component kinds keep their plain text. */
    private static void writeComponent(DataOutputStream out, Component component) throws IOException {
        out.writeBoolean(component != null);
        if (component == null) return;
        // Only the text, the colour, the decorations and the children survive. Click and hover
        // events, fonts and insertions are dropped, and a translatable or other non-text component
        // comes back as plain text; Paper keeps whole components.
        writeString(out, component instanceof TextComponent text ? text.content() : PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        TextColor color = component.color();
        out.writeInt(color == null ? -1 : color.value());
        out.writeBoolean(color instanceof NamedTextColor);
        for (TextDecoration decoration : TextDecoration.values()) out.writeByte(component.decoration(decoration).ordinal());
        out.writeInt(component.children().size());
        for (Component child : component.children()) writeComponent(out, child);
    }

    private static Component readComponent(DataInputStream in) throws IOException {
        if (!in.readBoolean()) return null;
        String content = readString(in);
        int value = in.readInt();
        boolean named = in.readBoolean();
        Style.Builder style = Style.style();
        if (value >= 0) style.color(named ? NamedTextColor.namedColor(value) : TextColor.color(value));
        for (TextDecoration decoration : TextDecoration.values()) style.decoration(decoration, TextDecoration.State.values()[in.readByte()]);
        List<Component> children = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) children.add(readComponent(in));
        return Component.text(content, style.build()).children(children);
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
