// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

/** A command declared in plugin.yml; the host creates one per declared command. */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public (protected on the server) so the host can create the commands of plugin.yml. */
    public PluginCommand(String name, Plugin owner) {
        // Unlike the server, the usage stays "/" + name and the executor starts null instead of
        // the owning plugin, so a failing command prints the usage.
        super(name);
        this.owningPlugin = owner;
    }

    /** Checks the permission, runs the executor and shows the usage when it returns false. */
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin " + owningPlugin.getName(), ex);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(Component.text(line));
        }
        return success;
    }

    /** Asks the tab completer (or an executor that is one), falling back to player names. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Only one source is asked; the server falls back to an executor that is a TabCompleter
        // when the completer returns null.
        TabCompleter source = completer != null ? completer : executor instanceof TabCompleter tab ? tab : null;
        List<String> completions = null;
        try {
            if (source != null) completions = source.onTabComplete(sender, this, alias, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias + "' in plugin " + owningPlugin.getName(), ex);
        }
        return completions != null ? completions : super.tabComplete(sender, alias, args);
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
