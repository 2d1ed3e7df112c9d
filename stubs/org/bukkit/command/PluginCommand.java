// Stand-in for the Bukkit API's PluginCommand: a command of plugin.yml, run by its plug-in.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class PluginCommand extends Command {
    private final String usage;
    private final CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, CommandExecutor executor) {
        super(name);
        this.usage = usage;
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public void execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit's, this skips the command's permission test and sends the usage unsplit.
        if (!executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? new ArrayList<String>() : completer.onTabComplete(sender, this, alias, args);
    }
}
