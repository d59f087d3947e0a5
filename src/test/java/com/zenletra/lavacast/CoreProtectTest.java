package com.zenletra.lavacast;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CoreProtectTest extends ServerTestBase {
    private static final String BUCKET_CANCELLED = "PlayerBucketEmptyEvent cancelled";
    private static final String BUCKET_ALLOWED = "PlayerBucketEmptyEvent not cancelled";
    private static final String MARK_REFUSED = "to steve: CoreProtect is active; /lavacast mark is disabled.";

    /**
     * Starts the server and has steve build a pillar from y 64 to 66; returns what was printed.
     */
    private String startWithPillar(boolean withCoreProtect) throws ReflectiveOperationException {
        start(withCoreProtect);
        // Natural ground is at y 63; the pillar sits on it and the limit is 2.
        return run("player steve 0 63 0", "op steve", "lavacast setheight 2",
            "place steve 0 64 0 STONE", "place steve 0 65 0 STONE", "place steve 0 66 0 STONE");
    }

    @Test
    void placedBlocksFromTheHistoryAreNotGroundWithinTheLookback() throws Exception {
        startWithPillar(true);
        assertPrints("CoreProtect integration set to on.", "lavacast coreprotect on");
        // With CoreProtect's history the pillar is not ground, so lava at y 67 is 4 above y 63.
        assertPrints("(heightAboveGround=4, groundY=63)\n" + BUCKET_CANCELLED, "bucket steve 0 66 0 UP");

        // Lava on a placed block is two above natural ground, too high for a limit of 1, until the
        // placement is older than the lookback and the block counts as ground.
        run("lavacast setheight 1", "place steve 5 64 0 STONE", "lavacast coreprotectlookback 1");
        // The wait passes the one-second lookback.
        Thread.sleep(1500L);
        assertPrints(BUCKET_ALLOWED, "bucket steve 5 64 0 UP");
    }

    @Test
    void markIsRefusedWhileCoreProtectAnswers() throws ReflectiveOperationException {
        assertTrue(startWithPillar(true).contains("[INFO] [AntiLavaCast] CoreProtect integration enabled. Lookback: 365d."));
        assertPrints(MARK_REFUSED, "as steve lavacast mark 2");
        assertPrints("CoreProtect integration disabled by config.", "lavacast coreprotect off");
        // The pillar's blocks at y 64 and 65 were logged by CoreProtect only, so they are marked now.
        assertPrints("to steve: Marked 25 blocks", "as steve lavacast mark 2");
        assertPrints("CoreProtect integration enabled.", "lavacast coreprotect on");
        assertPrints(MARK_REFUSED, "as steve lavacast mark 2");
    }

    @Test
    void withoutCoreProtectTheFileMarksStayInUse() throws ReflectiveOperationException {
        startWithPillar(false);
        assertPrints("CoreProtect not found; integration inactive.", "lavacast coreprotect on");
        // Without CoreProtect the pillar was marked when placed, so only the 23 ground blocks are
        // new.
        assertPrints("to steve: Marked 23 blocks", "as steve lavacast mark 2");
        // The marked blocks at y 62 and 63 leave ground at 61, so lava at 64 is 3 above.
        assertPrints("(heightAboveGround=3, groundY=61)", "bucket steve 1 63 0 UP");
    }

    @Test
    void theNewestRowWins() throws ReflectiveOperationException {
        startWithPillar(true);
        // The newest row, the removal, wins; the block set by the world is not logged, so it is
        // ground.
        run("break steve 0 66 0", "setblock 0 66 0 STONE");
        assertPrints(BUCKET_ALLOWED, "bucket steve 0 66 0 UP");
    }
}
