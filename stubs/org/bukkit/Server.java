// Stand-in for a Minecraft server: with Vault and an economy present, it loads the plug-in that
// plugin.yml names, hands its players' command lines to that plug-in and stops it.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final JavaPlugin plugin;

    public Server(File dataFolder, Economy economy) throws ReflectiveOperationException {
        pluginManager.addPlugin("Vault", new JavaPlugin());
        servicesManager.register(Economy.class, economy);

        PluginDescriptionFile description = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) Class.forName(description.getMain()).newInstance();
        plugin.init(this, description, dataFolder);
        for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
            commands.put(command.getKey(), new PluginCommand(command.getKey(), String.valueOf(command.getValue().get("usage")),
                    (CommandExecutor) plugin));
        }
        pluginManager.addPlugin(description.getName(), plugin);
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** A player comes online, with the permissions that plugin.yml grants by default. */
    public Player join(String name, boolean op) {
        Player player = new Player(name, op);
        for (Map.Entry<String, Map<String, Object>> permission : plugin.getDescription().getPermissions().entrySet()) {
            // Only a default of true grants the permission; the Bukkit defaults "op" and "not op"
            // read as false here.
            player.setPermission(permission.getKey(), Boolean.TRUE.equals(permission.getValue().get("default")));
        }
        players.add(player);
        return player;
    }

    public void broadcastMessage(String message) {
        for (Player player : players) {
            player.sendMessage(message);
        }
    }

    /** Runs a line such as "/buy stone 3" as the command of a player or of the console. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** The completions for the arguments of a partial line such as "/buy st"; a trailing space starts an empty one. */
    public List<String> tabComplete(Player player, String line) {
        String[] words = line.substring(1).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || words.length == 1) {
            return new ArrayList<>();
        }
        return command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void stop() {
        plugin.onDisable();
    }
}
