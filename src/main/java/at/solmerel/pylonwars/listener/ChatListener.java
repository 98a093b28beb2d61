/*
 * Takes over ordinary chat. The server's own broadcast of a chat message is cancelled, and the
 * text is passed to the chat service on the channel that the service currently holds for the
 * sender.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Routes ordinary chat into the player's chat channel instead of the vanilla broadcast.
 */
public final class ChatListener implements Listener {
    private final PylonWarsPlugin plugin;
    public ChatListener(PylonWarsPlugin plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        event.setCancelled(true);
        // Only the characters reach the channel, because serializing to plain text drops any
        // styling on the component.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        plugin.getChatService().send(event.getPlayer(), plugin.getChatService().getChannel(event.getPlayer()), message);
    }
}
