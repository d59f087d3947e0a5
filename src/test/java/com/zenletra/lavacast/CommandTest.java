/*
 * Checks the /lavacast command from the console and from a player by typing lines into the server
 * through ServerTestBase and matching the printed replies. Each test starts a server without
 * CoreProtect in its own temporary folder, so the plug-in begins from its default config.yml.
 * Changes made by commands are also checked in that file, which is read back after each command
 * that should save. One test edits the file by hand and then reloads it.
 */
package com.zenletra.lavacast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerTestBase {
    @BeforeEach
    void startServer() throws ReflectiveOperationException {
        start(false);
    }

    private String config() throws IOException {
        // The file is read anew on every call, so each check sees what the plug-in last wrote to
        // disk.
        return Files.readString(dataFile("config.yml"));
    }

    @Test
    void startCopiesConfigAndAnswersTheCommand() throws IOException {
        assertTrue(config().contains("max-height-above-ground: 20"));
        // Each reply is prefixed with its receiver, here the console, and assertPrints only needs
        // the text to appear somewhere in the output.
        assertPrints("to CONSOLE: Max lava height is 20.", "lavacast setheight");
    }

    @Test
    void reloadReadsTheFileAndEnableDisableAreSaved() throws IOException {
        // Editing the file alone changes nothing until the reload below makes the plug-in read it.
        Files.writeString(dataFile("config.yml"), config().replace("max-height-above-ground: 20", "max-height-above-ground: 7"));
        assertPrints("to CONSOLE: AntiLavaCast config reloaded.", "lavacast reload");
        assertPrints("Max lava height is 7.", "lavacast setheight");

        assertPrints("to CONSOLE: AntiLavaCast disabled.", "lavacast disable");
        // Enable and disable are written to config.yml straight away.
        assertTrue(config().contains("enabled: false"));
        assertPrints("to CONSOLE: AntiLavaCast enabled.", "lavacast enable");
        assertTrue(config().contains("enabled: true"));
    }

    @Test
    void setheightShowsSetsSavesAndRefusesBadValues() throws IOException {
        assertPrints("Max lava height set to 30.", "lavacast setheight 30");
        assertPrints("Max lava height is 30.", "lavacast setheight");
        assertTrue(config().contains("max-height-above-ground: 30"));
        // Neither a non-number nor a negative height is stored, and the last line shows that 30 is
        // kept.
        assertPrints("Height must be a whole number.", "lavacast setheight high");
        assertPrints("Height must be 0 or higher.", "lavacast setheight -1");
        assertPrints("Max lava height is 30.", "lavacast setheight");
    }

    @Test
    void togglesShowSetAndSave() throws IOException {
        String[][] toggles = {
            {"drop", "allow-lava-drop", "Lava dropping"},
            {"flow", "allow-lava-flow", "Lava flowing"},
            {"logs", "log-blocked-placements", "Blocked placement logs"},
        };
        for (String[] toggle : toggles) {
            String command = "lavacast " + toggle[0];
            // Logs are switched off and the other two are switched on. For logs the replies read
            // "Blocked placement logs set to off." and then "Blocked placement logs are off.", and
            // the file holds "log-blocked-placements: false".
            String other = toggle[0].equals("logs") ? "off" : "on";
            assertPrints(toggle[2] + " set to " + other + ".", command + " " + other);
            assertPrints(toggle[2] + (toggle[0].equals("logs") ? " are " : " is ") + other + ".", command);
            // The boolean is appended as text, so for drop this looks for "allow-lava-drop: true".
            // The key is passed as the failure message.
            assertTrue(config().contains(toggle[1] + ": " + other.equals("on")), toggle[1]);
            // Any value other than on or off gets the usage line.
            assertPrints("Usage: /lavacast " + toggle[0] + " <on|off>", command + " maybe");
        }
    }

    @Test
    void coreprotectLookbackTakesUnitsAndAnswersInTheLargestWholeUnit() throws IOException {
        assertPrints("CoreProtect lookback is 365d.", "lavacast coreprotectlookback");
        // A bare number counts as seconds, and 90 seconds is not a whole number of minutes, so the
        // reply stays in seconds.
        assertPrints("CoreProtect lookback set to 90s.", "lavacast coreprotectlookback 90");
        assertPrints("CoreProtect lookback set to 2h.", "lavacast coreprotectlookback 2h");
        // Seven days are 604800 seconds, exactly one week, so the reply uses weeks while the file
        // keeps seconds.
        assertPrints("CoreProtect lookback set to 1w.", "lavacast coreprotectlookback 7d");
        assertTrue(config().contains("coreprotect-lookback-seconds: 604800"));
        // Zero and an unknown unit both give the usage line and leave the stored week unchanged.
        assertPrints("Usage: /lavacast coreprotectlookback", "lavacast coreprotectlookback 0");
        assertPrints("Usage: /lavacast coreprotectlookback", "lavacast coreprotectlookback 5y");
        assertPrints("CoreProtect lookback is 1w.", "lavacast coreprotectlookback");
    }

    @Test
    void accessUsageAndTabCompletion() {
        run("player steve 0 70 0");
        assertEquals("to steve: You do not have permission to do that.\n", run("as steve lavacast setheight 5"));
        // A player without permission gets no completions at all.
        assertEquals("[]\n", run("as steve tab lavacast "));
        assertPrints("to CONSOLE: Usage: /lavacast reload|enable|disable|setheight", "lavacast bogus");

        // The console has permission, so it is offered every subcommand.
        assertPrints("[reload, enable, disable, setheight, drop, flow, logs, coreprotect, coreprotectlookback, mark]", "tab lavacast");
        // After a subcommand, the current value is suggested.
        assertPrints("[20]", "tab lavacast setheight ");
        assertPrints("[365d]", "tab lavacast coreprotectlookback ");
        // Only options that start with the typed "o" are kept, and both of them do.
        assertPrints("[on, off]", "tab lavacast flow o");

        // Once steve is an operator, the same command succeeds and the reply goes to him.
        run("op steve");
        assertPrints("to steve: Max lava height set to 5.", "as steve lavacast setheight 5");
    }
}
