/*
 * Drives the shop plug-in through the server stub the way a player would. Before each test, a new
 * server loads and enables the plug-in over an empty temporary folder, with the bank as its
 * economy, and the op player steve joins with 1000. Each test types command lines through
 * dispatch. It then checks the last message, the bank balance, the inventory slots and config.yml
 * as read back from disk.
 */
package de.soltalia.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Bank;

public class ShopTest {

    /**
     * Each test gets a new empty folder, so a config.yml saved by one test never reaches the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Bank bank;
    private Server server;
    private Player steve;

    @Before
    public void start() throws Exception {
        bank = new Bank();
        // Building the server already loads and enables the plug-in, so the economy must be handed
        // over here, before any command runs.
        server = new Server(folder.getRoot(), bank);
        // An op, so every permission check passes for steve in the Player stub.
        steve = server.join("Steve", true);
        // Every balance below is counted from this 1000, e.g. 1000 - 2 × 20 = 960 after two red
        // wool.
        bank.depositPlayer(steve, 1000);
    }

    /** What the player is told last after typing the line. */
    private String run(Player player, String line) {
        // Earlier messages, such as broadcasts, stay in the list; only the newest one is returned.
        server.dispatch(player, line);
        List<String> messages = player.getMessages();
        // If the player was never told anything, get(-1) throws and the test fails there.
        return messages.get(messages.size() - 1);
    }

    private void told(Player player, String line, String text) {
        String message = run(player, line);
        // The actual message is the failure text, so a wrong reply shows up in the report.
        assertTrue(message, message.contains(text));
    }

