// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.command;

/** Thrown when a command fails; the cause is the executor's exception. */
public class CommandException extends RuntimeException {
    public CommandException(String msg) {
        super(msg);
    }

    public CommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
