/*
 * Tests the hide-players mod end to end against the stub server. Each test writes a config, starts
 * a server and types console lines. It then checks three things: the printed feedback, the
 * visibility the BlueMap web app holds, and the JSON the mod saved back to the config file. A test
 * must call start before type, webApp or uuid-based checks on the map, because the BlueMap
 * instance only exists between start and stop.
 */
package com.zenlefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.WebApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The mod is loaded once per JVM by the stand-in server, as on an integrated server: each test starts a
// server over its own run directory and a config file that sets the whole state the mod keeps.
class HidePlayersModTest {
    /**
     * Hidden by default with no stored players, so anyone who joins under this config starts
     * HIDDEN until a show command runs.
     */
    private static final String NO_PREFERENCES = "{\"defaultVisible\": false, \"playerPreferences\": {}}";

    /**
     * JUnit gives each test a fresh directory, so a config saved by one test is never read by
     * another.
     */
    @TempDir
    Path runDirectory;
    /**
     * Replaced on every start; each test calls stop itself, which fires the stopping listeners and
     * clears the BlueMap instance that webApp reads.
     */
    private MinecraftServer server;

    private Path configFile() {
        return runDirectory.resolve("config").resolve("hide-players-bluemap.json");
    }

    /**
     * The file has to exist before start, because start fires the server-starting listeners that
     * load it and only then enables BlueMap.
     */
    private void start(String config) throws IOException {
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), config);
        server = new MinecraftServer(runDirectory);
        server.start();
    }

    /**
     * The stubs report feedback, errors and web app changes only by printing, so output is
     * captured for all lines together and matched as one string. The finally block restores
     * System.out even if a line throws.
     */
    private String type(String... lines) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            for (String line : lines) {
                server.console(line);
            }
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /**
     * The stub player derives its UUID from the name alone, so this throwaway player has the same
     * UUID as the one joined under that name.
     */
    private static UUID uuid(String name) {
        return new class_3222(name).method_5667();
    }

    /**
     * orElseThrow fails before start or after stop, when no BlueMap instance is set.
     */
    private static WebApp webApp() {
        return BlueMapAPI.getInstance().orElseThrow().getWebApp();
    }

    /**
     * Rereads the file on every call, so it shows the latest save.
     */
    private JsonObject saved() throws IOException {
        return JsonParser.parseString(Files.readString(configFile())).getAsJsonObject();
    }

    /**
     * Fails with a NullPointerException if the player has no saved entry.
     */
    private boolean savedVisibility(String name) throws IOException {
        return saved().getAsJsonObject("playerPreferences").get(uuid(name).toString()).getAsBoolean();
    }

    @Test
    void playerHidesAndShowsThemself() throws IOException {
        start(NO_PREFERENCES);
        assertTrue(type("join Steve", "Steve: bmpv show").contains("[to Steve] You are now VISIBLE on the BlueMap!"));
        assertTrue(webApp().getPlayerVisibility(uuid("Steve")));
        assertTrue(savedVisibility("Steve"));
        assertTrue(type("Steve: bmpv hide").contains("[to Steve] You are now HIDDEN on the BlueMap!"));
        assertFalse(webApp().getPlayerVisibility(uuid("Steve")));
        assertFalse(savedVisibility("Steve"));
        server.stop();
    }

    @Test
    void operatorHidesAndShowsTargets() throws IOException {
        start(NO_PREFERENCES);
        type("join Steve", "join Alex");
        // Steve is not an operator, so the dispatcher skips the nodes that take a target or set
        // the default, and both lines end as unknown commands.
        String refused = type("Steve: bmpv show Alex", "Steve: bmpv default show");
        assertTrue(refused.contains("[error to Steve] Unknown or incomplete command: bmpv show Alex"));
        assertTrue(refused.contains("[error to Steve] Unknown or incomplete command: bmpv default show"));
        // A line without a "NAME:" prefix runs as the console, which passes the operator
        // requirement.
        assertTrue(type("bmpv show Steve").contains("Player Steve is now VISIBLE on the BlueMap!"));
        assertTrue(webApp().getPlayerVisibility(uuid("Steve")));
        assertFalse(webApp().getPlayerVisibility(uuid("Alex")));
        // @a matches both online players, hence the count of 2.
        assertTrue(type("bmpv show @a").contains("2 player(s) are now VISIBLE on the BlueMap!"));
        assertTrue(webApp().getPlayerVisibility(uuid("Alex")));
        assertTrue(type("bmpv hide @a").contains("2 player(s) are now HIDDEN on the BlueMap!"));
        assertFalse(webApp().getPlayerVisibility(uuid("Steve")));
        assertFalse(savedVisibility("Alex"));
        // The two subcommands word an unmatched name differently, and the test pins each message.
        assertTrue(type("bmpv hide Nobody").contains("[error to Server] No players found!"));
        assertTrue(type("bmpv show Nobody").contains("[error to Server] Player not found!"));
        assertTrue(type("op Alex", "Alex: bmpv show Steve").contains("[to Alex] Player Steve is now VISIBLE"));
        server.stop();
    }

    @Test
    void defaultVisibilityIsWhatNewPlayersGet() throws IOException {
        start(NO_PREFERENCES);
        // Steve joined before the default changed and stays hidden; only Alex, who joins after,
        // gets the new default.
        type("join Steve", "bmpv default show", "join Alex");
        assertFalse(webApp().getPlayerVisibility(uuid("Steve")));
        assertTrue(webApp().getPlayerVisibility(uuid("Alex")));
        assertTrue(saved().get("defaultVisible").getAsBoolean());
        type("bmpv default hide", "join Bob");
        assertFalse(webApp().getPlayerVisibility(uuid("Bob")));
        assertFalse(saved().get("defaultVisible").getAsBoolean());
        server.stop();
    }

    @Test
    void statusIsForPlayersOnly() throws IOException {
        start(NO_PREFERENCES);
        assertTrue(type("join Steve", "Steve: bmpv").contains("[to Steve] Your current BlueMap visibility: HIDDEN"));
        assertTrue(type("Steve: bmpv show", "Steve: bmpv").contains("Your current BlueMap visibility: VISIBLE"));
        for (String command : new String[] {"bmpv", "bmpv hide", "bmpv show"}) {
            assertTrue(type(command).contains("[to Server] This command can only be used by players!"));
        }
        server.stop();
    }

    @Test
    void preferencesLoadAtStartApplyWhenBlueMapStartsAndSaveAtStop() throws IOException {
        // The "not-a-uuid" key is dropped on load, which is why only 2 of the 3 entries are saved
        // at stop.
        start("{\"defaultVisible\": true, \"playerPreferences\": {\"" + uuid("Steve") + "\": false, \""
                + uuid("Alex") + "\": true, \"not-a-uuid\": false}}");
        assertFalse(webApp().getPlayerVisibility(uuid("Steve")));
        assertTrue(webApp().getPlayerVisibility(uuid("Alex")));
        // With the file deleted, anything found afterwards must have been written by stop from the
        // preferences held in memory.
        Files.delete(configFile());
        server.stop();
        assertTrue(saved().get("defaultVisible").getAsBoolean());
        assertEquals(2, saved().getAsJsonObject("playerPreferences").size());
        assertFalse(savedVisibility("Steve"));
        assertTrue(savedVisibility("Alex"));
    }

    @Test
    void onlinePlayersAreReappliedEvery100Ticks() throws IOException {
        start(NO_PREFERENCES);
        type("join Steve");
        // This sets visibility on the web app directly, bypassing the mod. The tick count then
        // runs 1 to 99 with the stray value kept, and reaching 100 restores Steve's stored hidden
        // state.
        webApp().setPlayerVisibility(uuid("Steve"), true);
        type("tick 99");
        assertTrue(webApp().getPlayerVisibility(uuid("Steve")));
        type("tick 1");
        assertFalse(webApp().getPlayerVisibility(uuid("Steve")));
        server.stop();
    }

    @Test
    void oldFormatConfigIsMigrated() throws IOException {
        // The old layout is a flat map of UUID to boolean with no defaultVisible key; after
        // loading, the saved file uses the new layout.
        start("{\"" + uuid("Steve") + "\": false, \"" + uuid("Alex") + "\": true}");
        assertFalse(webApp().getPlayerVisibility(uuid("Steve")));
        assertTrue(saved().has("defaultVisible"));
        assertFalse(savedVisibility("Steve"));
        assertTrue(savedVisibility("Alex"));
        server.stop();
        // A file in neither format is reported, and the server still starts
        start("{\"defaultVisible\": true, \"playerPreferences\": {}");
        server.stop();
    }
}
