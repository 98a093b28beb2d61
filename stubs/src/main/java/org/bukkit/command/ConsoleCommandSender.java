// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
