// Stand-in for the CoreProtect API, written for this project from the calls the plug-in makes.
// A row is {time in ms, player, world id, x, y, z, material, action (1 placed, 0 removed),
// rolled back (0 or 1)}; rows are kept in memory and written at once, so no lookup queue exists.
package net.coreprotect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.block.Block;

public final class CoreProtectAPI {
    private final CoreProtect plugin;
    private final List<String[]> rows = new ArrayList<String[]>();

    CoreProtectAPI(CoreProtect plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    public int APIVersion() {
        return 10;
    }

    void log(String player, Block block, int action) {
        String[] at = position(block);
        rows.add(new String[] {String.valueOf(System.currentTimeMillis()), player, at[0], at[1], at[2], at[3], block.getType().name(), String.valueOf(action), "0"});
    }

    public List<String[]> queueLookup(Block block) {
        return new ArrayList<String[]>();
    }

    /**
     * Returns the rows of the block's position no older than the given seconds, newest first.
     */
    public List<String[]> blockLookup(Block block, int time) {
        long since = System.currentTimeMillis() - time * 1000L;
        String[] position = position(block);
        List<String[]> found = new ArrayList<String[]>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            String[] row = rows.get(i);
            if (Long.parseLong(row[0]) >= since && Arrays.equals(Arrays.copyOfRange(row, 2, 6), position)) {
                found.add(row);
            }
        }
        return found;
    }

    public ParseResult parseResult(String[] result) {
        return new ParseResult(result);
    }

    private static String[] position(Block block) {
        return new String[] {block.getWorld().getUID().toString(), String.valueOf(block.getX()), String.valueOf(block.getY()), String.valueOf(block.getZ())};
    }

    public static final class ParseResult {
        private final String[] row;

        private ParseResult(String[] row) {
            this.row = row;
        }

        public long getTimestamp() {
            return Long.parseLong(row[0]);
        }

        public int getActionId() {
            return Integer.parseInt(row[7]);
        }

        public boolean isRolledBack() {
            return row[8].equals("1");
        }
    }
}
