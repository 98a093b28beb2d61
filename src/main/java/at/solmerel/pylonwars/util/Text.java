/*
 * Wraps MiniMessage for the rest of the plugin. Strings become components, item names and lore get
 * italics switched off, messages go to everyone plus the console, player text is escaped, and
 * titles take their timings in ticks.
 */
package at.solmerel.pylonwars.util;

import java.time.Duration;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Turns the Colors-tagged strings used throughout the plugin into Adventure components.
 */
public final class Text {
    /**
     * One shared MiniMessage instance serves every call.
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private Text() {}

    public static Component of(String message) {
        // A null message becomes an empty component instead of an error.
        return MINI_MESSAGE.deserialize(message == null ? "" : message);
    }

    /**
     * Item names and lore lines are italic by default in the client, so that is switched off.
     */
    public static Component item(String message) {
        return of(message).decoration(TextDecoration.ITALIC, false);
    }

    public static List<Component> lore(List<String> lines) {
        // Each line goes through item, so every lore line loses the default italics.
        return lines.stream().map(Text::item).toList();
    }

    /**
     * Sends to every online player and to the console.
     */
    public static void broadcast(String message) {
        Component component = of(message);
        // The component is built once and reused for every player and the console.
        for (Player player : Bukkit.getOnlinePlayers()) player.sendMessage(component);
        Bukkit.getConsoleSender().sendMessage(component);
    }

    /**
     * Escapes formatting tags in player-supplied text, so it is shown as written.
     */
    public static String escape(String value) {
        // Null becomes an empty string, so the result can always be joined into a message.
        return value == null ? "" : MINI_MESSAGE.escapeTags(value);
    }

    /**
     * Times are in ticks (20 per second).
     */
    public static void title(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.showTitle(Title.title(of(title), of(subtitle),
                Title.Times.times(ticks(fadeIn), ticks(stay), ticks(fadeOut))));
    }

    private static Duration ticks(int ticks) {
        // One tick is 50 ms, so 20 ticks become 1000 ms. Multiplying by a long keeps large tick
        // counts from overflowing int.
        return Duration.ofMillis(ticks * 50L);
    }
}
