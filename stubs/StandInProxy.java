// A stand-in for the BungeeCord proxy, which no registry serves. It does the host's part and no more:
// it loads the plugins in ./plugins through the API's own PluginManager, runs their scheduled tasks,
// holds the servers and players named on the command line, prints each message a player or the console
// receives as "[name] text", hands each line of stdin to the console, and disables the plugins at the end of input.
//
//   java -cp "$(cat target/classpath.txt)" stubs/StandInProxy.java lobby=Alice,+Bob survival=Carol =Dave
//
// Each argument is server=players; '+' marks a player holding broadcastit.messages.exempt; players
// before an empty server name are connected but on no server.

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

@SuppressWarnings("deprecation")
public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final List<ProxiedPlayer> players = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final Scheduler scheduler = new Scheduler();
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", null, permission -> true);

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(args);
        ProxyServer.setInstance(proxy);
        PluginManager plugins = proxy.getPluginManager();
        plugins.detectPlugins(proxy.getPluginsFolder());
        plugins.loadPlugins();
        plugins.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!plugins.dispatchCommand(proxy.console, line.trim())) {
                proxy.logger.warning("Command not found: " + line);
            }
        }
        for (Plugin plugin : plugins.getPlugins()) {
            plugin.onDisable();
            int left = proxy.scheduler.cancel(plugin);
            if (left > 0) {
                proxy.logger.warning(plugin.getDescription().getName() + " left " + left + " tasks running");
            }
        }
        System.exit(0);
    }

    StandInProxy(String[] args) {
        for (String arg : args) {
            String name = arg.substring(0, arg.indexOf('='));
            ServerInfo info = name.isEmpty() ? null : stand(ServerInfo.class, (member, a) -> {
                if (member.equals("getName")) return name;
                throw no(member);
            });
            if (info != null) servers.put(name, info);
            Server server = info == null ? null : stand(Server.class, (member, a) -> {
                if (member.equals("getInfo")) return info;
                throw no(member);
            });
            for (String player : arg.substring(name.length() + 1).split(",")) {
                boolean exempt = player.startsWith("+");
                players.add(sender(ProxiedPlayer.class, player.substring(exempt ? 1 : 0), server,
                        permission -> exempt && permission.equals("broadcastit.messages.exempt")));
            }
        }
    }

    // The connection types are interfaces of many members: a stand-in answers those the plugin and the API call.
    static <T> T stand(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> answer.apply(method.getName(), args)));
    }

    static <T extends CommandSender> T sender(Class<T> type, String name, Server server, Predicate<String> permissions) {
        return stand(type, (member, args) -> {
            switch (member) {
                case "getName": return name;
                case "getServer": return server;
                case "hasPermission": return permissions.test((String) args[0]);
                case "sendMessage":
                    Object message = args[0];
                    System.out.println("[" + name + "] " + (message instanceof BaseComponent[]
                            ? BaseComponent.toLegacyText((BaseComponent[]) message)
                            : message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : message));
                    return null;
                default: throw no(member);
            }
        });
    }

    static UnsupportedOperationException no(String member) {
        return new UnsupportedOperationException(member + " is not part of the stand-in proxy");
    }

    // Runs tasks for real on a thread pool; cancel(Plugin) stops the tasks of that plugin.
    class Scheduler implements TaskScheduler {
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        private final Map<Plugin, List<Future<?>>> tasks = new ConcurrentHashMap<>();

        private ScheduledTask keep(Plugin owner, Future<?> future) {
            tasks.computeIfAbsent(owner, plugin -> new CopyOnWriteArrayList<>()).add(future);
            // Every task gets null back here, whereas BungeeCord's scheduler returns a
            // ScheduledTask for it.
            return null;
        }

        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return keep(owner, executor.submit(task));
        }

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            return keep(owner, executor.scheduleAtFixedRate(task, delay, period, unit));
        }

        public int cancel(Plugin owner) {
            List<Future<?>> own = tasks.remove(owner);
            return own == null ? 0 : (int) own.stream().filter(future -> future.cancel(false)).count();
        }

        /**
         * A one-shot delayed task throws here instead of running once after the delay, as it does
         * in BungeeCord.
         */
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { throw no("schedule"); }
        /**
         * Cancelling a single task by id or by handle throws here, where BungeeCord cancels it.
         */
        public void cancel(int id) { throw no("cancel"); }
        public void cancel(ScheduledTask task) { throw no("cancel"); }
        public Unsafe unsafe() { throw no("unsafe"); }
    }

    /**
     * Fixed text in place of the real proxy's version string.
     */
    public String getVersion() { return "BroadcastIt stand-in proxy"; }
    public Logger getLogger() { return logger; }
    public Collection<ProxiedPlayer> getPlayers() { return players; }
    public Map<String, ServerInfo> getServers() { return servers; }
    public PluginManager getPluginManager() { return pluginManager; }
    public TaskScheduler getScheduler() { return scheduler; }
    public CommandSender getConsole() { return console; }
    public File getPluginsFolder() { return new File("plugins"); }
    public ProxyConfig getConfig() {
        return stand(ProxyConfig.class, (member, args) -> {
            // Command logging always reads as off here.
            if (member.equals("isLogCommands")) return false;
            throw no(member);
        });
    }

    /**
     * From here on the members throw where BungeeCord answers them, for instance getPlayer, which
     * in BungeeCord finds an online player by name.
     */
    public String getName() { throw no("getName"); }
    public String getTranslation(String name, Object... args) { throw no("getTranslation"); }
    public ProxiedPlayer getPlayer(String name) { throw no("getPlayer"); }
    public ProxiedPlayer getPlayer(UUID uuid) { throw no("getPlayer"); }
    public ServerInfo getServerInfo(String name) { throw no("getServerInfo"); }
    public ConfigurationAdapter getConfigurationAdapter() { throw no("getConfigurationAdapter"); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw no("setConfigurationAdapter"); }
    public ReconnectHandler getReconnectHandler() { throw no("getReconnectHandler"); }
    public void setReconnectHandler(ReconnectHandler handler) { throw no("setReconnectHandler"); }
    public void stop() { throw no("stop"); }
    public void stop(String reason) { throw no("stop"); }
    public void registerChannel(String channel) { throw no("registerChannel"); }
    public void unregisterChannel(String channel) { throw no("unregisterChannel"); }
    public Collection<String> getChannels() { throw no("getChannels"); }
    public String getGameVersion() { throw no("getGameVersion"); }
    public int getProtocolVersion() { throw no("getProtocolVersion"); }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw no("constructServerInfo"); }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw no("constructServerInfo"); }
    public int getOnlineCount() { throw no("getOnlineCount"); }
    /**
     * Broadcast throws here instead of sending to every player, so only messages sent to each
     * player directly reach the output.
     */
    public void broadcast(String message) { throw no("broadcast"); }
    public void broadcast(BaseComponent... message) { throw no("broadcast"); }
    public void broadcast(BaseComponent message) { throw no("broadcast"); }
    public Collection<String> getDisabledCommands() { throw no("getDisabledCommands"); }
    public Collection<ProxiedPlayer> matchPlayer(String match) { throw no("matchPlayer"); }
    public Title createTitle() { throw no("createTitle"); }
    public Unsafe unsafe() { throw no("unsafe"); }
}
