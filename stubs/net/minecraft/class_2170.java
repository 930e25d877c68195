// Stand-in for Minecraft's CommandManager (intermediary class_2170; not the real game).
package net.minecraft;

import com.mojang.brigadier.ArgumentBuilder;

public class class_2170 {
    public static ArgumentBuilder<class_2168> method_9247(String literal) {
        return ArgumentBuilder.literal(literal);
    }

    // The argument takes one word; its type reads it back (class_2186.method_9312)
    public static ArgumentBuilder<class_2168> method_9244(String name, Object type) {
        return ArgumentBuilder.argument(name);
    }
}
