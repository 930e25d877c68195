// Stand-in for a Minecraft dedicated server and, in its static part, for Fabric Loader (not the real game):
// it loads the mod once per JVM, starts over a run directory (default run/), and reads console lines from
// standard input until "stop": "join NAME", "op NAME" (makes NAME an operator), "NAME: COMMAND" typed by that
// player, "tick N", or a console command.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import de.bluecolored.bluemap.api.BlueMapAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;

public class MinecraftServer {
    static {
        try (Reader reader = new InputStreamReader(
                MinecraftServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitialize();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the mod from fabric.mod.json", e);
        }
    }

    private final Path runDirectory;
    private final class_3324 playerManager = new class_3324();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private int ticks = 0;
    /**
     * Operators are kept by name in memory only; a real server keeps them by profile in ops.json.
     */
    public final Set<String> operators = new HashSet<>();

    public MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory;
    }

    public Path method_3831() {
        return runDirectory;
    }

    public int method_3780() {
        return ticks;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public void start() {
        // Registry access and environment are passed as null; Fabric API passes the command
        // registry access and the registration environment.
        CommandRegistrationCallback.EVENT.fire(callback -> callback.register(dispatcher, null, null));
        ServerLifecycleEvents.SERVER_STARTING.fire(listener -> listener.onServerStarting(this));
        BlueMapAPI.enable();
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.fire(listener -> listener.onServerStopping(this));
        BlueMapAPI.disable();
    }

    public void console(String line) {
        String[] words = line.trim().split("\\s+", 2);
        if (words[0].equals("join") && words.length == 2) {
            class_3222 player = new class_3222(words[1]);
            System.out.println(words[1] + " joined with UUID " + player.method_5667());
            playerManager.method_14571().add(player);
            ServerPlayConnectionEvents.JOIN.fire(listener -> listener.onPlayReady(new class_3244(player), null, this));
        } else if (words[0].equals("op") && words.length == 2) {
            operators.add(words[1]);
            System.out.println("Made " + words[1] + " a server operator");
        } else if (words[0].equals("tick") && words.length == 2) {
            // All N ticks run at once, one end-tick event after another; a real server ticks on
            // its own, about twenty times a second.
            for (int n = Integer.parseInt(words[1]); n > 0; n--) {
                ticks++;
                ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.onEndTick(this));
            }
        } else if (words[0].endsWith(":") && words.length == 2) {
            String name = words[0].substring(0, words[0].length() - 1);
            playerManager.method_14571().stream().filter(p -> p.method_5477().getString().equals(name)).findFirst()
                    .ifPresentOrElse(player -> command(new class_2168(this, player), words[1]),
                            () -> System.out.println("No player " + name + " is online"));
        } else {
            command(new class_2168(this, null), line);
        }
    }

    private void command(class_2168 source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }

    public static void main(String[] args) throws IOException {
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "run"));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.console(line);
        }
        server.stop();
    }
}
