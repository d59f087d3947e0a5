package com.zenletra.lavacast;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plug-in through the stand-in server, as a user types lines into it, with the server's
 * folder in a temporary directory.
 */
abstract class ServerTestBase {
    @TempDir
    Path dir;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    void start(boolean withCoreProtect) throws ReflectiveOperationException {
        // Each test gets its own temporary folder, so config and marks start fresh.
        server = new StandInServer(dir.resolve("plugins").toFile(), new PrintStream(output, true));
        server.start(withCoreProtect);
    }

    /**
     * The folder is kept, so saved config and marks survive into the new start.
     */
    void restart(boolean withCoreProtect) throws ReflectiveOperationException {
        server.stop();
        start(withCoreProtect);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Runs the lines and returns what the server printed since the last call.
     */
    String run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        String printed = output.toString();
        // Cleared so the next call returns only its own lines.
        output.reset();
        return printed;
    }

    void assertPrints(String expected, String... lines) {
        String printed = run(lines);
        // Contains, not equals, so other printed lines do not fail the check.
        assertTrue(printed.contains(expected), "expected \"" + expected + "\" in:\n" + printed);
    }

    Path dataFile(String name) {
        return dir.resolve("plugins").resolve("AntiLavaCast").resolve(name);
    }
}
