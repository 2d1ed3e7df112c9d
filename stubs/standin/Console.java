// Stand-in for a Minecraft server's console: one op player, Steve, types the lines read from standard input.
// "/..." is his command, "tab /..." prints the completions, "give <id or name>[:data] <amount>" gives him items.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Console {

    public static void main(String[] args) throws Exception {
        Bank bank = new Bank();
        // Bukkit gives a plug-in the data folder plugins/<name>; here the path is fixed and comes
        // from the caller.
        Server server = new Server(new File("target/server/plugins/SimpleShop"), bank);
        Player player = server.join("Steve", true);
        bank.depositPlayer(player, 1000);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.split(" ");
            System.out.println("> " + line);
            if (line.startsWith("/")) {
                server.dispatch(player, line);
            } else if (words[0].equals("tab")) {
                System.out.println(server.tabComplete(player, line.substring(4)));
            } else if (words[0].equals("give") && words.length == 3) {
                String[] item = words[1].split(":");
                Material material = Material.matchMaterial(item[0]);
                if (material == null) {
                    System.out.println("Unknown item: " + item[0]);
                    continue;
                }
                ItemStack stack = new ItemStack(material, Integer.parseInt(words[2]));
                stack.setDurability(item.length == 2 ? Short.parseShort(item[1]) : 0);
                player.getInventory().addItem(stack);
            }
            for (String message : player.getMessages()) {
                System.out.println(message);
            }
            player.getMessages().clear();
            StringBuilder inventory = new StringBuilder();
            for (ItemStack stack : player.getInventory().getContents()) {
                if (stack != null) {
                    inventory.append(inventory.length() == 0 ? "" : ", ").append(stack);
                }
            }
            System.out.println("balance: " + bank.getBalance(player.getName()) + ", inventory: " + inventory);
        }
        server.stop();
    }
}
