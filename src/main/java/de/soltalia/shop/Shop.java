/*
 * Runs a chat-command shop on top of a Vault economy. Players buy, sell and check prices of items,
 * and holders of shop.admin edit prices, synonyms and display names. All shop data lives in the
 * plugin config under prices, synonyms, names, messages and prefix: admin commands write there and
 * save, and the other commands read from there. onEnable must first find an economy provider and
 * store it in the static econ field, which onCommand uses for withdrawals and deposits. Each item
 * argument is resolved by findItem to a price key, which getItemStack turns into a Material stack.
 */
package de.soltalia.shop;

import java.util.ArrayList;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Shop extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Set by setupEconomy during onEnable; if no provider is found the plugin disables itself
     * before any command can reach it.
     */
    public static Economy econ = null;

    /**
     * Dispatches on the command name. It returns false only for an unknown command or malformed
     * admin arguments, so Bukkit shows the usage text; otherwise it sends a localized message and
     * returns true.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Every branch needs a player's inventory or permissions, so console senders stop here.
        if (!(sender instanceof Player)) {
            sender.sendMessage(getLocalization("playersOnly"));
            return true;
        }
        final Player player = (Player) sender;
        String item;
        int price;

        if (cmd.getName().equalsIgnoreCase("buy")) {
            if (!player.hasPermission("shop.buy")) {
                player.sendMessage(getLocalization("noPermission"));
                return true;
            }
            // buy takes an item and an optional count, which defaults to 1.
            if (args.length != 1 && args.length != 2) {
                player.sendMessage(getLocalization("buyCommand"));
                return true;
            }
            item = findItem(args[0]);
            price = getPurchasePrice(item);

            // findItem yields "0" when neither a price key nor a synonym chain matches, and a
            // price of 0 or less means the item is not sold.
            if (item == "0" || price <= 0) {
                player.sendMessage(getLocalization("notFound"));
                return true;
            }

            int count = 1;
            if (args.length == 2) {
                // isNumber also accepts forms such as "1.5" that parseInt rejects, which is why
                // the separate NumberFormatException branch exists.
                if (!NumberUtils.isNumber(args[1])) {
                    player.sendMessage(getLocalization("noValidCount"));
                    return true;
                }
                try {
                    count = Integer.parseInt(args[1]);
                } catch (NumberFormatException exception) {
                    player.sendMessage(getLocalization("numberFormatException"));
                    return true;
                }
                // The upper bound keeps price * count inside int range; for example, price 1000
                // allows at most 2147483 items.
                if (count < 1 || count > Integer.MAX_VALUE / price) {
                    player.sendMessage(getLocalization("noValidCount"));
                    return true;
                }
            }

            // Money is taken before any items are given, so each later failure path below deposits
            // it back.
            EconomyResponse rp = econ.withdrawPlayer(player.getPlayer(), (price * count));
            if (rp.transactionSuccess()) {
                ItemStack its = getItemStack(item, count);
                if (its != null) {
                    // Pay back what does not fit into the inventory
                    for (ItemStack left : player.getInventory().addItem(its).values()) {
                        // Example: buying 100 items with room for only 64 refunds 36 * price and
                        // leaves count at 64, the number actually delivered.
                        econ.depositPlayer(player.getPlayer(), (double) price * left.getAmount());
                        count -= left.getAmount();
                    }
                    // A count of 0 means nothing fit, and the whole payment has already been
                    // refunded.
                    if (count == 0) {
                        player.sendMessage(getLocalization("inventoryFull"));
                        return true;
                    }
                } else {
                    // getItemStack returns null when the price key is not a valid material; the
                    // full amount is refunded.
                    econ.depositPlayer(player.getPlayer(), (double) price * count);
                    player.sendMessage("Could not add items (" + item + ") to player. Please make sure the server is configured correctly.");
                    return true;
                }
                // By now price * count reflects only the delivered items.
                player.sendMessage(getLocalization("purchaseDone")
                    .replace("<price>", Integer.toString(price * count))
                    .replace("<name>", nameOfItem(item, count)));
            } else {
                // The shortfall uses the name-based getBalance overload and is printed as a
                // double.
                player.sendMessage(getLocalization("notEnoughMoney")
                    .replace("<missingmoney>", Double.toString(price * count - econ.getBalance(player.getName()))));
            }
        } else if (cmd.getName().equalsIgnoreCase("sell")) {
            if (!player.hasPermission("shop.sell")) {
                player.sendMessage(getLocalization("noPermission"));
                return true;
            }
            if (args.length != 1 && args.length != 2) {
                player.sendMessage(getLocalization("sellCommand"));
                return true;
            }
            item = findItem(args[0]);
            // The sale price is the purchase price times 0.75, rounded up.
            price = getSalePrice(item);

            int count = 1;
            if (args.length == 2) {
                if (!NumberUtils.isNumber(args[1])) {
                    player.sendMessage(getLocalization("noValidCount"));
                    return true;
                }
                try {
                    count = Integer.parseInt(args[1]);
                } catch (NumberFormatException exception) {
                    player.sendMessage(getLocalization("numberFormatException"));
                    return true;
                }
                // Counts outside 1 to 2304 are rejected.
                if (count < 1 || count > 2304) {
                    player.sendMessage(getLocalization("noValidCount"));
                    return true;
                }
            }

            // Unlike buy, this check comes after count parsing, so a bad count is reported before
            // an unknown item.
            if (item == "0" || price <= 0) {
                player.sendMessage(getLocalization("notFound"));
                return true;
            }

            // Try to remove the wanted number of items from the players
            // inventory.
            ItemStack its = getItemStack(item, count);

            boolean contains = false;
            // Bukkit's contains(ItemStack) only matches a stack with exactly that amount, so
            // amounts from count up to 64 are probed to find one stack large enough to cover the
            // request.
            for (int i = count; i < 65; i++) {
                ItemStack itsl = getItemStack(item, i);
                if (player.getInventory().contains(itsl)) {
                    contains = true;
                    break;
                }
            }

            if (contains)  // The player has enough items of that type
            {
                // removeItem takes count items from any matching stacks.
                player.getInventory().removeItem(its);

                econ.depositPlayer(player.getName(), (double) price * count);
                player.sendMessage(getLocalization("sellDone").replace("<price>", Integer.toString(price * count))
                    .replace("<name>", nameOfItem(item, count)));
            } else { // Otherwise sell whatever smaller stacks can be found
                // Steps i down from count and removes i items whenever a stack of exactly i, or of
                // at least i, exists. After each removal, i is reset to count - sold + 1, so after
                // the loop's decrement the next probe is the remaining need. Example: count 10
                // with stacks of 6 and 4 removes 6 at i=6, jumps to i=4, removes 4, and stops with
                // sold 10.
                int sold = 0;

                for (int i = count; ((i > 0) && (sold < count)); i--) {
                    ItemStack itsl = getItemStack(item, i);
                    if (player.getInventory().contains(itsl)) {
                        player.getInventory().removeItem(itsl);
                        sold += i;
                        i = count - sold + 1;
                    } else {
                        // No stack has exactly i items, so look for any stack holding at least i
                        // and remove i items from it.
                        for (int j = i; j < 65; j++) {
                            ItemStack itsj = getItemStack(item, j);
                            if (player.getInventory().contains(itsj)) {
                                player.getInventory().removeItem(itsl);
                                sold += i;
                                i = count - sold + 1;
                                break;
                            }
                        }
                    }
                }

                // Only the items actually removed are paid for.
                if (sold > 0) {
                    econ.depositPlayer(player.getPlayer(), (double) price * sold);
                    player.sendMessage(getLocalization("sellDone").replace("<price>", Integer.toString(price * sold))
                        .replace("<name>", nameOfItem(item, sold)));
                } else {
                    player.sendMessage(getLocalization("notEnoughItems"));
                }
            }
        } else if (cmd.getName().equalsIgnoreCase("price")) {
            if (args.length != 1) {
                player.sendMessage(getLocalization("priceCommand"));
                return true;
            }
            item = findItem(args[0]);
            price = getPurchasePrice(item);

            if (item == "0" || price <= 0) {
                player.sendMessage(getLocalization("notFound"));
                return true;
            }

            // Shows both the purchase price and the derived sale price, using the singular name.
            player.sendMessage(getLocalization("pricePrint").replace("<price>", Integer.toString(price))
                    .replace("<sellprice>", Integer.toString(this.getSalePrice(item))).replace("<name>", nameOfItem(item)));
        } else if (cmd.getName().equalsIgnoreCase("setprice")) {
            if (args.length < 2) {
                return false;
            }

            item = this.findItem(args[0]);
            // Unknown names fall back to the lowercased raw argument, so a new item can be priced
            // as long as getItemStack accepts it as a material.
            if (item == "0") {
                item = args[0].toLowerCase();
            }
            if (this.getItemStack(item, 1) == null) {
                player.sendMessage(getLocalization("notFound"));
                return true;
            }

            // Permission is checked only after the item is validated, so non-admins can still see
            // notFound.
            if (!player.hasPermission("shop.admin")) {
                player.sendMessage(getLocalization("noPermission"));
                return true;
            }
            if (args.length != 2) {
                return false;
            }

            try {
                // Storing 0 takes the item off sale, because price lookups treat 0 as missing.
                getConfig().set("prices." + item, Integer.parseInt(args[1]));
                this.saveConfig();
                player.sendMessage(getLocalization("priceChanged").replace("<item>", this.nameOfItem(item))
                    .replace("<money>", args[1]));
                // This second parse cannot throw, since the first parse already succeeded. Only
                // positive prices are announced server-wide, and the announcement uses the raw
                // argument rather than the display name.
                if (Integer.parseInt(args[1]) > 0) {
                    this.getServer().broadcastMessage(getLocalization("priceChangeAnnouncement").replace("<item>", args[0])
                            .replace("<money>", args[1]));
                }
            } catch (NumberFormatException exeption) {
                player.sendMessage(getLocalization("numberFormatException"));
                return true;
            }
        } else if (cmd.getName().equalsIgnoreCase("addsynonym")) {
            if (args.length < 2) {
                return false;
            }

            item = this.findItem(args[0]);
            price = this.getPurchasePrice(item);
            // The synonym target must have a positive price.
            if (price <= 0) {
                player.sendMessage(getLocalization("notFound"));
                return true;
            }

            if (!player.hasPermission("shop.admin")) {
                player.sendMessage(getLocalization("noPermission"));
                return true;
            }

            // Synonym keys are stored lowercased to match findItem's lowercased lookup, and an
            // existing synonym is never overwritten here.
            if (getConfig().getString("synonyms." + args[1].toLowerCase()) == null) {
                getConfig().set("synonyms." + args[1].toLowerCase(), item);
                this.saveConfig();
                player.sendMessage(getLocalization("synonymAdded").replace("<synonym>", args[1]).replace("<itemid>", item));
                return true;
            } else {
                player.sendMessage(getLocalization("synonymExists").replace("<synonym>", args[1]));
                return true;
            }
        } else if (cmd.getName().equalsIgnoreCase("removesynonym")) {
            // Numeric arguments are rejected, so only named synonyms can be removed.
            if (args.length != 1 || NumberUtils.isNumber(args[0])) {
                return false;
            }

            if (getConfig().getString("synonyms." + args[0].toLowerCase()) != null) {
                // Setting the key to null deletes it from the config.
                getConfig().set("synonyms." + args[0].toLowerCase(), null);
                this.saveConfig();
                player.sendMessage(getLocalization("synonymRemoved").replace("<synonym>", args[0]));
                return true;
            } else {
                player.sendMessage(getLocalization("synonymNotFound").replace("<synonym>", args[0]));
                return true;
            }
        } else if (cmd.getName().equalsIgnoreCase("shop")) {
            player.sendMessage(ChatColor.GOLD + "SimpleShop (Version " + ChatColor.RED + this.getDescription().getVersion()
                + ChatColor.GOLD + ") by shopmaker.example, commands: " + ChatColor.RED + "/help " + "simpleshop");
        } else if (cmd.getName().equalsIgnoreCase("setname")) {
            if (args.length != 3) {
                return false;
            }

            item = this.findItem(args[0]);
            price = this.getPurchasePrice(item);
            if (item == "0" || price <= 0) {
                player.sendMessage(getLocalization("notFound"));
                return true;
            }

            if (!player.hasPermission("shop.admin")) {
                player.sendMessage(getLocalization("noPermission"));
                return true;
            }

            // Also registers the singular name as a synonym, overwriting any existing one unlike
            // addsynonym. The synonym keeps its underscores, while the display names turn them
            // into spaces.
            getConfig().set("synonyms." + args[1].toLowerCase(), item);
            getConfig().set("names." + item + ".singular", args[1].replace('_', ' '));
            getConfig().set("names." + item + ".plural", args[2].replace('_', ' '));
            this.saveConfig();

            player.sendMessage(getLocalization("nameSaved").replace("<name>", args[1]).replace("<itemid>", item));

            return true;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Accepts "material" or "material:data" and puts the data part into the durability; for
     * example, "stone:2" gives a STONE stack with durability 2. A value with more than one colon
     * goes whole to matchMaterial. It returns null when the material is unknown or the data part
     * is not an integer.
     */
    public ItemStack getItemStack(String value, int amount) {
        Material mat = null;
        int data = 0;
        String[] obj = value.split(":");

        if (obj.length == 2) {
            try {
                mat = Material.matchMaterial(obj[0]);
            } catch (Exception ex) {
                return null;
            }
            try {
                data = Integer.valueOf(obj[1]);
            } catch (NumberFormatException ex) {
                return null;
            }
        } else {
            try {
                mat = Material.matchMaterial(value);
            } catch (Exception ex) {
                return null;
            }
        }
        
        // matchMaterial returns null for an unknown name rather than throwing.
        if(mat == null)
            return null;
        
        ItemStack item = new ItemStack(mat, amount);
        item.setDurability((short) data);

        return item;
    }

    @Override
    public void onDisable() {
        this.getLogger().info("SimpleShop has been disabled.");
    }

    @Override
    public void onEnable() {
        // Returning here also skips registering the tab completers.
        if (!setupEconomy()) {
            this.getLogger().severe("SimpleShop needs Vault and an economy plug-in and has been disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // saveDefaultConfig writes the bundled config only when no config file exists yet.
        this.saveDefaultConfig();

        this.getLogger().info("SimpleShop is now running.");
        // Each completer suggests, for the first argument only, the keys that contain the typed
        // text regardless of case; an empty argument lists every key.
        this.getCommand("buy").setTabCompleter(new TabCompleter() {
            @Override
            public List<String> onTabComplete(CommandSender commandSender, Command command, String s, String[] strings) {
                List<String> list = new ArrayList<>();
                if (strings.length <= 1) {
                    for (String key : getConfig().getConfigurationSection("synonyms").getKeys(false)) {
                        if (!strings[0].isEmpty() && !key.toLowerCase().contains(strings[0].toLowerCase()))
                            continue;
                        list.add(key);
                    }
                }
                return list;
            }
        });
        this.getCommand("sell").setTabCompleter(new TabCompleter() {
            @Override
            public List<String> onTabComplete(CommandSender commandSender, Command command, String s, String[] strings) {
                List<String> list = new ArrayList<>();
                if (strings.length <= 1) {
                    for (String key : getConfig().getConfigurationSection("synonyms").getKeys(false)) {
                        if (!strings[0].isEmpty() && !key.toLowerCase().contains(strings[0].toLowerCase()))
                            continue;
                        list.add(key);
                    }
                }
                return list;
            }
        });
        this.getCommand("price").setTabCompleter(new TabCompleter() {
            @Override
            public List<String> onTabComplete(CommandSender commandSender, Command command, String s, String[] strings) {
                List<String> list = new ArrayList<>();
                if (strings.length <= 1) {
                    for (String key : getConfig().getConfigurationSection("synonyms").getKeys(false)) {
                        if (!strings[0].isEmpty() && !key.toLowerCase().contains(strings[0].toLowerCase()))
                            continue;
                        list.add(key);
                    }
                }
                return list;
            }
        });
        this.getCommand("addsynonym").setTabCompleter(new TabCompleter() {
            @Override
            public List<String> onTabComplete(CommandSender commandSender, Command command, String s, String[] strings) {
                List<String> list = new ArrayList<>();
                if (strings.length <= 1) {
                    // addsynonym and setname suggest price keys instead of synonyms, because their
                    // first argument must be a priced item.
                    for (String key : getConfig().getConfigurationSection("prices").getKeys(false)) {
                        if (!strings[0].isEmpty() && !key.toLowerCase().contains(strings[0].toLowerCase()))
                            continue;
                        list.add(key);
                    }
                }
                return list;
            }
        });
        this.getCommand("setname").setTabCompleter(new TabCompleter() {
            @Override
            public List<String> onTabComplete(CommandSender commandSender, Command command, String s, String[] strings) {
                List<String> list = new ArrayList<>();
                if (strings.length <= 1) {
                    for (String key : getConfig().getConfigurationSection("prices").getKeys(false)) {
                        if (!strings[0].isEmpty() && !key.toLowerCase().contains(strings[0].toLowerCase()))
                            continue;
                        list.add(key);
                    }
                }
                return list;
            }
        });
        this.getCommand("removesynonym").setTabCompleter(new TabCompleter() {
            @Override
            public List<String> onTabComplete(CommandSender commandSender, Command command, String s, String[] strings) {
                List<String> list = new ArrayList<>();
                if (strings.length <= 1) {
                    for (String key : getConfig().getConfigurationSection("synonyms").getKeys(false)) {
                        if (!strings[0].isEmpty() && !key.toLowerCase().contains(strings[0].toLowerCase()))
                            continue;
                        list.add(key);
                    }
                }
                return list;
            }
        });
        this.getCommand("setprice").setTabCompleter(new TabCompleter() {
            @Override
            public List<String> onTabComplete(CommandSender commandSender, Command command, String s, String[] strings) {
                List<String> list = new ArrayList<>();
                if (strings.length <= 1) {
                    // setprice suggests every Material name, since it can price items that have no
                    // config entry yet.
                    for (Material m : Material.values()) {
                        if (strings[0].isEmpty() || m.toString().toLowerCase().contains(strings[0].toLowerCase()))
                            list.add(m.toString());
                    }
                }
                return list;
            }
        });
    }

    /**
     * Succeeds only when the Vault plugin is loaded and an Economy provider is registered; it
     * stores that provider in econ.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    /**
     * Utility functions
     */
    private String getLocalization(String key) {
        // Both the prefix and the message have '&' colour codes translated. A missing message
        // becomes a placeholder naming its key, and a missing prefix defaults to gold "[Shop]".
        String message = getConfig().getString("messages." + key);
        String prefix = getConfig().getString("prefix");

        if (message == null) {
            message = "No localization found for: <" + key + ">.";
        }
        if (prefix == null) {
            prefix = ChatColor.GOLD + "[Shop]";
        }

        return ChatColor.translateAlternateColorCodes('&', prefix)
                + " " + ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * getInt returns 0 for a missing key, so any key with a nonzero price is returned lowercased.
     * Otherwise the lookup follows the synonym recursively and stops when a synonym maps to its
     * own name. Example: synonyms.cobble = cobblestone with prices.cobblestone = 2 gives
     * "cobblestone".
     */
    private String findItem(String search) {
        if (getConfig().getInt("prices." + search.toLowerCase()) != 0) {
            return search.toLowerCase();
        }
        String item = getConfig().getString("synonyms." + search.toLowerCase());
        if (item != null && !item.equalsIgnoreCase(search)) {
            return findItem(item);
        }
        return "0";
    }

    /**
     * A key such as "35:4" that has no name of its own falls back to the name of its numeric base
     * "35". If there is still no name, it returns "ID " plus the original key; counts above 1 use
     * the plural.
     */
    private String nameOfItem(String item, int count) {
        String completeItem = item;

        if (getSub(item) > 0 && (getConfig().getString("names." + item + ".singular") == null)) {
            item = Integer.toString(getClean(item));
        }

        if (getConfig().getString("names." + item + ".singular") == null) {
            return "ID " + completeItem;
        }
        if (count > 1) {
            return count + " " + getConfig().getString("names." + item + ".plural");
        } else {
            return "1 " + getConfig().getString("names." + item + ".singular");
        }
    }

    /**
     * Same name lookup without a count; it returns the bare singular name.
     */
    private String nameOfItem(String item) {
        String completeItem = item;

        if (this.getSub(item) > 0 && getConfig().getString("names." + item + ".singular") == null) {
            item = Integer.toString(getClean(item));
        }

        if (getConfig().getString("names." + item + ".singular") == null) {
            return "ID " + completeItem;
        }
        return getConfig().getString("names." + item + ".singular");
    }

    /**
     * When the full key has no price, it falls back to the numeric base id. Because getClean gives
     * 0 for non-numeric keys, that fallback reads "prices.0".
     */
    private int getPurchasePrice(String item) {
        if (getConfig().getInt("prices." + item) != 0) {
            return getConfig().getInt("prices." + item);
        } else {
            return getConfig().getInt("prices." + getClean(item));
        }
    }

    private int getSalePrice(String item) {
        // Example: 10 gives 7.5, rounded up to 8; 1 gives 1; a purchase price of 0 gives 0.
        return (int) Math.ceil(getPurchasePrice(item) * 0.75);
    }

    /**
     * Returns the numeric part before any colon, or 0 when it is not an integer; "35:4" gives 35
     * and "stone" gives 0.
     */
    private int getClean(String item) {
        try {
            if (item.indexOf(':') >= 0) {
                return Integer.parseInt(item.substring(0, item.indexOf(':')));
            } else {
                return Integer.parseInt(item);
            }

        } catch (NumberFormatException except) {
            return 0;
        }
    }

    /**
     * Returns the part after the first colon as an int, or 0 when there is no colon or it is not
     * numeric; "35:4" gives 4.
     */
    private int getSub(String item) {

        try {
            if (item.indexOf(':') < 0) {
                return 0;
            } else {
                return Integer.parseInt(item.substring(item.indexOf(':') + 1));
            }

        } catch (NumberFormatException except) {
            return 0;
        }
    }

}
