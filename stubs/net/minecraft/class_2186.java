// Stand-in for Minecraft's EntityArgumentType (intermediary class_2186; not the real game): players by name or @a.
package net.minecraft;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class class_2186 {
    public static class_2186 method_9308() {
        return new class_2186();
    }

    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name)
            throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        List<class_3222> players = new ArrayList<>();
        for (class_3222 player : context.getSource().method_9211().method_3760().method_14571()) {
            // Names match case-sensitively and any source may use @a; Minecraft ignores case and
            // requires permission for selectors.
            if (selector.equals("@a") || player.method_5477().getString().equals(selector)) {
                players.add(player);
            }
        }
        if (players.isEmpty()) {
            throw new CommandSyntaxException(class_2561.method_43470("No player was found"));
        }
        return players;
    }
}
