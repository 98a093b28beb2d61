// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Implemented by the server; messages arrive through Audience.sendMessage(Component). */
public interface CommandSender extends Audience {

    boolean hasPermission(String name);
}
