// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** Null falls back to the command's default completion (online player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
