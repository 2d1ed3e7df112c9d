// Stand-in for the Bukkit API's PluginManager: the plug-ins a server has loaded, by name.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new HashMap<>();

    public void addPlugin(String name, JavaPlugin plugin) {
        plugins.put(name, plugin);
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void disablePlugin(JavaPlugin plugin) {
        // Bukkit keeps disabled plug-ins listed.
        plugins.values().remove(plugin);
        plugin.onDisable();
    }
}
