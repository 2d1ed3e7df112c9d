// Stand-in for the Bukkit API's ChatColor (no registry here serves Bukkit).
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    /**
     * Only two of Bukkit's colours.
     */
    GOLD('6'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return textToTranslate.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "([0-9A-Fa-fK-Ok-oRr])", "\u00A7$1");
    }
}
