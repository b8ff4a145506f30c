// Stand-in for a Minecraft server (no Bukkit, Spigot or Paper artifact is served): the host's part and the Server API.
// Started in a folder, it loads each jar in plugins/ by its plugin.yml and enables it; then it reads console lines:
//   join NAME X Y Z | chat NAME TEXT | cmd NAME /COMMAND ARGS | die NAME X Y Z MESSAGE | quit NAME | stop
// and takes any other line as a console command: a plug-in's command, say TEXT, or list.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** Kept at start, so that a plug-in that replaces System.out hides nothing that players are shown. */
    private final PrintStream out = System.out;
    /** Writes to System.out as it is at the moment: that is what /execute reads back. */
    private final ConsoleCommandSender console = message -> System.out.println(message);
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server(File folder) throws ReflectiveOperationException, IOException {
        Bukkit.server = this;
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            Map<String, Object> description;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                description = new Yaml().load(in);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(jar.getParentFile(), (String) description.get("name")));
            onMainThread(() -> {
                try {
                    plugin.onEnable();
                    plugins.add(plugin);
                } catch (Throwable t) {
                    t.printStackTrace(); // and the plug-in stays disabled
                }
            });
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            server.console(line);
        }
        server.console("stop");
        System.exit(0);
    }

    private void onMainThread(Runnable task) {
        try {
            scheduler.submit(task).get();
        } catch (ExecutionException e) {
            e.getCause().printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Takes one console line; it returns when the line has been handled. Chat is handled off the main thread. */
    public void console(String line) {
        String[] words = line.split(" ");
        if (words[0].equals("chat")) {
            Player player = players.get(words[1]);
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, line.split(" ", 3)[2]);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                broadcastMessage("<" + player.getName() + "> " + event.getMessage());
            }
            return;
        }
        onMainThread(() -> {
            Player player = words.length > 1 ? players.get(words[1]) : null;
            switch (words[0]) {
                case "join" -> {
                    player = new Player(words[1], location(words), out);
                    players.put(words[1], player);
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                }
                case "cmd" -> {
                    String command = line.split(" ", 3)[2];
                    pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, command));
                    // The command runs as typed whatever the listeners did: unlike Bukkit, this
                    // preprocess event cannot be cancelled or have its message changed.
                    dispatchCommand(player, command.substring(1));
                }
                case "die" -> {
                    player.teleport(location(words));
                    // The death message only goes to listeners here; a Bukkit server also
                    // broadcasts it to the players.
                    pluginManager.callEvent(new PlayerDeathEvent(player, line.split(" ", 6)[5]));
                }
                case "quit" -> {
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    players.remove(words[1]);
                }
                case "stop" -> {
                    plugins.forEach(JavaPlugin::onDisable);
                    plugins.clear();
                    scheduler.shutdownNow();
                }
                default -> dispatchCommand(console, line);
            }
        });
    }

    private static Location location(String[] words) {
        return new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0]) {
            case "say" -> broadcastMessage("[Server] " + String.join(" ", args));
            case "list" -> sender.sendMessage("There are " + players.size() + " players online: "
                    + String.join(", ", players.keySet()));
            default -> {
                for (JavaPlugin plugin : plugins) {
                    PluginCommand command = plugin.getCommand(words[0]);
                    if (command != null) {
                        return command.execute(sender, words[0], args);
                    }
                }
                sender.sendMessage("Unknown command: " + words[0]);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns nothing here, where Bukkit returns the number of players reached.
     */
    public void broadcastMessage(String message) {
        out.println("[broadcast] " + message);
        players.values().forEach(player -> player.getMessages().add(message));
    }

    public Player getPlayer(String name) {
        // Exact and case-sensitive here; Bukkit's getPlayer(String) also matches the start of a
        // name, ignoring case.
        return players.get(name);
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
