// Stand-in for the Bukkit API's Material: a few items with their numeric ids.
package org.bukkit;

public enum Material {
    /**
     * Only six of Bukkit's materials are defined.
     */
    STONE(1), DIRT(3), COBBLESTONE(4), LOG(17), WOOL(35), DIAMOND(264);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    public static Material matchMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equalsIgnoreCase(name) || Integer.toString(material.id).equals(name)) {
                return material;
            }
        }
        return null;
    }
}
