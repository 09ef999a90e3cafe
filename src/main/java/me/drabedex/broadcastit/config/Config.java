/*
 * Reads config.yml from the plugin's data folder into fields that the task and command read. These
 * hold the global messages and prefix, per-server message lists, prefixes and prefix flags, the
 * broadcast toggle, the interval and the debug flag. Per-server data is keyed by lowercased server
 * name. reloadConfig writes a default for each missing key into the loaded YAML and saves it, so
 * the first load produces a complete file. When a key is missing, its field keeps its current
 * value, which is the initializer on the first load.
 */
package me.drabedex.broadcastit.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import me.drabedex.broadcastit.BroadcastIt;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Config {

    private BroadcastIt plugin;
    private File config;
    private ConfigurationProvider yaml;

    /**
     * Interval in seconds, since the task schedules with TimeUnit.SECONDS.
     */
    private int interval = 45;
    private boolean globalEnabled = true;
    private boolean broadcastsEnabled = true;
    private boolean globalPrefixEnabled = true;
    private boolean debug = false;
    /**
     * Keyed by lowercased server name; only servers the proxy knew at the last reload have
     * entries.
     */
    private HashMap<String, List<String>> messages;
    private HashMap<String, String> serverPrefixes;
    private HashMap<String, Boolean> prefixEnabled;
    private List<String> globalMessages;
    private String globalPrefix = "&6[BroadcastIt] &r";

    public Config(BroadcastIt plugin) {
        this.plugin = plugin;

        config = new File(plugin.getDataFolder(), "config.yml");
        config.getParentFile().mkdirs(); // Make sure the plugin's folder exists.

        yaml = ConfigurationProvider.getProvider(YamlConfiguration.class);

        messages = new HashMap<>();
        globalMessages = new ArrayList<>();
        serverPrefixes = new HashMap<>();
        prefixEnabled = new HashMap<>();
    }

    public void loadConfig() {
        try {
            // Creates an empty file only when none exists, so the load in reloadConfig has a file
            // to read.
            config.createNewFile();
            reloadConfig();

        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Cannot load configuration file.", e);
        }
    }

    /**
     * Loads the file and saves that same content back; none of the in-memory fields are written
     * here.
     */
    public void saveConfig() {
        try {
            Configuration conf = yaml.load(config);
            yaml.save(conf, config);

        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Cannot save configuration file.", e);
        }
    }

    public void reloadConfig() {
        try {
            // Only the two message collections are emptied; prefixes and prefix flags are
            // overwritten per server by put, so entries for servers no longer on the proxy stay in
            // those maps.
            messages.clear();
            globalMessages.clear();

            Configuration conf = yaml.load(config);

            List<String> sampleServerMessages = Arrays.asList("&bThis is a test server message.");
            List<String> sampleGlobalMessages = Arrays.asList("&dThis is a test global message.");

            // Each key follows the same pattern: if absent, store the default in the YAML and
            // leave the field alone; if present, copy it into the field.
            if (conf.get("global.enabled") == null) {
                conf.set("global.enabled", true);
            } else {
                globalEnabled = conf.getBoolean("global.enabled");
            }

            if (conf.get("global.messages") == null) {
                conf.set("global.messages", sampleGlobalMessages.iterator());
                // The in-memory list gets the sample text directly, so it is broadcast on this
                // first load.
                globalMessages.addAll(sampleGlobalMessages);

            } else {
                globalMessages.addAll(conf.getStringList("global.messages"));
            }


            if (conf.get("global.prefix-enabled") == null) {
                conf.set("global.prefix-enabled", true);

            } else {
                globalPrefixEnabled = conf.getBoolean("global.prefix-enabled");
            }

            if (conf.get("global.prefix") == null) {
                conf.set("global.prefix", "&6[BroadcastIt] &r");
            } else {
                globalPrefix = conf.getString("global.prefix");
            }

            // Only servers registered on the proxy are read; sections for other names in the file
            // are ignored.
            for (String serverName : plugin.getProxy().getServers().keySet()) {
                List<String> allMessages = new ArrayList<>();

                // Tests the whole server section, so a section that exists without a messages key
                // takes the else branch and gets whatever getStringList returns for the missing
                // key.
                if (conf.get("servers." + serverName.toLowerCase()) == null) {
                    allMessages.addAll(sampleServerMessages);
                    conf.set("servers." + serverName.toLowerCase() + ".messages", sampleServerMessages.iterator());

                    messages.put(serverName.toLowerCase(), allMessages);

                } else {
                    allMessages.addAll(conf.getStringList("servers." + serverName.toLowerCase() + ".messages"));
                    messages.put(serverName.toLowerCase(), allMessages);
                }

                if (conf.get("servers." + serverName.toLowerCase() + ".prefix-enabled") == null) {
                    conf.set("servers." + serverName.toLowerCase() + ".prefix-enabled", true);
                    prefixEnabled.put(serverName.toLowerCase(), true);

                } else {
                    boolean enabled = conf.getBoolean("servers." + serverName.toLowerCase() + ".prefix-enabled");
                    prefixEnabled.put(serverName.toLowerCase(), enabled);
                }

                if (conf.get("servers." + serverName.toLowerCase() + ".prefix") == null) {
                    serverPrefixes.put(serverName.toLowerCase(), "&6[BroadcastIt] &r");
                    conf.set("servers." + serverName.toLowerCase() + ".prefix", "&6[BroadcastIt] &r");

                } else {
                    String prefix = conf.getString("servers." + serverName.toLowerCase() + ".prefix");
                    serverPrefixes.put(serverName.toLowerCase(), prefix);
                }
            }

            if (conf.get("options.broadcasts-enabled") == null) {
                conf.set("options.broadcasts-enabled", true);

            } else {
                broadcastsEnabled = conf.getBoolean("options.broadcasts-enabled");

            }

            if (conf.get("options.interval") == null) {
                conf.set("options.interval", 45);

            } else {
                interval = conf.getInt("options.interval");
            }


            if (conf.get("options.debug") == null) {
                conf.set("options.debug", false);

            } else {
                debug = conf.getBoolean("options.debug");
            }

            // Saving here persists every default added above; the file is rewritten on each
            // reload.
            yaml.save(conf, config);

        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Cannot load configuration file.", e);
        }
    }

    /**
     * Reads the file fresh on every call rather than using the cached fields; returns null if
     * loading fails.
     */
    public Configuration getRunningConfig() {
        try {
            return yaml.load(config);

        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Cannot load configuration file.", e);
            e.printStackTrace();
        }

        return null;
    }

    public boolean broadcastsEnabled() {
        return broadcastsEnabled;
    }

    public int getIntervalTime() {
        return interval;
    }

    public boolean globalMessagesEnabled() {
        return globalEnabled;
    }

    /**
     * Looks the name up exactly as given, so callers pass it lowercased.
     */
    public String getServerPrefix(String serverName) {
        return serverPrefixes.get(serverName);
    }

    public boolean prefixEnabledForServer(String serverName) {
        // Lowercases the name itself; the stored Boolean is unboxed, so the server must have been
        // present at the last reload.
        return prefixEnabled.get(serverName.toLowerCase());
    }

    /**
     * Exact-key lookup, so the caller lowercases; returns null for a server with no entry, and
     * otherwise the stored list itself.
     */
    public List<String> getServerMessages(String serverName) {
        if (!messages.containsKey(serverName)) return null;
        return messages.get(serverName);
    }

    /**
     * Uses the player's current server, so the player must be connected to one.
     */
    public List<String> getServerMessages(ProxiedPlayer player) {
        if (!messages.containsKey(player.getServer().getInfo().getName().toLowerCase())) return null;
        return messages.get(player.getServer().getInfo().getName().toLowerCase());

    }

    public String getGlobalPrefix() {
        return globalPrefix;

    }

    public boolean globalPrefixEnabled() {
        return globalPrefixEnabled;
    }

    /**
     * Returns the stored list, which reloadConfig clears and refills in place.
     */
    public List<String> getGlobalMessages() {
        return globalMessages;
    }

    public boolean debugEnabled() {
        return debug;
    }
}
