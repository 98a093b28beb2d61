/*
 * Handles the in-game chat commands: the chat command reads or switches a player's active channel
 * through the plugin's chat service, and every other command routed here posts one message to a
 * channel fixed by its command name. Console senders only get a notice. Tab completion covers just
 * the chat command's first argument and suggests the three full channel names, though parse also
 * accepts short aliases such as g, l, nearby, team, f and t.
 */
package at.solmerel.pylonwars.command;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.ChatChannel;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ChatCommand implements CommandExecutor, TabCompleter {
    private final PylonWarsPlugin plugin;

    public ChatCommand(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Text.of("This command must be used in-game."));
            return true;
        }

        // Matching uses the registered command name, not the typed label, so aliases behave like
        // their command; lower-casing with the root locale keeps the comparison independent of the
        // server's language.
        String name = command.getName().toLowerCase(Locale.ROOT);
        if ("chat".equals(name)) {
            if (args.length == 0) {
                // With no argument the player sees the current channel, e.g. LOCAL shown as local,
                // followed by usage.
                player.sendMessage(Text.of(Colors.GRAY + "Current channel: " + Colors.WHITE + plugin.getChatService().getChannel(player).name().toLowerCase()));
                player.sendMessage(Text.of(Colors.YELLOW + "Usage: /chat <global|local|faction>"));
                return true;
            }
            ChatChannel channel = parse(args[0]);
            if (channel == null) {
                player.sendMessage(Text.of(Colors.RED + "Unknown channel. Use global, local or faction."));
                return true;
            }
            // This command sends no confirmation message of its own after switching.
            plugin.getChatService().setChannel(player, channel);
            return true;
        }

        // Shortcut commands send a single message to a fixed channel
        ChatChannel channel = switch (name) {
            case "localchat" -> ChatChannel.LOCAL;
            case "teamchat" -> ChatChannel.FACTION;
            // Any other command name that reaches this point, not only a global shortcut, maps to
            // GLOBAL.
            default -> ChatChannel.GLOBAL;
        };

        if (args.length == 0) {
            player.sendMessage(Text.of(Colors.YELLOW + "Usage: /" + label + " <message>"));
            return true;
        }
        // Arguments are rejoined with single spaces, so /teamchat hold the pylon sends "hold the
        // pylon" to FACTION.
        plugin.getChatService().send(player, channel, String.join(" ", args));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Shortcut commands take free text, so they get no suggestions.
        if (!"chat".equalsIgnoreCase(command.getName()) || args.length != 1) {
            return List.of();
        }
        String prefix = args[0].toLowerCase(Locale.ROOT);
        // Prefix match, e.g. typing "f" suggests only faction, and an empty prefix suggests all
        // three.
        return Arrays.asList("global", "local", "faction").stream().filter(v -> v.startsWith(prefix)).toList();
    }

    /**
     * Returns null for unrecognised input, which onCommand reports as an unknown channel.
     */
    private ChatChannel parse(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "global", "g" -> ChatChannel.GLOBAL;
            case "local", "l", "nearby" -> ChatChannel.LOCAL;
            case "faction", "team", "f", "t" -> ChatChannel.FACTION;
            default -> null;
        };
    }
}
