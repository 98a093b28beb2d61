// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.command;

public interface CommandExecutor {
    /** False makes the command show its usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
