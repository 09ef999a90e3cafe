/*
 * Runs the plugin end to end in a separate JVM and checks what each recipient is sent. start
 * writes the YAML and jar into the temporary plugins folder and launches the process, and a
 * background thread appends every stdout line to received. of picks one recipient's lines out of
 * received, await polls until enough have arrived, and type feeds console commands over stdin. A
 * test ends either by closing stdin, which lets the proxy disable the plugin and exit, or through
 * kill.
 */
package me.drabedex.broadcastit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

// Each test starts the built jar in the stand-in proxy (stubs/StandInProxy.java), from a plugins folder of its own,
// with Alice on Lobby, Bob (exempt) on Lobby, Carol on survival and Dave on no server, and reads what they receive.
class BroadcastItIT {

    /**
     * Interval 1 lets several rounds arrive within await's ten-second limit. Lobby turns its
     * prefix off and survival sets its own, so the prefix shows whether a line came from the
     * global list, lobby or survival.
     */
    private static final String CONFIG = """
            global:
              messages: ['&dHello %player% on %server%', 'Second global']
              prefix: '&6[G] '
            servers:
              lobby:
                messages: ['&bLobby one', 'Lobby two']
                prefix-enabled: false
              survival:
                messages: ['Survival one']
                prefix: '[S] '
            options:
              broadcasts-enabled: true
              interval: 1
            """;

