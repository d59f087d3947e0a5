// Stand-in for a Bukkit-family Minecraft server, written for this project: it loads the plug-in
// named by plugin.yml the way a server does (and the CoreProtect stand-in first when started with
// the argument "coreprotect"), then runs the lines typed on standard input until "stop".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.coreprotect.CoreProtect;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads plugin.yml from the classpath to create and enable the named main class, optionally after
 * a CoreProtect instance, and maps every command the file declares to that plug-in. Each console
 * line becomes player setup, a block change, a fired event, or a command or tab-completion
 * dispatch. Events go through the shared PluginManager: a cancelled place is put back, an
 * uncancelled break, bucket or flow changes the world, and bucket and flow outcomes are printed.
 */
public final class StandInServer implements Server {
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
    private final Map<String, StandInPlayer> players = new HashMap<String, StandInPlayer>();
    private final World world = new World("world");
    private final Sender console = new Sender("CONSOLE");
    private final File pluginsFolder;
    private final PrintStream out;

    public StandInServer(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"), System.out);
        server.start(Arrays.asList(args).contains("coreprotect"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line = in.readLine();
        while (line != null && !line.trim().equals("stop")) {
            server.run(line);
            line = in.readLine();
        }
        server.stop();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @SuppressWarnings("unchecked")
    public void start(boolean withCoreProtect) throws ReflectiveOperationException {
        // CoreProtect goes first, as the plug-in's softdepend on it orders.
        if (withCoreProtect) {
            load(new CoreProtect(), "CoreProtect", Collections.<String>emptySet());
        }
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<String, Object> declared = (Map<String, Object>) description.get("commands");
        load(plugin, (String) description.get("name"), declared.keySet());
    }

    public void stop() {
        pluginManager.disablePlugins();
    }

    private void load(JavaPlugin plugin, String name, Collection<String> commandNames) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, name, new File(pluginsFolder, name), logger, commandNames);
        for (String commandName : commandNames) {
            commands.put(commandName, plugin.getCommand(commandName));
        }
        pluginManager.enablePlugin(plugin);
    }

    /**
     * Runs one line as the console types it; a bad line gets a one-line answer.
     */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "player":
                    players.computeIfAbsent(words[1], StandInPlayer::new).location = block(words, 2).getLocation();
                    break;
                case "op":
                    player(words[1]).op = true;
                    break;
                case "as":
                    dispatch(player(words[1]), line.replaceFirst("^\\s*as\\s+\\S+\\s+", ""));
                    break;
                case "setblock":
                    block(words, 1).setType(Material.valueOf(words[4]));
                    break;
                case "place":
                    place(player(words[1]), block(words, 2), Material.valueOf(words[5]));
                    break;
                case "break":
                    Block broken = block(words, 2);
                    if (!call(new BlockBreakEvent(broken, player(words[1])))) {
                        broken.setType(Material.AIR);
                    }
                    break;
                case "bucket":
                    Block clicked = block(words, 2);
                    BlockFace face = BlockFace.valueOf(words[5]);
                    report(new PlayerBucketEmptyEvent(player(words[1]), clicked, face, Material.LAVA_BUCKET), clicked.getRelative(face));
                    break;
                case "flow":
                    Block from = block(words, 1);
                    Block to = from.getRelative(BlockFace.valueOf(words[4]));
                    report(new BlockFromToEvent(from, to), to);
                    break;
                default:
                    dispatch(console, line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            out.println("Bad line (" + ex.getMessage() + "): " + line);
        }
    }

    private void dispatch(Sender sender, String line) {
        String[] words = line.trim().split("\\s+");
        boolean tab = words[0].equals("tab");
        String label = words[tab ? 1 : 0];
        PluginCommand command = commands.get(label);
        if (command == null) {
            out.println("Unknown command: " + label);
            return;
        }
        String[] args = Arrays.copyOfRange(words, tab ? 2 : 1, words.length);
        if (!tab) {
            command.execute(sender, label, args);
            return;
        }
        // The argument being typed is the last one, empty after a trailing space.
        if (args.length == 0 || line.endsWith(" ")) {
            args = Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = "";
        }
        out.println(command.tabComplete(sender, label, args));
    }

    private void place(StandInPlayer player, Block block, Material type) {
        // As on a server, the block is already there when the event runs and is put back if the
        // event is cancelled.
        Material before = block.getType();
        block.setType(type);
        if (call(new BlockPlaceEvent(block, player))) {
            block.setType(before);
        }
    }

    private void report(Event event, Block lavaTarget) {
        boolean cancelled = call(event);
        if (!cancelled) {
            // The target always turns to lava here, whatever the source block holds, where a
            // server would place the liquid that flows or is emptied.
            lavaTarget.setType(Material.LAVA);
        }
        out.println(event.getClass().getSimpleName() + (cancelled ? " cancelled" : " not cancelled"));
    }

    private boolean call(Event event) {
        pluginManager.callEvent(event);
        return event.isCancelled();
    }

    private Block block(String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private class Sender implements CommandSender {
        private final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            out.println("to " + name + ": " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }

    private final class StandInPlayer extends Sender implements Player {
        private Location location;
        private boolean op;

        StandInPlayer(String name) {
            super(name);
        }

        @Override
        public String getName() {
            return super.name;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only op status decides here; on a Bukkit server a permission's declared default can
            // also grant it to players who are not op.
            return op;
        }
    }
}
