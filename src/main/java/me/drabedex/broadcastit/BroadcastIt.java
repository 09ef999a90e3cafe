/*
 * Entry point of the BungeeCord proxy plugin. On enable it creates the config and loads it from
 * disk, then builds the broadcast task, registers the command and, if debug is on, appends
 * environment details to a log file. The config and task are shared with the command through the
 * getters. On disable it writes the config file back and cancels every task this plugin scheduled.
 */
package me.drabedex.broadcastit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import me.drabedex.broadcastit.command.BroadcastItCommand;
import me.drabedex.broadcastit.config.Config;
import me.drabedex.broadcastit.task.BroadcastItTask;

import net.md_5.bungee.api.plugin.Plugin;

public class BroadcastIt extends Plugin {

    private Config config;
    private BroadcastItTask task;

    public void onEnable() {
        config = new Config(this);
        config.loadConfig();

        // The task must be built after loadConfig, because its constructor reads the broadcast
        // toggle and the interval.
        task = new BroadcastItTask(this);

        getProxy().getPluginManager().registerCommand(this, new BroadcastItCommand(this));
        if (config.debugEnabled()) {
            debugLog();
        }
    }

    public void onDisable() {
        config.saveConfig();
        // Cancelling by plugin stops every task it scheduled, including the repeating broadcast.
        getProxy().getScheduler().cancel(this);
    }

    public Config getConfig() {
        return config;
    }

    public BroadcastItTask getTask() {
        return task;
    }

    public void debugLog() {
        // Runs off the enabling thread so the file writes do not hold up startup.
        getProxy().getScheduler().runAsync(this, new Runnable() {
            public void run() {
                try {
                    File dataFolder = getDataFolder();
                    if (!dataFolder.exists())
                        dataFolder.mkdir();

                    File logFile = new File(getDataFolder(), "debug.log");
                    if (!logFile.exists())
                        logFile.createNewFile();

                    // Opened in append mode, so each debug-enabled start adds another block
                    // instead of replacing the file.
                    PrintWriter pw = new PrintWriter(new FileWriter(logFile, true));

                    pw.println("Java Version: " + System.getProperty("java.version"));
                    pw.println("Servers: " + getProxy().getServers().keySet());
                    pw.println("BungeeCord Version: " + getProxy().getVersion());

                    pw.flush();
                    pw.close();

                } catch (IOException e) {
                    System.out.println("Could not write to debug.log");

                }
            }
        });

    }
}