    @TempDir
    Path dir;
    private Process proxy;
    /**
     * The reader thread adds to this while test code streams over it, so it must allow concurrent
     * iteration; a plain ArrayList could throw ConcurrentModificationException in of.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    private Path config() {
        return dir.resolve("plugins/BroadcastIt/config.yml");
    }

    private void start(String config) throws IOException {
        Files.createDirectories(config().getParent());
        Files.writeString(config(), config);
        // This jar and target/classpath.txt must already exist from the build, resolved against
        // the directory the tests run in.
        Files.copy(Path.of("target/BroadcastIt-1.0.jar"), dir.resolve("plugins/BroadcastIt-1.0.jar"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String classpath = Files.readString(Path.of("target/classpath.txt"));
        String standIn = Path.of("stubs/StandInProxy.java").toAbsolutePath().toString();
        proxy = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", "-cp", classpath, standIn, "Lobby=Alice,+Bob", "survival=Carol", "=Dave")
                .directory(dir.toFile()).redirectError(dir.resolve("proxy.log").toFile()).start();
        new Thread(() -> new BufferedReader(new InputStreamReader(proxy.getInputStream(), UTF_8)).lines().forEach(received::add)).start();
    }

    private void type(String line) throws IOException {
        proxy.getOutputStream().write((line + "\n").getBytes(UTF_8));
        proxy.getOutputStream().flush();
    }

    private List<String> of(String name) {
        // For the line "[Alice] hi", the name's length 5 plus 3 for the brackets and space gives
        // index 8, leaving "hi".
        return received.stream().filter(line -> line.startsWith("[" + name + "] ")).map(line -> line.substring(name.length() + 3)).toList();
    }

    // Polls what until done holds, for ten seconds at most, and returns its last value.
    private static <T> T await(Callable<T> what, Predicate<T> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        T value = what.call();
        // Stops quietly at the deadline so the caller's assertion shows what did arrive; if fewer
        // lines came than asked, the callers' subList throws instead.
        while (!done.test(value) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            value = what.call();
        }
        return value;
    }

    private List<String> await(String name, int count) throws Exception {
        return await(() -> of(name), messages -> messages.size() >= count);
    }

    @AfterEach
    void kill() {
        // Most tests leave stdin open, so the process would go on running; proxy is still null if
        // start failed before launching it.
        if (proxy != null) proxy.destroyForcibly();
    }

    @Test
    void loadFillsInDefaultsAndKeepsValuesInTheFile() throws Exception {
        // A file holding only a global prefix: the plugin is expected to use that prefix and
        // rewrite the file with defaults added after the kept key.
        start("global:\n  prefix: '&a[Kept] '\n");
        assertEquals(List.of("§a[Kept] §dThis is a test global message."), await("Alice", 1));
        assertEquals("""
                global:
                  prefix: '&a[Kept] '
                  enabled: true
                  messages:
                  - '&dThis is a test global message.'
                  prefix-enabled: true
                servers:
                  lobby:
                    messages:
                    - '&bThis is a test server message.'
                    prefix-enabled: true
                    prefix: '&6[BroadcastIt] &r'
                  survival:
                    messages:
                    - '&bThis is a test server message.'
                    prefix-enabled: true
                    prefix: '&6[BroadcastIt] &r'
                options:
                  broadcasts-enabled: true
                  interval: 45
                  debug: false
                """, Files.readString(config()));
    }

    @Test
    void roundsAlternateAndEachServerGetsItsOwnMessages() throws Exception {
        start(CONFIG);
        // Rounds alternate global and lobby: global 1, lobby 1 without a prefix, global 2, lobby
        // 2, then global 1 again. A line without its own color code is expected with §f in front.
        assertEquals(List.of("§6[G] §dHello Alice on Lobby", "§bLobby one", "§6[G] Second global", "§fLobby two",
                "§6[G] §dHello Alice on Lobby"), await("Alice", 5).subList(0, 5));
        // Survival has one message, so its second server round repeats it, with [S] in place of
        // the global prefix.
        assertEquals(List.of("§6[G] §dHello Carol on survival", "§f[S] Survival one", "§6[G] Second global",
                "§f[S] Survival one"), await("Carol", 4).subList(0, 4));
        // Bob holds the exempt permission and Dave is on no server; neither is expected to receive
        // anything.
        assertEquals(List.of(), of("Bob"));
        assertEquals(List.of(), of("Dave"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"enabled: false", "messages: []"})
    void withGlobalDisabledOrEmptyServerRoundsStillRun(String global) throws Exception {
        // Both swaps remove the global message list, and lobby's messages are still expected in
        // order.
        start(CONFIG.replace("messages: ['&dHello %player% on %server%', 'Second global']", global));
        assertEquals(List.of("§bLobby one", "§fLobby two", "§bLobby one"), await("Alice", 3).subList(0, 3));
    }

    @Test
    void reloadAnswersAndRestartsWithTheEditedConfig() throws Exception {
        // With interval 45 no second round comes on its own, so Alice's second message must come
        // from the reload restarting the rounds; waiting for her first makes sure the plugin is
        // running before commands are typed.
        start(CONFIG.replace("interval: 1", "interval: 45"));
        await("Alice", 1);
        type("broadcastit");
        type("broadcastit foo");
        Files.writeString(config(), CONFIG.replace("Second global", "Edited").replace("'&dHello %player% on %server%', ", ""));
        type("broadcastit reload");
        // Console answers appear under CONSOLE: a usage line for no subcommand, another for the
        // unknown one, then the reload time.
        List<String> answers = await("CONSOLE", 3);
        assertEquals(List.of("§f§6[BroadcastIt] /broadcastit <reload>", "§f§6[BroadcastIt] /broadcastit <reload>"), answers.subList(0, 2));
        assertTrue(answers.get(2).matches("§f§6\\[BroadcastIt] Config reloaded in \\d+ milliseconds\\."), answers.get(2));
        assertEquals("§6[G] Edited", await("Alice", 2).get(1));
    }

    @Test
    void broadcastsOffSendsNothingUntilSetOnAndReloaded() throws Exception {
        start(CONFIG.replace("broadcasts-enabled: true", "broadcasts-enabled: false"));
        Thread.sleep(2500);
        assertEquals(List.of(), of("Alice"));
        Files.writeString(config(), CONFIG);
        type("broadcastit reload");
        assertEquals(List.of("§6[G] §dHello Alice on Lobby"), await("Alice", 1));
    }

    @Test
    void debugAppendsVersionsAndServersToDebugLog() throws Exception {
        // Appended under interval with the same indentation, so debug belongs to options.
        start(CONFIG.replace("interval: 1", "interval: 1\n  debug: true"));
        Path log = dir.resolve("plugins/BroadcastIt/debug.log");
        assertEquals("Java Version: " + System.getProperty("java.version") + "\nServers: [Lobby, survival]\n"
                + "BungeeCord Version: BroadcastIt stand-in proxy\n",
                await(() -> Files.exists(log) ? Files.readString(log) : "", text -> text.contains("BungeeCord")));
    }

    @Test
    void unloadKeepsConfigAndCancelsTheBroadcasts() throws Exception {
        start(CONFIG);
        await("Alice", 1);
        String loaded = Files.readString(config());
        proxy.getOutputStream().close();
        assertTrue(proxy.waitFor(10, TimeUnit.SECONDS));
        assertEquals(loaded, Files.readString(config()));
        assertFalse(Files.readString(dir.resolve("proxy.log")).contains("tasks running"));
    }
}
