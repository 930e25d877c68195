/*
 * Keeps a per-player BlueMap visibility choice, keyed by UUID, and pushes it to BlueMap's web app.
 * Server start loads the choices from a JSON file and server stop writes them back; each command
 * also writes the file. Joining players without a stored choice get the current default, and the
 * stored choice is applied on join and again every 100 ticks. Applying reaches BlueMap only while
 * its API is enabled, and enabling the API pushes every stored choice at once. Operators can
 * change other players' choices and the default, and the loader migrates an older flat file
 * layout.
 */
package com.zenlefen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.WebApp;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state lives in this one instance, so the event lambdas and command handlers registered in
 * onInitialize share the same maps and flags.
 */
public class HidePlayersMod implements ModInitializer {
    public static final String MOD_ID = "hide-players-bluemap";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Holds each UUID whose last applied choice was hidden; applyPlayerVisibility adds or removes
     * the UUID on every call.
     */
    private final Set<UUID> hiddenPlayers = new HashSet<>();
    /**
     * Holds the stored choices, true meaning visible, and is saved under the playerPreferences
     * key. A UUID with no entry is read as hidden by applyPlayerVisibility and statusCommand.
     */
    private final Map<UUID, Boolean> playerVisibilityPreferences = new HashMap<>();
    /**
     * Set by the BlueMap enable and disable callbacks; while false, applyPlayerVisibility updates
     * only local state and the tick task skips its pass.
     */
    private boolean blueMapEnabled = false;
    /**
     * Stays null until SERVER_STARTING fires, and savePreferences returns early while it is null.
     */
    private File configFile;
    /**
     * Pretty printing writes the JSON over several indented lines rather than on one line.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    // Default visibility for new players: false = hidden, true = visible
    private boolean defaultVisible = false;

    @Override
    public void onInitialize() {
        LOGGER.info("Initializing Hide Players BlueMap mod");

        // Register commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Registration runs through this callback, so the /bmpv tree is added whenever the
            // dispatcher is built rather than once here.
            registerCommands(dispatcher);
        });

        // Load preferences on server start
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // The file is config/hide-players-bluemap.json under the path returned by method_3831.
            // Loading during SERVER_STARTING puts stored choices in memory before any player can
            // join.
            configFile = server.method_3831().resolve("config")
                    .resolve("hide-players-bluemap.json").toFile();
            loadPreferences();
        });

        // Save preferences on server stop
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Saving on stop also persists entries that joins added, since a join puts a default
            // entry in memory without writing the file.
            savePreferences();
        });

        // Listen for BlueMap API enable
        BlueMapAPI.onEnable(this::onBlueMapEnable);
        // Each callback only flips blueMapEnabled and logs; the enable callback also pushes every
        // stored choice.
        BlueMapAPI.onDisable(this::onBlueMapDisable);

        // Track player joins
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.method_32311();
            UUID uuid = player.method_5667();

            // New player - apply default visibility
            if (!playerVisibilityPreferences.containsKey(uuid)) {
                // The default is copied into the map once, at first join. For example, a player
                // who joins while the default is false stays hidden after a later /bmpv default
                // show, because they already have an entry.
                playerVisibilityPreferences.put(uuid, defaultVisible);
                String status = defaultVisible ? "VISIBLE" : "HIDDEN";
                LOGGER.info("Player {} joined - default visibility set to {}",
                        player.method_5477().getString(), status);
            }

            // Runs for new and returning players alike, so a returning player's stored choice is
            // pushed again on each join.
            applyPlayerVisibility(uuid);
        });

        // Periodic task to ensure all online players respect their visibility preferences
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Check every 100 ticks (5 seconds)
            if (server.method_3780() % 100 == 0 && blueMapEnabled) {
                // Each online player's stored choice is pushed again, reasserting it on the web
                // app every 100 ticks.
                for (class_3222 player : server.method_3760().method_14571()) {
                    applyPlayerVisibility(player.method_5667());
                }
            }
        });
    }

    private void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        // Plain /bmpv runs statusCommand. /bmpv hide and /bmpv show act on the caller, and their
        // optional targets argument, gated by method_9259(2), acts on other players. /bmpv default
        // hide or show sits under the same gate.
        dispatcher.register(
                class_2170.method_9247("bmpv")
                        // Personal visibility commands
                        .then(class_2170.method_9247("hide")
                                .executes(this::hidePlayerCommand)
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .requires(source -> source.method_9259(2))
                                        .executes(this::hideOtherPlayerCommand)
                                )
                        )
                        .then(class_2170.method_9247("show")
                                .executes(this::showPlayerCommand)
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .requires(source -> source.method_9259(2))
                                        .executes(this::showOtherPlayerCommand)
                                )
                        )
                        // Default visibility commands
                        .then(class_2170.method_9247("default")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.method_9247("hide")
                                        .executes(this::setDefaultHideCommand)
                                )
                                .then(class_2170.method_9247("show")
                                        .executes(this::setDefaultShowCommand)
                                )
                        )
                        // Status command
                        .executes(this::statusCommand)
        );
    }

    /**
     * Stores false for the caller, applies it, then saves the whole file and reports back. It
     * returns 1 on success and 0 when the source has no player.
     */
    private int hidePlayerCommand(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();

        // A source without a player, which method_44023 reports as null, has no UUID to act on, so
        // the command stops with an error message.
        if (source.method_44023() == null) {
            source.method_9226(() -> class_2561.method_43470("§cThis command can only be used by players!"), false);
            return 0;
        }

        class_3222 player = source.method_44023();
        UUID uuid = player.method_5667();

        // Store preference and apply
        playerVisibilityPreferences.put(uuid, false);
        // The map is written first because applyPlayerVisibility reads the choice from the map and
        // not from an argument.
        applyPlayerVisibility(uuid);

        // Save preferences
        savePreferences();

        source.method_9226(() -> class_2561.method_43470("§aYou are now §cHIDDEN §aon the BlueMap!"), false);
        LOGGER.info("Player {} set their visibility to HIDDEN", player.method_5477().getString());
        return 1;
    }

