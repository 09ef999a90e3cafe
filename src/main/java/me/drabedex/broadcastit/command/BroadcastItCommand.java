/*
 * Handles /broadcastit, which requires the broadcastit.use permission. The only subcommand, reload
 * (any case), re-reads the config, restarts the broadcast schedule and reports how long that took.
 * No arguments or any other argument prints the usage line.
 */
package me.drabedex.broadcastit.command;

import me.drabedex.broadcastit.BroadcastIt;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

public class BroadcastItCommand extends Command {

    private BroadcastIt plugin;

    public BroadcastItCommand(BroadcastIt plugin) {
        super("broadcastit", "broadcastit.use");
        this.plugin = plugin;
    }

    private final String PREFIX = ChatColor.GOLD + "[BroadcastIt] ";

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(new TextComponent(PREFIX + "/broadcastit <reload>"));

        } else if (args[0].equalsIgnoreCase("reload")) {
            long firstTime = System.currentTimeMillis();

            // The reload must come first so the new schedule picks up the new interval and
            // broadcast toggle.
            plugin.getConfig().reloadConfig();
            plugin.getTask().restart();

            long secondTime = System.currentTimeMillis();
            // Wall-clock difference, for example a start of 1000 and an end of 1012 reports 12
            // milliseconds.
            long diff = secondTime - firstTime;

            sender.sendMessage(new TextComponent(PREFIX + "Config reloaded in " + diff + " milliseconds."));
        } else {
            sender.sendMessage(new TextComponent(PREFIX + "/broadcastit <reload>"));
        }
    }
}
