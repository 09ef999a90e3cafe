/*
 * Rotates announcements on a timer. Each run alternates between sending one global message to all
 * connected players and sending each server its own next message, to the players on that server.
 * Each list is cycled in order by its own index. Building an instance schedules a repeating run
 * that starts immediately and repeats every configured interval in seconds. restart cancels the
 * plugin's tasks and builds a fresh instance, so all indices start over. Players with
 * broadcastit.messages.exempt are skipped, and each message goes through Chat.format for that
 * player before being converted from legacy color codes.
 */
package me.drabedex.broadcastit.task;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import me.drabedex.broadcastit.BroadcastIt;
import me.drabedex.broadcastit.util.Chat;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class BroadcastItTask {

    private BroadcastIt plugin;
    /**
     * Starts at -1 so the first advance lands on index 0; servers are captured at construction and
     * keyed lowercase.
     */
    private HashMap<String, Integer> serverIndex = new HashMap<>();
    private int globalIndex = -1;
    /**
     * With global messages enabled, runs go global, servers, global, servers; when disabled, the
     * else branch runs every time.
     */
    private boolean nextIsGlobal = true;

    public BroadcastItTask(BroadcastIt plugin) {
        this.plugin = plugin;

        for (String serverName : plugin.getProxy().getServers().keySet()) {
            serverIndex.put(serverName.toLowerCase(), -1);
        }

        // When broadcasts are off the instance still exists but nothing is scheduled.
        if (!plugin.getConfig().broadcastsEnabled()) return;

        plugin.getProxy().getScheduler().schedule(plugin, new Runnable() {
            public void run() {
                broadcast();
            }
        }, 0, plugin.getConfig().getIntervalTime(), TimeUnit.SECONDS);
    }

    public void broadcast() {
        if (plugin.getConfig().globalMessagesEnabled() && nextIsGlobal) {
            // Flipped before the empty-list checks, so even an empty global list hands the next
            // run to the server branch.
            nextIsGlobal = false;
            if (plugin.getConfig().getGlobalMessages() == null) return;
            if (plugin.getConfig().getGlobalMessages().size() == 0) return;

            String message = getNextMessageAndIncrementForGlobal();

            for (ProxiedPlayer player : plugin.getProxy().getPlayers()) {
                // A player who is still connecting has no server yet and is skipped.
                if (player.getServer() == null) continue;
                if (player.hasPermission("broadcastit.messages.exempt")) continue;

                if (plugin.getConfig().globalPrefixEnabled()) {
                    player.sendMessage(TextComponent.fromLegacyText(Chat.format(plugin.getConfig().getGlobalPrefix() + message, player)));

                } else {
                    player.sendMessage(TextComponent.fromLegacyText(Chat.format(message, player)));
                }
            }
        } else {
            nextIsGlobal = true;

            for (String serverName : plugin.getProxy().getServers().keySet()) {
                if (plugin.getConfig().getServerMessages(serverName.toLowerCase()) == null) continue;
                if (plugin.getConfig().getServerMessages(serverName.toLowerCase()).size() == 0) continue;

                // The index advances once per run for every server with messages, even if no
                // player is on it.
                String message = getNextMessageAndIncrementForServer(serverName.toLowerCase());
                for (ProxiedPlayer player : plugin.getProxy().getPlayers()) {
                    if (player.getServer() == null) continue;
                    if (player.hasPermission("broadcastit.messages.exempt")) continue;
                    // Server names are matched ignoring case because the config keys are
                    // lowercased.
                    if (!player.getServer().getInfo().getName().equalsIgnoreCase(serverName)) continue;

                    if (plugin.getConfig().prefixEnabledForServer(serverName.toLowerCase())) {
                        player.sendMessage(TextComponent.fromLegacyText(Chat.format(plugin.getConfig().getServerPrefix(serverName.toLowerCase()) + message, player)));

                    } else {
                        player.sendMessage(TextComponent.fromLegacyText(Chat.format(message, player)));
                    }
                }
            }
        }
    }

    public String getNextMessageAndIncrementForServer(String serverName) {
        // Trace with 3 messages: a stored index of 2 becomes 3, equals the size, wraps to 0 and
        // returns the first message. The server must have been on the proxy when this instance was
        // built, because the stored Integer is unboxed.
        int nextInt = serverIndex.get(serverName.toLowerCase()) + 1;
        serverIndex.put(serverName, nextInt);

        if (nextInt == plugin.getConfig().getServerMessages(serverName.toLowerCase()).size()) {
            nextInt = 0;
            serverIndex.put(serverName.toLowerCase(), nextInt);
        }

        return plugin.getConfig().getServerMessages(serverName.toLowerCase()).get(nextInt);
    }

    public String getNextMessageAndIncrementForGlobal() {
        // Same wrap-around as the server version, for example with 2 messages the indices go 0, 1,
        // 0, 1.
        int nextInt = globalIndex + 1;
        globalIndex = nextInt;

        if (nextInt == plugin.getConfig().getGlobalMessages().size()) {
            nextInt = 0;
            globalIndex = nextInt;

        }

        return plugin.getConfig().getGlobalMessages().get(nextInt);
    }

    public void restart() {
        // Cancelling by plugin removes every scheduled task of the plugin, not just the broadcast.
        plugin.getProxy().getScheduler().cancel(plugin);

        if (plugin.getConfig().broadcastsEnabled()) {
            // The new instance schedules itself in its constructor and starts with fresh indices.
            new BroadcastItTask(plugin);
        }
    }
}