    /**
     * Mirrors hidePlayerCommand but stores true, so the caller becomes visible.
     */
    private int showPlayerCommand(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();

        if (source.method_44023() == null) {
            source.method_9226(() -> class_2561.method_43470("§cThis command can only be used by players!"), false);
            return 0;
        }

        class_3222 player = source.method_44023();
        UUID uuid = player.method_5667();

        // Store preference and apply
        playerVisibilityPreferences.put(uuid, true);
        applyPlayerVisibility(uuid);

        // Save preferences
        savePreferences();

        source.method_9226(() -> class_2561.method_43470("§aYou are now §2VISIBLE §aon the BlueMap!"), false);
        LOGGER.info("Player {} set their visibility to VISIBLE", player.method_5477().getString());
        return 1;
    }

    /**
     * Stores false for every matched target, saves the file once after the loop, and returns how
     * many players changed.
     */
    private int hideOtherPlayerCommand(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();

        try {
            // Throws CommandSyntaxException when the selector cannot be resolved, which the catch
            // below turns into an error message and a result of 0.
            Collection<class_3222> targetPlayers = class_2186.method_9312(context, "targets");
            int count = 0;

            for (class_3222 targetPlayer : targetPlayers) {
                UUID uuid = targetPlayer.method_5667();

                // Store preference and apply
                playerVisibilityPreferences.put(uuid, false);
                applyPlayerVisibility(uuid);
                count++;
            }

            // Save preferences
            savePreferences();

            // With exactly one target the message names that player, whom iterator().next()
            // fetches again from the same collection; otherwise it reports only the count.
            if (count == 1) {
                class_3222 singlePlayer = targetPlayers.iterator().next();
                source.method_9226(() -> class_2561.method_43470(
                        "§aPlayer §e" + singlePlayer.method_5477().getString() + " §ais now §cHIDDEN §aon the BlueMap!"
                ), false);
                LOGGER.info("Operator {} set player {}'s visibility to HIDDEN",
                        source.method_9214(), singlePlayer.method_5477().getString());
            } else {
                // The lambda passed to method_9226 can capture only effectively final locals, and
                // count changes in the loop, so its value is copied here first.
                final int finalCount = count;
                source.method_9226(() -> class_2561.method_43470(
                        "§a" + finalCount + " player(s) are now §cHIDDEN §aon the BlueMap!"
                ), false);
                LOGGER.info("Operator {} set {} player(s) visibility to HIDDEN",
                        source.method_9214(), count);
            }

            // The number of changed players becomes the command's integer result, for example 3
            // when a selector matches three players.
            return count;
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470("§cNo players found!"));
            return 0;
        }
    }

    /**
     * Mirrors hideOtherPlayerCommand with true stored for each target; only the failure message
     * differs.
     */
    private int showOtherPlayerCommand(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();

        try {
            Collection<class_3222> targetPlayers = class_2186.method_9312(context, "targets");
            int count = 0;

            for (class_3222 targetPlayer : targetPlayers) {
                UUID uuid = targetPlayer.method_5667();

                // Store preference and apply
                playerVisibilityPreferences.put(uuid, true);
                applyPlayerVisibility(uuid);
                count++;
            }

            // Save preferences
            savePreferences();

            if (count == 1) {
                class_3222 singlePlayer = targetPlayers.iterator().next();
                source.method_9226(() -> class_2561.method_43470(
                        "§aPlayer §e" + singlePlayer.method_5477().getString() + " §ais now §2VISIBLE §aon the BlueMap!"
                ), false);
                LOGGER.info("Operator {} set player {}'s visibility to VISIBLE",
                        source.method_9214(), singlePlayer.method_5477().getString());
            } else {
                final int finalCount = count;
                source.method_9226(() -> class_2561.method_43470(
                        "§a" + finalCount + " player(s) are now §2VISIBLE §aon the BlueMap!"
                ), false);
                LOGGER.info("Operator {} set {} player(s) visibility to VISIBLE",
                        source.method_9214(), finalCount);
            }

            return count;
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470("§cPlayer not found!"));
            return 0;
        }
    }

    /**
     * Changes only defaultVisible and saves it. Players who already have an entry keep it, and it
     * takes effect only when a player without an entry joins.
     */
    private int setDefaultHideCommand(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();

        defaultVisible = false;
        savePreferences();

        source.method_9226(() -> class_2561.method_43470(
                "§aDefault visibility set to §cHIDDEN§a. New players will be hidden on BlueMap by default."
        ), false);
        LOGGER.info("Operator {} set default visibility to HIDDEN", source.method_9214());
        return 1;
    }

    private int setDefaultShowCommand(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();

        defaultVisible = true;
        savePreferences();

        source.method_9226(() -> class_2561.method_43470(
                "§aDefault visibility set to §2VISIBLE§a. New players will be visible on BlueMap by default."
        ), false);
        LOGGER.info("Operator {} set default visibility to VISIBLE", source.method_9214());
        return 1;
    }

    /**
     * Reports the caller's stored choice and the commands that change it, and returns 1. A missing
     * entry falls back to false, not to defaultVisible, so such a player is reported hidden.
     */
    private int statusCommand(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();

        if (source.method_44023() == null) {
            source.method_9226(() -> class_2561.method_43470("§cThis command can only be used by players!"), false);
            return 0;
        }

        class_3222 player = source.method_44023();
        UUID uuid = player.method_5667();

        boolean visible = playerVisibilityPreferences.getOrDefault(uuid, false);
        String status = visible ? "§2VISIBLE" : "§cHIDDEN";

        source.method_9226(() -> class_2561.method_43470("§7Your current BlueMap visibility: " + status), false);
        source.method_9226(() -> class_2561.method_43470("§7Use §e/bmpv hide§7 or §e/bmpv show§7 to change"), false);
        return 1;
    }

    /**
     * Sets the flag first, so join and tick applies start reaching BlueMap, then pushes every
     * stored choice and logs counts for each state.
     */
    private void onBlueMapEnable(BlueMapAPI api) {
        LOGGER.info("BlueMap API enabled - applying player visibility preferences");
        blueMapEnabled = true;

        // The lambda ignores the instance that getInstance supplies and reads the web app from the
        // callback's own api argument.
        BlueMapAPI.getInstance().ifPresent(blueMapAPI -> {
            WebApp webApp = api.getWebApp();

            // Apply all stored visibility preferences
            if (playerVisibilityPreferences.isEmpty()) {
                // With no stored choices there is nothing to push, so the counting and summary
                // logging are skipped.
                LOGGER.info("No player visibility preferences set yet");
                return;
            }

            int hiddenCount = 0;
            int visibleCount = 0;

            LOGGER.info("========================================");
            LOGGER.info("Applying visibility for {} player(s)", playerVisibilityPreferences.size());

            for (Map.Entry<UUID, Boolean> entry : playerVisibilityPreferences.entrySet()) {
                UUID uuid = entry.getKey();
                boolean visible = entry.getValue();

                // Pushes entries for offline players too, since the loop walks the whole map and
                // not just online players.
                webApp.setPlayerVisibility(uuid, visible);

                if (visible) {
                    visibleCount++;
                    LOGGER.info("Set player {} to VISIBLE", uuid);
                } else {
                    hiddenCount++;
                    LOGGER.info("Set player {} to HIDDEN", uuid);
                }
            }

            LOGGER.info("========================================");
            LOGGER.info("Summary: {} hidden, {} visible", hiddenCount, visibleCount);
            LOGGER.info("========================================");
        });
    }

    private void onBlueMapDisable(BlueMapAPI api) {
        LOGGER.info("BlueMap API disabled");
        blueMapEnabled = false;
    }

    /**
     * Reads the stored choice, updates hiddenPlayers, and pushes the choice to BlueMap when
     * enabled. Every command, each join and the tick task route through here.
     */
    private void applyPlayerVisibility(UUID playerUuid) {
        // Get or determine visibility preference
        boolean visible = playerVisibilityPreferences.getOrDefault(playerUuid, false);

        // Update hidden players set for tracking
        if (!visible) {
            // The local set is updated even while BlueMap is disabled, so it tracks the last
            // applied choice regardless of the flag.
            hiddenPlayers.add(playerUuid);
        } else {
            hiddenPlayers.remove(playerUuid);
        }

        // Apply to BlueMap if enabled
        if (blueMapEnabled) {
            // While BlueMap is disabled or no instance is present, nothing is sent; the choice
            // reaches BlueMap later through onBlueMapEnable or the tick task.
            BlueMapAPI.getInstance().ifPresent(api -> {
                WebApp webApp = api.getWebApp();
                webApp.setPlayerVisibility(playerUuid, visible);
                LOGGER.debug("Applied visibility {} for player: {}", visible ? "VISIBLE" : "HIDDEN", playerUuid);
            });
        }
    }

    /**
     * Rewrites the whole file from memory each time, so the last save wins and the file holds
     * exactly the current map and default.
     */
    private void savePreferences() {
        if (configFile == null) {
            LOGGER.warn("Config file not initialized, cannot save preferences");
            return;
        }

        try {
            // Ensure parent directory exists
            File configDir = configFile.getParentFile();
            // The parent folder may not exist on a fresh server, and FileWriter cannot create
            // missing folders.
            if (!configDir.exists()) {
                configDir.mkdirs();
            }

            // Convert UUID keys to strings for JSON serialization
            Map<String, Boolean> serializablePrefs = new HashMap<>();
            // Keys are stored as strings, so the file holds each UUID in its standard dashed text
            // form, which loadPreferences parses back with UUID.fromString.
            playerVisibilityPreferences.forEach((uuid, visible) -> {
                serializablePrefs.put(uuid.toString(), visible);
            });

            // Save as new format with default visibility
            Map<String, Object> config = new HashMap<>();
            // The saved layout is an object such as {"defaultVisible": false, "playerPreferences":
            // {"<uuid>": true}}, and these two keys are what loadPreferences uses to recognise the
            // new format.
            config.put("defaultVisible", defaultVisible);
            config.put("playerPreferences", serializablePrefs);

            // FileWriter truncates any existing file, and try-with-resources closes it even if
            // Gson throws.
            try (FileWriter writer = new FileWriter(configFile)) {
                gson.toJson(config, writer);
            }

            LOGGER.info("Saved visibility preferences for {} players (default: {})",
                    serializablePrefs.size(), defaultVisible ? "VISIBLE" : "HIDDEN");
        } catch (IOException e) {
            // On failure only a log line is written; memory keeps the current choices, so a later
            // save can still write them.
            LOGGER.error("Failed to save player visibility preferences", e);
        }
    }

    /**
     * Reads the new layout into memory, or migrates the old layout when the new keys are absent or
     * reading the new layout throws anything other than IOException.
     */
    private void loadPreferences() {
        // A missing file leaves the empty map and the field's default of false in place.
        if (configFile == null || !configFile.exists()) {
            LOGGER.info("No saved preferences found, using defaults (defaultVisible: {})", defaultVisible);
            return;
        }

        try (FileReader reader = new FileReader(configFile)) {
            // Try loading new format first
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            // Reading into Map<String, Object> gives JSON booleans as Boolean and the nested
            // object as a map, so both layouts parse at this step.
            Map<String, Object> config = gson.fromJson(reader, type);

            if (config != null) {
                // Neither key of the new format: an old-format file, migrated below
                if (!config.containsKey("defaultVisible") && !config.containsKey("playerPreferences")) {
                    // Neither key being present means a flat old-format map. The throw lands in
                    // the generic Exception catch below, which runs the migration.
                    throw new IllegalStateException("Old config format");
                }

                // Load default visibility setting
                if (config.containsKey("defaultVisible")) {
                    // A non-boolean value here fails the cast with ClassCastException, which also
                    // sends loading down the migration path.
                    defaultVisible = (Boolean) config.get("defaultVisible");
                }

                // Load player preferences
                if (config.containsKey("playerPreferences")) {
                    @SuppressWarnings("unchecked")
                    Map<String, Boolean> loadedPrefs = (Map<String, Boolean>) config.get("playerPreferences");

                    if (loadedPrefs != null) {
                        // Clearing first makes the file replace anything already in memory rather
                        // than merge with it.
                        playerVisibilityPreferences.clear();
                        loadedPrefs.forEach((uuidStr, visible) -> {
                            try {
                                // An entry whose key is not a valid UUID is logged and skipped,
                                // and the rest of the file still loads.
                                UUID uuid = UUID.fromString(uuidStr);
                                playerVisibilityPreferences.put(uuid, visible);
                            } catch (IllegalArgumentException e) {
                                LOGGER.warn("Invalid UUID in config file: {}", uuidStr);
                            }
                        });
                    }
                }

                LOGGER.info("Loaded visibility preferences for {} players (default: {})",
                        playerVisibilityPreferences.size(), defaultVisible ? "VISIBLE" : "HIDDEN");
            }
        } catch (IOException e) {
            // An IOException is only logged; it is caught before the generic handler, so it never
            // triggers migration.
            LOGGER.error("Failed to load player visibility preferences", e);
        } catch (Exception e) {
            // Try loading old format for backwards compatibility
            LOGGER.warn("Old config format detected, attempting migration...");
            // A new reader is opened because the first one was used up by the first parse.
            try (FileReader reader = new FileReader(configFile)) {
                Type type = new TypeToken<Map<String, Boolean>>(){}.getType();
                // The old layout is a flat object mapping UUID strings to booleans, for example
                // {"<uuid>": false}, with no stored default.
                Map<String, Boolean> loadedPrefs = gson.fromJson(reader, type);

                if (loadedPrefs != null) {
                    playerVisibilityPreferences.clear();
                    loadedPrefs.forEach((uuidStr, visible) -> {
                        try {
                            UUID uuid = UUID.fromString(uuidStr);
                            playerVisibilityPreferences.put(uuid, visible);
                        } catch (IllegalArgumentException ex) {
                            LOGGER.warn("Invalid UUID in config file: {}", uuidStr);
                        }
                    });
                    // After migration the file is rewritten at once in the new layout, pairing the
                    // migrated choices with the current defaultVisible.
                    LOGGER.info("Migrated {} player preferences from old format", playerVisibilityPreferences.size());
                    // Save in new format
                    savePreferences();
                }
            } catch (Exception ex) {
                // If migration also fails, the error is logged and memory keeps whatever the
                // earlier steps had already loaded.
                LOGGER.error("Failed to migrate old config format", ex);
            }
        }
    }
}
