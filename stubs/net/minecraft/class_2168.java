// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168; not the real game): a player or the
// console; what it is sent is printed with its name. The console and operators have permission level 4,
// other players 0.
package net.minecraft;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;

    public class_2168(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3222 method_44023() {
        return player;
    }

    public String method_9214() {
        return player == null ? "Server" : player.method_5477().getString();
    }

    public boolean method_9259(int level) {
        return (player == null || server.operators.contains(method_9214()) ? 4 : 0) >= level;
    }

    /**
     * broadcastToOps is ignored here, while the game also sends such feedback to other operators.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        System.out.println("[to " + method_9214() + "] " + feedback.get().getString().replaceAll("§.", ""));
    }

    public void method_9213(class_2561 error) {
        System.out.println("[error to " + method_9214() + "] " + error.getString().replaceAll("§.", ""));
    }
}
