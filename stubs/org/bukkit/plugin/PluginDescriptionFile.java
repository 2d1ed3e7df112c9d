// Stand-in for the Bukkit API's PluginDescriptionFile: what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        this.yaml = new Yaml().load(stream);
    }

    public String getName() {
        return yaml.get("name").toString();
    }

    public String getMain() {
        return yaml.get("main").toString();
    }

    public String getVersion() {
        return yaml.get("version").toString();
    }

    public Map<String, Map<String, Object>> getCommands() {
        return section("commands");
    }

    /**
     * Bukkit's getPermissions returns a list of Permission objects, not the raw plugin.yml map.
     */
    public Map<String, Map<String, Object>> getPermissions() {
        return section("permissions");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        return (Map<String, Map<String, Object>>) yaml.get(key);
    }
}
