/*
 * Sends chat messages on a global, local or faction channel and remembers each player's chosen
 * channel. send picks the route by channel. Each route builds one component through format (config
 * prefix, coloured faction tag, name, message) and sends that same component to every recipient.
 * Players who have not chosen a channel get the configured default, which is read again on each
 * lookup.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.ChatChannel;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ChatService {
    private final PylonWarsPlugin plugin;
    /**
     * Each player's chosen channel, held in a concurrent map; an entry stays until clear removes
     * it.
     */
    private final Map<UUID, ChatChannel> channels = new ConcurrentHashMap<>();
    public ChatService(PylonWarsPlugin plugin) { this.plugin = plugin; }

    /**
     * With no stored choice, the configured default is parsed on each call, and GLOBAL is passed
     * to parse as the fallback.
     */
    public ChatChannel getChannel(Player player) { return channels.getOrDefault(player.getUniqueId(), ChatChannel.parse(plugin.getConfig().getString("chat.default-channel", "GLOBAL"), ChatChannel.GLOBAL)); }
    public void setChannel(Player player, ChatChannel channel) { channels.put(player.getUniqueId(), channel); player.sendMessage(Text.of(Colors.GRAY + "Chat channel: " + Colors.WHITE + channel.name().toLowerCase())); }
    public void clear(Player player) { channels.remove(player.getUniqueId()); }

    public void send(Player sender, ChatChannel channel, String message) {
        // Null or blank messages are dropped without any reply.
        if (message == null || message.isBlank()) return;
        // Any channel other than FACTION or LOCAL, null included, falls through to global.
        if (channel == ChatChannel.FACTION) sendFaction(sender, message);
        else if (channel == ChatChannel.LOCAL) sendLocal(sender, message);
        else sendGlobal(sender, message);
    }

    private void sendGlobal(Player sender, String message) {
        Component formatted = format(ChatChannel.GLOBAL, sender, message);
        for (Player target : Bukkit.getOnlinePlayers()) target.sendMessage(formatted);
    }

    private void sendLocal(Player sender, String message) {
        double radius = Math.max(1, plugin.getConfig().getDouble("chat.local-radius", 80));
        // Squared distances are compared so no square root is needed; the default radius 80 gives
        // 6400, and the radius is at least 1.
        double radiusSquared = radius * radius;
        Component formatted = format(ChatChannel.LOCAL, sender, message);
        int delivered = 0;
        // Only players in the sender's world are checked, because Location.distanceSquared throws
        // when the worlds differ.
        for (Player target : sender.getWorld().getPlayers()) {
            if (target.getLocation().distanceSquared(sender.getLocation()) <= radiusSquared) { target.sendMessage(formatted); delivered++; }
        }
        // The sender is always within range of themselves and counts as one delivery, so a count
        // of 1 means nobody else heard.
        if (delivered <= 1) sender.sendMessage(Text.of(Colors.DARK_GRAY + "No other players are within " + (int) radius + " blocks."));
    }

    private void sendFaction(Player sender, String message) {
        Faction faction = plugin.getFactionService().getFaction(sender);
        if (faction == null) { sender.sendMessage(Text.of(Colors.RED + "You are not assigned to a faction.")); return; }
        boolean crossWorld = plugin.getConfig().getBoolean("chat.faction-chat-cross-world", true);
        Component formatted = format(ChatChannel.FACTION, sender, message);
        for (Player target : Bukkit.getOnlinePlayers()) {
            Faction targetFaction = plugin.getFactionService().getFaction(target);
            // The sender matches their own faction and so also gets the message; with cross-world
            // off, only faction members in the same world get it.
            if (targetFaction != null && faction.id().equalsIgnoreCase(targetFaction.id()) && (crossWorld || target.getWorld() == sender.getWorld())) target.sendMessage(formatted);
        }
    }

    private Component format(ChatChannel channel, Player sender, String message) {
        // A switch expression over the enum must cover every constant, so adding a channel will
        // not compile until it gets a prefix path here.
        String path = switch (channel) {
            case GLOBAL -> "chat.prefixes.global";
            case LOCAL -> "chat.prefixes.local";
            case FACTION -> "chat.prefixes.faction";
        };
        // A missing prefix setting falls back to empty text.
        Component result = Text.of(plugin.getConfig().getString(path, ""));
        Faction faction = plugin.getFactionService().getFaction(sender);
        // The faction tag uses the faction's own colour; senders without a faction get no tag.
        if (faction != null) result = result.append(Component.text("[" + faction.displayName() + "] ", faction.color().textColor()));
        return result.append(Component.text(sender.getName(), NamedTextColor.WHITE)).append(Component.text(": ", NamedTextColor.GRAY)).append(Component.text(message, NamedTextColor.WHITE));
    }
}
