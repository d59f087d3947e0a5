/*
 * Drives the plug-in's world listeners through the server: lava emptied from buckets, lava flow,
 * blocks placed and broken, and the per-chunk mark files kept under the plug-in's marks folder.
 * Each test starts without CoreProtect on a flat world of stone up to y 63, with an operator
 * player steve at 0,70,0. A check passes when the printed log line or the cancelled state of the
 * fired event matches. The restart call stops the server and starts it again in the same folder,
 * to check what is read back from disk.
 */
package com.zenletra.lavacast;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.World;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorldEventsTest extends ServerTestBase {
    private static final String BUCKET_CANCELLED = "PlayerBucketEmptyEvent cancelled";
    private static final String BUCKET_ALLOWED = "PlayerBucketEmptyEvent not cancelled";

    @BeforeEach
    void startServer() throws ReflectiveOperationException {
        start(false);
        run("player steve 0 70 0", "op steve");
    }

    @Test
    void lavaBucketIsBlockedOnlyAboveTheLimit() {
        // Natural ground is at y 63, so lava at y 84 is 21 above it and at y 83 is 20.
        assertPrints("[INFO] [AntiLavaCast] Blocked lava placement by steve at 0,84,0 (heightAboveGround=21, groundY=63)\n" + BUCKET_CANCELLED,
            "bucket steve 0 83 0 UP");
        // The limit is inclusive, so lava 20 above ground is let through.
        assertPrints(BUCKET_ALLOWED, "bucket steve 1 82 0 UP");

        run("lavacast drop on");
        // With drop on, the same too-high placement is let through.
        assertPrints(BUCKET_ALLOWED, "bucket steve 2 83 0 UP");
        run("lavacast drop off", "lavacast disable");
        // While the plug-in is disabled, the placement passes even with drop turned off again.
        assertPrints(BUCKET_ALLOWED, "bucket steve 3 83 0 UP");
    }

    @Test
    void flowFromAPlayersLavaIsBlockedWhenAnEndIsTooHigh() {
        // The stone at y 90 gives the bucket something to click, so steve's lava sits at 0,91,0.
        run("setblock 0 90 0 STONE", "bucket steve 0 90 0 UP", "lavacast flow off");
        // Flowing east to 1,91,0 puts lava 28 above ground, and the flow is reported as steve's
        // placement.
        assertPrints("Blocked lava placement by steve at 1,91,0 (heightAboveGround=28, groundY=63)\nBlockFromToEvent cancelled",
            "flow 0 91 0 EAST");
        // Lava that no player emptied flows freely.
        run("setblock 5 91 5 LAVA");
        assertPrints("BlockFromToEvent not cancelled", "flow 5 91 5 EAST");
        run("lavacast flow on");
        // With flow on, steve's lava may spread at this height.
        assertPrints("BlockFromToEvent not cancelled", "flow 0 91 0 EAST");
    }

    @Test
    void placedBlocksAreNotGroundAndTheirMarksOutliveARestart() throws ReflectiveOperationException {
        run("place steve 0 64 0 STONE", "place steve 0 65 0 STONE", "place steve 0 66 0 STONE", "lavacast setheight 2");
        // The placed stone at y 64 to 66 is skipped when finding ground, so lava at 67 stands 4
        // above y 63, over the limit of 2.
        assertPrints("(heightAboveGround=4, groundY=63)\n" + BUCKET_CANCELLED, "bucket steve 0 66 0 UP");

        restart(false);
        // The id comes from the world name, so this is the folder the first server wrote to, and
        // chunk 0,0 holds the pillar.
        UUID worldId = new World("world").getUID();
        assertTrue(Files.exists(dataFile("marks").resolve(worldId.toString()).resolve("0_0.bin")));
        // setblock adds no marks, so the cancel below comes from the marks read back from the
        // file.
        run("player steve 0 70 0", "setblock 0 64 0 STONE", "setblock 0 65 0 STONE", "setblock 0 66 0 STONE");
        assertPrints(BUCKET_CANCELLED, "bucket steve 0 66 0 UP");

        // A broken block loses its mark, so the same block set again by the world is ground.
        run("break steve 0 66 0", "setblock 0 66 0 STONE");
        // With the top block now ground at y 66, lava at 67 is 1 above it, within the limit of 2.
        assertPrints(BUCKET_ALLOWED, "bucket steve 0 66 0 UP");
    }

    @Test
    void marksAreKeptWhenTheirFileCannotBeReadOrWritten() throws Exception {
        Path worldDir = dataFile("marks").resolve(new World("world").getUID().toString());
        Path chunkFile = worldDir.resolve("0_0.bin");
        Path saved = dir.resolve("saved.bin");
        // This marks a block in chunk 0,0, and the restart saves it.
        run("place steve 0 64 0 STONE");
        restart(false);
        // A folder in the file's place makes reading the chunk's marks fail once.
        Files.move(chunkFile, saved);
        Files.createDirectory(chunkFile);
        // The read fails when a placement first touches chunk 0,0 after the restart.
        assertPrints("[WARNING] [AntiLavaCast] Could not read block marks from " + chunkFile,
            "player steve 0 70 0", "place steve 1 64 0 STONE");
        Files.delete(chunkFile);
        Files.move(saved, chunkFile);

        // A file in the world folder's place makes writing an evicted chunk fail.
        restart(false);
        // This adds a mark at y 65 to chunk 0,0 before its file can no longer be written.
        run("player steve 0 70 0", "place steve 0 65 0 STONE");
        Files.move(worldDir, saved);
        Files.createFile(worldDir);
        // Each placement at x = chunkX * 16 lands in a new chunk, 1 through 64 along x.
        for (int chunkX = 1; chunkX <= 64; chunkX++) {
            run("place steve " + chunkX * 16 + " 64 0 STONE");
        }
        // The block at 0,64,16 lies in chunk 0,1, and the failed save of chunk 0,0 is reported
        // with this placement.
        assertPrints("[WARNING] [AntiLavaCast] Could not save block marks to " + chunkFile, "place steve 0 64 16 STONE");
        Files.delete(worldDir);
        Files.move(saved, worldDir);

        restart(false);
        run("player steve 0 70 0", "setblock 0 64 0 STONE", "setblock 0 65 0 STONE", "lavacast setheight 2");
        // Lava at 66 is 3 above y 63, so both marks survived: y 64 from before the read failure
        // and y 65 from before the write failure.
        assertPrints("(heightAboveGround=3, groundY=63)\n" + BUCKET_CANCELLED, "bucket steve 0 65 0 UP");
    }

    @Test
    void markCommandMarksSolidBlocksAroundThePlayer() {
        // A radius-2 sphere around a player standing in the ground holds 23 blocks at or below y 63.
        run("player steve 0 63 0");
        assertPrints("to steve: Marked 23 blocks as player-placed within radius 2.", "as steve lavacast mark 2");
        // Blocks that already carry a mark are not counted again.
        assertPrints("to steve: Marked 0 blocks as player-placed within radius 2.", "as steve lavacast mark 2");
        run("lavacast setheight 0");
        // The marks at y 61 to 63 under the player push ground down to y 60, so lava at 64 is 4
        // above it.
        assertPrints("(heightAboveGround=4, groundY=60)", "bucket steve 0 63 0 UP");

        assertPrints("Radius must be a whole number.", "as steve lavacast mark big");
        assertPrints("Radius must be 1 or higher.", "as steve lavacast mark 0");
        assertPrints("to CONSOLE: Only players can use /lavacast mark.", "lavacast mark 2");
        run("player steve 0 300 0");
        // A radius over 100 is lowered to 100, with a notice to the player.
        assertPrints("to steve: Radius capped at 100.", "as steve lavacast mark 500");
    }
}