    private int amount(Player player, Material type, int data) {
        int amount = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            // Durability is the data value, so red wool is WOOL with 14; empty slots are null and
            // skipped.
            if (stack != null && stack.getType() == type && stack.getDurability() == data) {
                amount += stack.getAmount();
            }
        }
        return amount;
    }

    private double balance(Player player) {
        // Read by name, the key the bank keeps balances under.
        return bank.getBalance(player.getName());
    }

    private FileConfiguration saved() throws Exception {
        // Read fresh from disk, so this sees only what the plug-in saved, not changes held in
        // memory.
        return FileConfiguration.load(new File(folder.getRoot(), "config.yml"));
    }

    @Test
    public void enableWritesTheDefaultConfigAndHooksTheEconomy() throws Exception {
        // Red wool is priced under the id:data key "35:14".
        assertEquals(20, saved().getInt("prices.35:14"));
        assertSame(bank, Shop.econ);
    }

    @Test
    public void buyTakesPriceTimesCountAndGivesTheItems() {
        assertEquals("\u00A76[Shop] \u00A7aYou bought 2 red wool blocks for 40.", run(steve, "/buy redwool 2"));
        assertEquals(960, balance(steve), 0);
        assertEquals(2, amount(steve, Material.WOOL, 14));

        // 34 × 64 = 2176 logs take 34 of the 36 slots.
        steve.getInventory().addItem(new ItemStack(Material.LOG, 34 * 64));
        told(steve, "/buy stone 70", "You bought 64 stone blocks for 640.");
        told(steve, "/buy stone", "Your inventory is full.");
        // Set in memory only, never saved; "ruby" matches no Material, so there is a price but no
        // item to give.
        server.getPluginManager().getPlugin("SimpleShop").getConfig().set("prices.ruby", 50);
        told(steve, "/buy ruby", "Could not add items (ruby)");
        // 960 - 640 = 320, so the full inventory and the ruby attempt cost nothing.
        assertEquals(320, balance(steve), 0);
    }

    @Test
    public void sellTakesAWholeStackOrSmallerStacksAtThreeQuartersOfThePrice() {
        steve.getInventory().addItem(new ItemStack(Material.STONE, 64));
        // Each stone sells for 8 here (three quarters of 10 is 7.5), so 64 × 8 = 512.
        told(steve, "/sell stone 64", "You sold 64 stone blocks for 512.");
        assertEquals(1512, balance(steve), 0);

        // The stub returns the live slot array, so these writes place 5 + 6 + 6 = 17 stones in
        // three stacks.
        ItemStack[] slots = steve.getInventory().getContents();
        slots[0] = new ItemStack(Material.STONE, 5);
        slots[1] = new ItemStack(Material.STONE, 6);
        slots[2] = new ItemStack(Material.STONE, 6);
        told(steve, "/sell stone 10", "You sold 10 stone blocks for 80.");
        assertEquals(1592, balance(steve), 0);
        // 17 - 10 = 7 stones stay, and 1512 + 10 × 8 = 1592.
        assertEquals(7, amount(steve, Material.STONE, 0));
    }

    @Test
    public void priceShowsBuyAndSellPrice() {
        told(steve, "/price diamond", "diamond: buy for 200, sell for 150.");
    }

    @Test
    public void setPriceSavesAndAnnounces() throws Exception {
        // Joins before the price change, so Alex receives the broadcast.
        Player alex = server.join("Alex", false);
        told(steve, "/setprice dirt 2", "New price of dirt: 2.");
        // Steve is first told with the item's label and is last sent the same broadcast Alex gets.
        assertTrue(steve.getMessages().get(0).contains("The price of ID dirt is now 2."));
        assertEquals(Arrays.asList("\u00A76[Shop] \u00A7eNew price of dirt: 2."), alex.getMessages());
        assertEquals(2, saved().getInt("prices.dirt"));
        // Dirt has no name set, so it is shown by its ID.
        told(steve, "/buy dirt", "You bought ID dirt for 2.");
    }

    @Test
    public void addedSynonymBuys() throws Exception {
        // 264 is diamond's numeric id in the Material stub.
        told(steve, "/addsynonym diamond gem", "gem now stands for item 264.");
        assertEquals("264", saved().getString("synonyms.gem"));
        run(steve, "/buy gem");
        assertEquals(1, amount(steve, Material.DIAMOND, 0));
    }

    @Test
    public void removedSynonymNoLongerBuys() throws Exception {
        told(steve, "/removesynonym stone", "The synonym stone was removed.");
        assertEquals(null, saved().getString("synonyms.stone"));
        // Without its synonym, "stone" no longer resolves to a traded item.
        told(steve, "/buy stone", "That item is not traded here.");
    }

    @Test
    public void setNameIsUsedInLaterMessages() {
        // The arguments are id, singular name and plural name.
        told(steve, "/setname 17 Oak_Log Oak_Logs", "Item 17 is now called Oak_Log.");
        // The name matches in another case, underscores show as spaces, and 2 × 8 = 16.
        told(steve, "/buy oak_log 2", "You bought 2 Oak Logs for 16.");
        told(steve, "/price 17", "Oak Log: buy for 8, sell for 6.");
        run(steve, "/setname 1 1 ones");
        run(steve, "/setprice 1 0");
        told(steve, "/buy 1", "That item is not traded here.");
    }

    @Test
    public void shopShowsTheVersion() {
        told(steve, "/shop", "SimpleShop (Version \u00A7c1.0\u00A76)");
        List<String> console = new ArrayList<>();
        // CommandSender has one method, so the list's add serves as a console sender.
        server.dispatch(console::add, "/shop");
        assertEquals(Arrays.asList("\u00A76[Shop] \u00A7cOnly players can do that."), console);
    }

    @Test
    public void tabCompletionFiltersByWhatIsTyped() {
        // "st" offers cobblestone as well as stone.
        assertEquals(Arrays.asList("stone", "cobblestone"), server.tabComplete(steve, "/buy st"));
        assertEquals(Arrays.asList("35", "35:14"), server.tabComplete(steve, "/setname 3"));
        assertEquals(Arrays.asList("DIRT", "DIAMOND"), server.tabComplete(steve, "/setprice di"));
    }

    @Test
    public void withoutPermissionNothingChanges() throws Exception {
        Player alex = server.join("Alex", false);
        // Alex is no op, so only plugin.yml defaults apply, and shop.buy is then taken away.
        alex.setPermission("shop.buy", false);
        told(alex, "/buy stone", "You may not do that.");
        told(alex, "/setprice stone 1", "You may not do that.");
        told(alex, "/addsynonym stone rock", "You may not do that.");
        told(alex, "/setname stone Rock Rocks", "You may not do that.");
        // The price of 10 and the synonym list are unchanged on disk.
        assertEquals(10, saved().getInt("prices.1"));
        assertEquals(null, saved().getString("synonyms.rock"));
    }

    @Test
    public void wrongArgumentsShowTheUsage() {
        told(steve, "/buy", "Usage: /buy <item> [count]");
        // The usage from plugin.yml is sent bare, without the shop prefix.
        assertEquals("/setprice <item> <price>", run(steve, "/setprice stone"));
    }

    @Test
    public void invalidCountsAreRefused() {
        told(steve, "/buy stone many", "That is not a valid count.");
        told(steve, "/buy stone 1.5", "Please give a whole number.");
        told(steve, "/buy stone 0", "That is not a valid count.");
        // 2305 is one more than 36 slots of 64 can hold (2304).
        told(steve, "/sell stone 2305", "That is not a valid count.");
        told(steve, "/setprice stone ten", "Please give a whole number.");
        assertEquals(1000, balance(steve), 0);
    }

    @Test
    public void unknownItemsAreNotFound() {
        told(steve, "/buy dirt", "That item is not traded here.");
        told(steve, "/setprice gold 5", "That item is not traded here.");
        told(steve, "/addsynonym dirt soil", "That item is not traded here.");
    }

    @Test
    public void notEnoughMoneyOrItemsChangesNothing() {
        // 6 × 200 = 1200 is 200 more than the 1000 held.
        told(steve, "/buy diamond 6", "You are missing 200.0.");
        assertEquals(1000, balance(steve), 0);
        assertEquals(0, amount(steve, Material.DIAMOND, 0));
        // One log, so the inventory is not empty, and it must still be there afterwards.
        steve.getInventory().addItem(new ItemStack(Material.LOG, 1));
        told(steve, "/sell stone", "You do not have enough of that item.");
        assertEquals(1000, balance(steve), 0);
        assertEquals(1, amount(steve, Material.LOG, 0));
    }

    @Test
    public void synonymsAreNotAddedTwiceNorRemovedWhenMissing() {
        told(steve, "/addsynonym diamond stone", "The synonym stone exists already.");
        told(steve, "/removesynonym gem", "There is no synonym gem.");
    }
}
