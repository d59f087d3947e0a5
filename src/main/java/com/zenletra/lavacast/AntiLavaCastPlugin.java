/*
 * Cancels emptying a lava bucket when the spot the lava would fill is more than a configured
 * number of blocks above the ground beneath it, and can also cancel lava flows that start from or
 * enter such a spot. Ground is found by scanning down the column, skipping blocks judged
 * player-placed. That judgement comes from CoreProtect lookups, cached per world with a time
 * limit, or, when the integration is inactive, from a per-chunk bit store on disk fed by block
 * place and break events and by /lavacast mark. Accepted bucket placements are recorded by packed
 * position so the flow handler can name the player in its log line. Admin commands change the
 * settings and save them to config, and onDisable writes out unsaved marks.
 */
package com.zenletra.lavacast;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.coreprotect.CoreProtect;
import net.coreprotect.CoreProtectAPI;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registered as its own event listener, command executor and tab completer in onEnable; the fields
 * below hold all settings and caches in memory.
 */
public final class AntiLavaCastPlugin extends JavaPlugin implements Listener, TabCompleter {
    /**
     * setupCoreProtect rejects any CoreProtect API older than this, which leaves coreProtect null
     * and switches lookups to the file mark store.
     */
    private static final int COREPROTECT_MIN_API_VERSION = 10;
    /**
     * Per-world cap on cached CoreProtect answers; the access-ordered map in coreProtectCacheFor
     * drops its least recently used entry once the size passes 10000.
     */
    private static final int COREPROTECT_CACHE_MAX = 10000;
    /**
     * A cached answer is trusted for 120000 ms, two minutes, before isPlayerPlacedBlock asks
     * CoreProtect again.
     */
    private static final long COREPROTECT_CACHE_TTL_MS = 120000L;

    /**
     * Heights are measured as target Y minus ground Y, and the ground search starts one block
     * below the target, so the smallest height is 1; a value of 0 therefore cancels every bucket
     * placement while drops are disallowed.
     */
    private int maxHeightAboveGround;
    /**
     * Checked first by both lava handlers; the block place and break handlers keep marking
     * regardless of it.
     */
    private boolean pluginEnabled;
    /**
     * When true, onLavaBucketEmpty returns before tracking, so lava poured while drops are allowed
     * is never matched later by onLavaFlow.
     */
    private boolean allowLavaDrop;
    private boolean allowLavaFlow;
    private boolean logBlockedPlacements;
    /**
     * Only a wish from config; lookups use CoreProtect only when setupCoreProtect also left
     * coreProtect non-null.
     */
    private boolean coreProtectEnabled;
    /**
     * Passed to CoreProtect's blockLookup as its time window; the default 31536000 is 365 days.
     */
    private int coreProtectLookbackSeconds;

