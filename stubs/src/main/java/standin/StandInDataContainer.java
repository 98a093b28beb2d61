// Stand-in for the Paper server: a persistent data container (items, chunks) with a line format for saving.
package standin;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInDataContainer implements PersistentDataContainer, PersistentDataAdapterContext {
    final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(Objects.requireNonNull(key), Objects.requireNonNull(type.toPrimitive(value, this)));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A value stored under another primitive type gives null here, while Bukkit throws
        // IllegalArgumentException for that mismatch.
        return type.getPrimitiveType().isInstance(value) ? type.fromPrimitive(type.getPrimitiveType().cast(value), this) : null;
    }

    @Override
    public void remove(NamespacedKey key) { values.remove(key); }

    StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        values.forEach((key, value) -> copy.values.put(key, value instanceof byte[] bytes ? bytes.clone() : value));
        return copy;
    }

    /** One "key tag value" text per entry; tags: b byte, s short, i int, l long, f float, d double, t text, a bytes. */
    static String encode(NamespacedKey key, Object value) {
        String tagged = switch (value) {
            case Byte b -> "b " + b;
            case Short s -> "s " + s;
            case Integer i -> "i " + i;
            case Long l -> "l " + l;
            case Float f -> "f " + f;
            case Double d -> "d " + d;
            case String s -> "t " + Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            case byte[] a -> "a " + Base64.getEncoder().encodeToString(a);
            default -> throw new IllegalArgumentException("Unsupported data value " + value.getClass());
        };
        return key + " " + tagged;
    }

    void decode(String line) {
        String[] parts = line.split(" ", 3);
        String raw = parts[2];
        Object value = switch (parts[1]) {
            case "b" -> Byte.parseByte(raw);
            case "s" -> Short.parseShort(raw);
            case "i" -> Integer.parseInt(raw);
            case "l" -> Long.parseLong(raw);
            case "f" -> Float.parseFloat(raw);
            case "d" -> Double.parseDouble(raw);
            case "t" -> new String(Base64.getDecoder().decode(raw), java.nio.charset.StandardCharsets.UTF_8);
            default -> Base64.getDecoder().decode(raw);
        };
        values.put(NamespacedKey.fromString(parts[0]), value);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StandInDataContainer that) || !values.keySet().equals(that.values.keySet())) return false;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            Object mine = entry.getValue(), theirs = that.values.get(entry.getKey());
            if (mine instanceof byte[] a ? !(theirs instanceof byte[] b && java.util.Arrays.equals(a, b)) : !mine.equals(theirs)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() { return values.keySet().hashCode(); }
}