    /**
     * Per world UID, the player name for each bucket-filled position, keyed by encode(); refilling
     * the same position replaces the earlier name.
     */
    private final Map<UUID, Map<Long, LavaSource>> lavaSourcesByWorld = new HashMap<UUID, Map<Long, LavaSource>>();
    private final Map<UUID, LinkedHashMap<Long, CacheEntry>> coreProtectCacheByWorld = new HashMap<UUID, LinkedHashMap<Long, CacheEntry>>();
    /**
     * One store per world, created on first use by markStoreFor and written out in onDisable.
     */
    private final Map<UUID, ChunkMarkStore> fileMarkStores = new HashMap<UUID, ChunkMarkStore>();
    /**
     * Non-null only after every check in setupCoreProtect passes; every failed check resets it to
     * null.
     */
    private CoreProtectAPI coreProtect;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        reloadLocalConfig();
        setupCoreProtect();
        getServer().getPluginManager().registerEvents(this, this);
        PluginCommand command = getCommand("lavacast");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("lavacast")) {
            return false;
        }

        if (!hasAccess(sender)) {
            sender.sendMessage("You do not have permission to do that.");
            return true;
        }

        // reloadConfig rereads the file, reloadLocalConfig copies it into the fields, and
        // setupCoreProtect reruns because coreprotect-enabled may have changed.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            reloadLocalConfig();
            setupCoreProtect();
            sender.sendMessage("AntiLavaCast config reloaded.");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("enable")) {
            pluginEnabled = true;
            getConfig().set("enabled", true);
            saveConfig();
            sender.sendMessage("AntiLavaCast enabled.");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("disable")) {
            pluginEnabled = false;
            getConfig().set("enabled", false);
            saveConfig();
            sender.sendMessage("AntiLavaCast disabled.");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("setheight")) {
            sender.sendMessage("Max lava height is " + maxHeightAboveGround + ".");
            return true;
        }

        // For example "setheight 5" stores 5, "setheight -1" is refused, and "setheight abc" gets
        // the whole-number message.
        if (args.length == 2 && args[0].equalsIgnoreCase("setheight")) {
            int value;
            try {
                value = Integer.parseInt(args[1]);
            } catch (NumberFormatException ex) {
                sender.sendMessage("Height must be a whole number.");
                return true;
            }

            if (value < 0) {
                sender.sendMessage("Height must be 0 or higher.");
                return true;
            }

            maxHeightAboveGround = value;
            getConfig().set("max-height-above-ground", value);
            saveConfig();
            sender.sendMessage("Max lava height set to " + value + ".");
            return true;
        }

        // parseToggle accepts on, off, true and false in any case; anything else shows usage and
        // leaves the setting unchanged.
        if (args.length == 2 && args[0].equalsIgnoreCase("drop")) {
            Boolean newValue = parseToggle(args[1]);
            if (newValue == null) {
                sender.sendMessage("Usage: /lavacast drop <on|off>");
                return true;
            }

            allowLavaDrop = newValue;
            getConfig().set("allow-lava-drop", allowLavaDrop);
            saveConfig();
            sender.sendMessage("Lava dropping set to " + (allowLavaDrop ? "on" : "off") + ".");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("drop")) {
            sender.sendMessage("Lava dropping is " + (allowLavaDrop ? "on" : "off") + ".");
            return true;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("flow")) {
            Boolean newValue = parseToggle(args[1]);
            if (newValue == null) {
                sender.sendMessage("Usage: /lavacast flow <on|off>");
                return true;
            }

            allowLavaFlow = newValue;
            getConfig().set("allow-lava-flow", allowLavaFlow);
            saveConfig();
            sender.sendMessage("Lava flowing set to " + (allowLavaFlow ? "on" : "off") + ".");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("flow")) {
            sender.sendMessage("Lava flowing is " + (allowLavaFlow ? "on" : "off") + ".");
            return true;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("logs")) {
            Boolean newValue = parseToggle(args[1]);
            if (newValue == null) {
                sender.sendMessage("Usage: /lavacast logs <on|off>");
                return true;
            }

            logBlockedPlacements = newValue;
            getConfig().set("log-blocked-placements", logBlockedPlacements);
            saveConfig();
            sender.sendMessage("Blocked placement logs set to " + (logBlockedPlacements ? "on" : "off") + ".");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("logs")) {
            sender.sendMessage("Blocked placement logs are " + (logBlockedPlacements ? "on" : "off") + ".");
            return true;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("coreprotect")) {
            Boolean newValue = parseToggle(args[1]);
            if (newValue == null) {
                sender.sendMessage("Usage: /lavacast coreprotect <on|off>");
                return true;
            }

            coreProtectEnabled = newValue;
            getConfig().set("coreprotect-enabled", coreProtectEnabled);
            saveConfig();
            // Rerun so the change takes effect at once; if CoreProtect is missing or too old,
            // coreProtect stays null and the file store is used although this flag reads on.
            setupCoreProtect();
            sender.sendMessage("CoreProtect integration set to " + (coreProtectEnabled ? "on" : "off") + ".");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("coreprotect")) {
            sender.sendMessage("CoreProtect integration is " + (coreProtectEnabled ? "on" : "off") + ".");
            return true;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("coreprotectlookback")) {
            // For example "2h" gives 7200; "0" parses but is refused by the check below, and very
            // large inputs arrive capped at Integer.MAX_VALUE.
            Integer seconds = parseDurationSeconds(args[1]);
            if (seconds == null || seconds < 1) {
                sender.sendMessage("Usage: /lavacast coreprotectlookback <seconds|1m|2h|7d|4w>");
                return true;
            }

            coreProtectLookbackSeconds = seconds;
            getConfig().set("coreprotect-lookback-seconds", coreProtectLookbackSeconds);
            saveConfig();
            sender.sendMessage("CoreProtect lookback set to " + formatDuration(coreProtectLookbackSeconds) + ".");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("coreprotectlookback")) {
            sender.sendMessage("CoreProtect lookback is " + formatDuration(coreProtectLookbackSeconds) + ".");
            return true;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("mark")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("Only players can use /lavacast mark.");
                return true;
            }

            // With CoreProtect active, isPlayerPlacedBlock never consults the file store, so marks
            // made here would have no effect.
            if (!shouldUseFileMarkStore()) {
                sender.sendMessage("CoreProtect is active; /lavacast mark is disabled.");
                return true;
            }

            int radius;
            try {
                radius = Integer.parseInt(args[1]);
            } catch (NumberFormatException ex) {
                sender.sendMessage("Radius must be a whole number.");
                return true;
            }

            if (radius < 1) {
                sender.sendMessage("Radius must be 1 or higher.");
                return true;
            }

            // The cap bounds the scan to a 201-block cube, about 8.1 million positions before the
            // distance checks skip the corners.
            int maxRadius = 100;
            if (radius > maxRadius) {
                sender.sendMessage("Radius capped at " + maxRadius + ".");
                radius = maxRadius;
            }

            Player player = (Player) sender;
            int marked = markPlacedBlocks(player.getLocation(), radius);
            sender.sendMessage("Marked " + marked + " blocks as player-placed within radius " + radius + ".");
            return true;
        }

        sender.sendMessage("Usage: /lavacast reload|enable|disable|setheight <blocks>|drop <on|off>|flow <on|off>|logs <on|off>|coreprotect <on|off>|coreprotectlookback <seconds|1m|2h|7d|4w>|mark <radius>");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("lavacast")) {
            return Collections.emptyList();
        }

        if (!hasAccess(sender)) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            List<String> base = new ArrayList<String>();
            base.add("reload");
            base.add("enable");
            base.add("disable");
            base.add("setheight");
            base.add("drop");
            base.add("flow");
            base.add("logs");
            base.add("coreprotect");
            base.add("coreprotectlookback");
            base.add("mark");
            return base;
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("drop") || args[0].equalsIgnoreCase("flow"))) {
            return Arrays.asList("on", "off");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("logs")) {
            return Arrays.asList("on", "off");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("coreprotect")) {
            return Arrays.asList("on", "off");
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("setheight")) {
            return Collections.singletonList(String.valueOf(maxHeightAboveGround));
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("coreprotectlookback")) {
            return Collections.singletonList(formatDuration(coreProtectLookbackSeconds));
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("mark")) {
            return Collections.singletonList("16");
        }

        return Collections.emptyList();
    }

    @EventHandler(ignoreCancelled = true)
    public void onLavaBucketEmpty(PlayerBucketEmptyEvent event) {
        if (!pluginEnabled) {
            return;
        }

        if (allowLavaDrop) {
            return;
        }

        if (event.getBucket() != Material.LAVA_BUCKET) {
            return;
        }

        Block clickedBlock = event.getBlockClicked();
        if (clickedBlock == null) {
            return;
        }

        // The clicked block shifted by the clicked face is where the lava appears; clicking the
        // top of a block at y=100 gives a target at y=101, and with ground at y=70 its height is
        // 31, above the default 20, so the event is cancelled.
        Block target = clickedBlock.getRelative(event.getBlockFace());
        int groundY = findGroundY(target);
        int heightAboveGround = target.getY() - groundY;
        if (heightAboveGround > maxHeightAboveGround) {
            event.setCancelled(true);
            logBlockedPlacement(event.getPlayer().getName(), target, heightAboveGround, groundY);
            return;
        }

        // Only accepted placements are recorded, so onLavaFlow can attribute flows from them.
        trackLavaSource(event.getPlayer(), target);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!shouldUseFileMarkStore()) {
            return;
        }

        Block block = event.getBlockPlaced();
        markFilePlaced(block, true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!shouldUseFileMarkStore()) {
            return;
        }

        Block block = event.getBlock();
        markFilePlaced(block, false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onLavaFlow(BlockFromToEvent event) {
        if (!pluginEnabled) {
            return;
        }

        if (allowLavaFlow) {
            return;
        }

        Material type = event.getBlock().getType();
        if (type != Material.LAVA) {
            return;
        }

        Block source = event.getBlock();
        Block target = event.getToBlock();
        LavaSource trackedSource = findTrackedLavaSource(source, target);
        if (trackedSource == null) {
            return;
        }

        int sourceGroundY = findGroundY(source);
        int sourceHeight = source.getY() - sourceGroundY;
        int targetGroundY = findGroundY(target);
        int targetHeight = target.getY() - targetGroundY;

        // Both ends are measured; the log reports the higher one with its own ground, preferring
        // the source on a tie, e.g. source 25 and target 18 logs 25 with the source ground.
        if (sourceHeight > maxHeightAboveGround || targetHeight > maxHeightAboveGround) {
            event.setCancelled(true);
            int heightAboveGround = Math.max(sourceHeight, targetHeight);
            int groundY = sourceHeight >= targetHeight ? sourceGroundY : targetGroundY;
            logBlockedPlacement(trackedSource.playerName, target, heightAboveGround, groundY);
        }
    }

    /**
     * Scans down from the block under the target and returns the Y of the first solid, non-liquid
     * block not judged player-placed; with none found it returns minY - 1, so in a world starting
     * at -64 a target at y=0 measures 65.
     */
    private int findGroundY(Block target) {
        World world = target.getWorld();
        int minY = world.getMinHeight();

        // Player-placed blocks are not counted as ground
        for (int y = target.getY() - 1; y >= minY; y--) {
            Block below = world.getBlockAt(target.getX(), y, target.getZ());
            // The cheap solidity test runs first so the CoreProtect lookup or chunk file load
            // happens only for solid blocks.
            if (isGroundBlock(below) && !isPlayerPlacedBlock(below)) {
                return y;
            }
        }

        return minY - 1;
    }

    private boolean isGroundBlock(Block block) {
        Material type = block.getType();
        return type.isSolid() && !block.isLiquid();
    }

    private void reloadLocalConfig() {
        // Missing keys fall back to these defaults; when no allow-* key exists the inverted
        // prevent-* key is used, and since prevent-lava-drop defaults to true and
        // prevent-lava-flow to false, drops start disallowed and flows allowed.
        maxHeightAboveGround = getConfig().getInt("max-height-above-ground", 20);
        pluginEnabled = getConfig().getBoolean("enabled", true);
        if (getConfig().contains("allow-lava-drop")) {
            allowLavaDrop = getConfig().getBoolean("allow-lava-drop", false);
        } else {
            allowLavaDrop = !getConfig().getBoolean("prevent-lava-drop", true);
        }
        if (getConfig().contains("allow-lava-flow")) {
            allowLavaFlow = getConfig().getBoolean("allow-lava-flow", false);
        } else {
            allowLavaFlow = !getConfig().getBoolean("prevent-lava-flow", false);
        }
        logBlockedPlacements = getConfig().getBoolean("log-blocked-placements", true);
        coreProtectEnabled = getConfig().getBoolean("coreprotect-enabled", true);
        // 31536000 seconds formats as "365d", since it divides by a day but not by a week.
        coreProtectLookbackSeconds = getConfig().getInt("coreprotect-lookback-seconds", 31536000);
    }

    /**
     * Returns null rather than false for unrecognised words, so callers can tell a bad argument
     * from "off".
     */
    private Boolean parseToggle(String input) {
        if (input.equalsIgnoreCase("on") || input.equalsIgnoreCase("true")) {
            return true;
        }
        if (input.equalsIgnoreCase("off") || input.equalsIgnoreCase("false")) {
            return false;
        }
        return null;
    }

    private boolean hasAccess(CommandSender sender) {
        // Console and other non-player senders always pass; players need the lavacast.admin
        // permission.
        return !(sender instanceof Player) || sender.hasPermission("lavacast.admin");
    }

    private Map<Long, LavaSource> lavaSourcesFor(World world) {
        return lavaSourcesByWorld.computeIfAbsent(world.getUID(), id -> new HashMap<Long, LavaSource>());
    }

    private LinkedHashMap<Long, CacheEntry> coreProtectCacheFor(World world) {
        // Access order true makes every get move the entry to the newest end, so eviction removes
        // the least recently used position.
        return coreProtectCacheByWorld.computeIfAbsent(world.getUID(), id -> new LinkedHashMap<Long, CacheEntry>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, CacheEntry> eldest) {
                return size() > COREPROTECT_CACHE_MAX;
            }
        });
    }

    private ChunkMarkStore markStoreFor(World world) {
        // Files go under the plugin data folder's marks directory; the store adds a subdirectory
        // named by the world UID.
        return fileMarkStores.computeIfAbsent(world.getUID(), id -> new ChunkMarkStore(getDataFolder().toPath().resolve("marks"), world, getLogger()));
    }

    // Packs x (26 bits), z (26 bits) and y (12 bits) into one long
    private long encode(Block block) {
        int x = block.getX();
        int y = block.getY();
        int z = block.getZ();
        // Masking keeps the low two's-complement bits, so negative coordinates still pack; y=-64
        // becomes 4032, and positions whose x or z differ by a multiple of 2^26 or whose y differs
        // by a multiple of 4096 share a key.
        return (((long) (x & 0x3FFFFFF)) << 38) | (((long) (z & 0x3FFFFFF)) << 12) | (y & 0xFFF);
    }

    /**
     * Marks solid, non-liquid blocks inside a sphere around the player and counts only those whose
     * bit actually changed; radius 1 covers 7 positions, the centre and its six face neighbours.
     */
    private int markPlacedBlocks(Location center, int radius) {
        World world = center.getWorld();
        if (world == null) {
            return 0;
        }

        int radiusSquared = radius * radius;
        int baseX = center.getBlockX();
        int baseY = center.getBlockY();
        int baseZ = center.getBlockZ();

        int minY = world.getMinHeight();
        // getMaxHeight is one past the top block, hence the minus one.
        int maxY = world.getMaxHeight() - 1;

        int marked = 0;
        ChunkMarkStore store = markStoreFor(world);

        for (int x = baseX - radius; x <= baseX + radius; x++) {
            int dx = x - baseX;
            for (int z = baseZ - radius; z <= baseZ + radius; z++) {
                int dz = z - baseZ;
                int dxz2 = dx * dx + dz * dz;
                // The horizontal distance is checked once per column so whole columns outside the
                // sphere skip the Y loop.
                if (dxz2 > radiusSquared) {
                    continue;
                }
                for (int y = baseY - radius; y <= baseY + radius; y++) {
                    if (y < minY || y > maxY) {
                        continue;
                    }
                    int dy = y - baseY;
                    if (dxz2 + dy * dy <= radiusSquared) {
                        Block block = world.getBlockAt(x, y, z);
                        if (isGroundBlock(block) && store.setMarked(block, true)) {
                            marked++;
                        }
                    }
                }
            }
        }

        return marked;
    }

    private void trackLavaSource(Player player, Block target) {
        Map<Long, LavaSource> sources = lavaSourcesFor(target.getWorld());
        sources.put(encode(target), new LavaSource(player.getName()));
    }

    /**
     * Tries the flowing block's position first, then the destination; returns null when nothing
     * has been recorded in that world.
     */
    private LavaSource findTrackedLavaSource(Block source, Block target) {
        Map<Long, LavaSource> sources = lavaSourcesByWorld.get(source.getWorld().getUID());
        if (sources != null) {
            LavaSource tracked = sources.get(encode(source));
            if (tracked == null) {
                tracked = sources.get(encode(target));
            }
            return tracked;
        }
        return null;
    }

    private void logBlockedPlacement(String actorName, Block target, int heightAboveGround, int groundY) {
        if (!logBlockedPlacements) {
            return;
        }

        Location location = target.getLocation();
        String actor = actorName == null ? "lava flow" : actorName;
        // java.util.logging fills the {n} placeholders with MessageFormat, so numbers appear with
        // locale grouping, e.g. 1234 as "1,234".
        getLogger().log(
            Level.INFO,
            "Blocked lava placement by {0} at {1},{2},{3} (heightAboveGround={4}, groundY={5})",
            new Object[] {
                actor,
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                heightAboveGround,
                groundY
            }
        );
    }

    /**
     * With CoreProtect active the answer comes from the cache or a fresh lookup; a failed lookup
     * returns false and is not cached, so the next call tries again.
     */
    private boolean isPlayerPlacedBlock(Block block) {
        if (coreProtectEnabled && coreProtect != null) {
            long key = encode(block);
            CacheEntry cached = coreProtectCacheFor(block.getWorld()).get(key);
            long now = System.currentTimeMillis();
            // An entry stored at 1,000,000 ms expires at 1,120,000 and is still used by a check at
            // exactly 1,120,000.
            if (cached != null && cached.expiresAtMs >= now) {
                return cached.playerPlaced;
            }

            Boolean playerPlaced = lookupCoreProtectPlaced(block);
            if (playerPlaced == null) {
                return false;
            }

            coreProtectCacheFor(block.getWorld()).put(key, new CacheEntry(playerPlaced, now + COREPROTECT_CACHE_TTL_MS));
            return playerPlaced;
        }

        if (!shouldUseFileMarkStore()) {
            return false;
        }

        return markStoreFor(block.getWorld()).isMarked(block);
    }

    private boolean shouldUseFileMarkStore() {
        // True when the integration is off in config or setupCoreProtect could not attach to
        // CoreProtect.
        return !coreProtectEnabled || coreProtect == null;
    }

    private void markFilePlaced(Block block, boolean value) {
        if (block == null) {
            return;
        }

        markStoreFor(block.getWorld()).setMarked(block, value);
    }

    @Override
    public void onDisable() {
        for (ChunkMarkStore store : fileMarkStores.values()) {
            store.flushAll();
        }
    }

    /**
     * CoreProtect's queue holds changes not yet saved to its database, so an answer found there
     * wins; otherwise the logged history within the lookback window decides, and no usable entry
     * at all means natural, false.
     */
    private Boolean lookupCoreProtectPlaced(Block block) {
        try {
            List<String[]> queueResults = coreProtect.queueLookup(block);
            Boolean queued = resolveLatestAction(queueResults);
            if (queued != null) {
                return queued;
            }

            List<String[]> results = coreProtect.blockLookup(block, coreProtectLookbackSeconds);
            Boolean logged = resolveLatestAction(results);
            return logged != null ? logged : false;
        } catch (Exception ex) {
            getLogger().log(Level.WARNING, "CoreProtect lookup failed at " + block.getLocation(), ex);
            return null;
        }
    }

    // Action 1 is a placement, 0 a removal; the newest non-rolled-back one wins
    private Boolean resolveLatestAction(List<String[]> results) {
        if (results == null || results.isEmpty()) {
            return null;
        }

        // Starts below any real timestamp; only a strictly newer entry replaces the choice, so
        // among equal timestamps the first seen wins. Example: place at 100 and removal at 200
        // yields 0, false.
        long latestTimestamp = -1L;
        int latestAction = -1;

        for (String[] result : results) {
            CoreProtectAPI.ParseResult parsed = coreProtect.parseResult(result);
            if (parsed == null || parsed.isRolledBack()) {
                continue;
            }

            int action = parsed.getActionId();
            if (action != 0 && action != 1) {
                continue;
            }

            long timestamp = parsed.getTimestamp();
            if (timestamp > latestTimestamp) {
                latestTimestamp = timestamp;
                latestAction = action;
            }
        }

        if (latestAction == 1) {
            return true;
        }
        if (latestAction == 0) {
            return false;
        }

        return null;
    }

    /**
     * Checks in order the config flag, the plugin's presence (instanceof also fails when getPlugin
     * gives null), its enabled state and its API version; the lookup cache is kept across reruns.
     */
    private void setupCoreProtect() {
        if (!coreProtectEnabled) {
            getLogger().info("CoreProtect integration disabled by config.");
            coreProtect = null;
            return;
        }

        Plugin plugin = getServer().getPluginManager().getPlugin("CoreProtect");
        if (!(plugin instanceof CoreProtect)) {
            getLogger().info("CoreProtect not found; integration inactive.");
            coreProtect = null;
            return;
        }

        CoreProtectAPI api = ((CoreProtect) plugin).getAPI();
        if (!api.isEnabled()) {
            getLogger().info("CoreProtect found but not enabled; integration inactive.");
            coreProtect = null;
            return;
        }

        if (api.APIVersion() < COREPROTECT_MIN_API_VERSION) {
            getLogger().warning("CoreProtect API version too old. Required: " + COREPROTECT_MIN_API_VERSION + ".");
            coreProtect = null;
            return;
        }

        getLogger().info("CoreProtect integration enabled. Lookback: " + formatDuration(coreProtectLookbackSeconds) + ".");
        coreProtect = api;
    }

    /**
     * A trailing letter picks the unit and the rest, trimmed, must be a non-negative whole number:
     * "90" gives 90, "10 m" gives 600, "4w" gives 2419200, "5x" and "-3" give null, and "1000000w"
     * is capped at 2147483647.
     */
    private Integer parseDurationSeconds(String input) {
        if (input == null) {
            return null;
        }

        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        int lastIndex = trimmed.length() - 1;
        char unit = trimmed.charAt(lastIndex);
        String numberPart = trimmed;
        int multiplier = 1;

        if (Character.isLetter(unit)) {
            numberPart = trimmed.substring(0, lastIndex).trim();
            switch (Character.toLowerCase(unit)) {
                case 's':
                    multiplier = 1;
                    break;
                case 'm':
                    multiplier = 60;
                    break;
                case 'h':
                    multiplier = 60 * 60;
                    break;
                case 'd':
                    multiplier = 60 * 60 * 24;
                    break;
                case 'w':
                    multiplier = 60 * 60 * 24 * 7;
                    break;
                default:
                    return null;
            }
        }

        try {
            int value = Integer.parseInt(numberPart);
            if (value < 0) {
                return null;
            }
            long seconds = (long) value * multiplier;
            if (seconds > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            return (int) seconds;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Uses the largest unit that divides exactly, checked from weeks down: 7200 gives "2h", 90
     * gives "90s", 604800 gives "1w"; parseDurationSeconds reads every result back to the same
     * number.
     */
    private String formatDuration(int seconds) {
        if (seconds < 60) {
            return seconds + "s";
        }
        if (seconds % (60 * 60 * 24 * 7) == 0) {
            return (seconds / (60 * 60 * 24 * 7)) + "w";
        }
        if (seconds % (60 * 60 * 24) == 0) {
            return (seconds / (60 * 60 * 24)) + "d";
        }
        if (seconds % (60 * 60) == 0) {
            return (seconds / (60 * 60)) + "h";
        }
        if (seconds % 60 == 0) {
            return (seconds / 60) + "m";
        }
        return seconds + "s";
    }

    /**
     * Holds only the player name written into blocked-flow log lines.
     */
    private static final class LavaSource {
        private final String playerName;

        private LavaSource(String playerName) {
            this.playerName = playerName;
        }
    }

    /**
     * One cached CoreProtect answer with the absolute time, in epoch milliseconds, until which it
     * is trusted.
     */
    private static final class CacheEntry {
        private final boolean playerPlaced;
        private final long expiresAtMs;

        private CacheEntry(boolean playerPlaced, long expiresAtMs) {
            this.playerPlaced = playerPlaced;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /**
     * Keeps one bit per block for each chunk column, in a file per chunk under the world's
     * directory, with at most 64 chunks cached in least-recently-used order.
     */
    private static final class ChunkMarkStore {
        private static final int CACHE_MAX_CHUNKS = 64;
        private final Path rootDir;
        private final UUID worldId;
        private final int minY;
        private final int height;
        private final Logger logger;
        private final LinkedHashMap<Long, ChunkData> cache = new LinkedHashMap<Long, ChunkData>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, ChunkData> eldest) {
                if (size() <= CACHE_MAX_CHUNKS) {
                    return false;
                }
                // An evicted chunk is written out before it leaves the cache, otherwise its
                // unsaved marks would be lost. A chunk that cannot be written stays cached, so the
                // write is retried on the next eviction or flush.
                return flush(eldest.getValue());
            }
        };

        /**
         * World minY and height are captured once and written as each file's header; files with
         * another header are read as empty and overwritten once a bit in that chunk is set.
         */
        private ChunkMarkStore(Path rootDir, World world, Logger logger) {
            this.rootDir = rootDir;
            this.logger = logger;
            this.worldId = world.getUID();
            this.minY = world.getMinHeight();
            this.height = world.getMaxHeight() - world.getMinHeight();
        }

        /**
         * May load the chunk from disk; an unreadable file reads as unmarked.
         */
        boolean isMarked(Block block) {
            ChunkData data = getChunkData(block);
            return data != null && data.get(block.getX(), block.getY(), block.getZ());
        }

        /**
         * True only when the bit actually changed, false when it already had the value or the
         * chunk file could not be read.
         */
        boolean setMarked(Block block, boolean value) {
            ChunkData data = getChunkData(block);
            if (data == null) {
                return false;
            }
            return data.set(block.getX(), block.getY(), block.getZ(), value);
        }

        void flushAll() {
            // Removing the written chunks means later reads reload the data from disk; a chunk that
            // cannot be written stays cached for the next flush.
            cache.values().removeIf(this::flush);
        }

        /**
         * Turns a write failure into false so eviction and flushAll keep the chunk cached.
         */
        private boolean flush(ChunkData data) {
            try {
                data.flush();
                return true;
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Could not save block marks to " + data.file, ex);
                return false;
            }
        }

        private ChunkData getChunkData(Block block) {
            // Arithmetic shift floors toward negative infinity: x=-1 is in chunk -1, x=15 in chunk
            // 0, x=16 in chunk 1.
            int chunkX = block.getX() >> 4;
            int chunkZ = block.getZ() >> 4;
            long key = chunkKey(chunkX, chunkZ);
            ChunkData data = cache.get(key);
            if (data != null) {
                return data;
            }

            data = loadChunkData(chunkX, chunkZ);
            // A chunk with no file is still cached, and it is written only once a bit is set. A
            // chunk whose file cannot be read is not cached, so its stored marks are not overwritten.
            if (data != null) {
                cache.put(key, data);
            }
            return data;
        }

        // File layout: int minY, int height, then one bit per block
        private ChunkData loadChunkData(int chunkX, int chunkZ) {
            Path file = chunkFile(chunkX, chunkZ);
            int expectedSize = dataSize(height);

            if (Files.exists(file)) {
                try {
                    byte[] bytes = Files.readAllBytes(file);
                    // A file under 8 bytes has no header and is treated as empty; a shorter bit
                    // area leaves the tail zero and a longer one is cut off. With height 384 the
                    // area is 12288 bytes, 12296 with the header.
                    if (bytes.length >= 8) {
                        ByteBuffer buffer = ByteBuffer.wrap(bytes);
                        int storedMinY = buffer.getInt();
                        int storedHeight = buffer.getInt();
                        if (storedMinY == minY && storedHeight == height) {
                            byte[] data = new byte[expectedSize];
                            int remaining = bytes.length - 8;
                            int copy = Math.min(remaining, expectedSize);
                            if (copy > 0) {
                                System.arraycopy(bytes, 8, data, 0, copy);
                            }
                            return new ChunkData(file, minY, height, data);
                        }
                    }
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "Could not read block marks from " + file, ex);
                    return null;
                }
            }

            byte[] data = new byte[expectedSize];
            return new ChunkData(file, minY, height, data);
        }

        private Path chunkFile(int chunkX, int chunkZ) {
            Path worldDir = rootDir.resolve(worldId.toString());
            String name = chunkX + "_" + chunkZ + ".bin";
            return worldDir.resolve(name);
        }

        private long chunkKey(int chunkX, int chunkZ) {
            // Masking z stops a negative z from sign-extending into x's high half; the halves
            // never overlap, so XOR acts as OR.
            return (((long) chunkX) << 32) ^ (chunkZ & 0xFFFFFFFFL);
        }

        private int dataSize(int height) {
            int bits = 16 * 16 * height;
            // Rounds bits up to whole bytes.
            return (bits + 7) / 8;
        }

        private static final class ChunkData {
            private final Path file;
            private final int minY;
            private final int height;
            private final byte[] data;
            /**
             * Set by any real change and cleared only after a successful write.
             */
            private boolean dirty;

            private ChunkData(Path file, int minY, int height, byte[] data) {
                this.file = file;
                this.minY = minY;
                this.height = height;
                this.data = data;
            }

            boolean get(int x, int y, int z) {
                int index = bitIndex(x, y, z);
                if (index < 0) {
                    return false;
                }
                // Bits fill each byte from its lowest bit up: index 1233 is byte 154, bit 1.
                int byteIndex = index >> 3;
                int bit = index & 7;
                return (data[byteIndex] & (1 << bit)) != 0;
            }

            boolean set(int x, int y, int z, boolean value) {
                int index = bitIndex(x, y, z);
                if (index < 0) {
                    return false;
                }
                int byteIndex = index >> 3;
                int bit = index & 7;
                int mask = 1 << bit;
                boolean current = (data[byteIndex] & mask) != 0;
                // An unchanged bit leaves dirty untouched, so no write is scheduled.
                if (current == value) {
                    return false;
                }
                if (value) {
                    data[byteIndex] |= mask;
                } else {
                    data[byteIndex] &= ~mask;
                }
                dirty = true;
                return true;
            }

            void flush() throws IOException {
                // Chunks never changed are not written, so reading a chunk creates no file.
                if (!dirty) {
                    return;
                }

                // Rewrites the whole file, header then all bits.
                Files.createDirectories(file.getParent());
                ByteBuffer buffer = ByteBuffer.allocate(8 + data.length);
                buffer.putInt(minY);
                buffer.putInt(height);
                buffer.put(data);
                Files.write(file, buffer.array(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                dirty = false;
            }

            private int bitIndex(int x, int y, int z) {
                // Y-major layout, localY*256 + localZ*16 + localX; with minY -64, block (17, -60,
                // -3) gives 4*256 + 13*16 + 1 = 1233, since -3 & 15 is 13.
                int localY = y - minY;
                if (localY < 0 || localY >= height) {
                    return -1;
                }
                int localX = x & 15;
                int localZ = z & 15;
                return (localY * 256) + (localZ * 16) + localX;
            }
        }
    }
}
