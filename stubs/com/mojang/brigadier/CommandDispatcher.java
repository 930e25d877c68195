// Stand-in for Brigadier's CommandDispatcher (not the real library): registers command trees and runs a
// typed command line through them, word by word, a literal before an argument, over the nodes the source
// meets the requirement of.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = ArgumentBuilder.literal("");

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        ArgumentBuilder<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : input.trim().split("\\s+")) {
            ArgumentBuilder<S> next = null;
            for (ArgumentBuilder<S> child : node.children) {
                if (!child.requirement.test(source)) {
                    continue;
                }
                if (!child.argument && child.name.equals(word)) {
                    next = child;
                    break;
                }
                if (child.argument && next == null) {
                    next = child;
                }
            }
            node = next;
            if (node == null) {
                break;
            }
            if (node.argument) {
                arguments.put(node.name, word);
            }
        }
        // Unknown and incomplete input share one message here, while Brigadier words them apart.
        if (node == null || node.command == null) {
            throw new CommandSyntaxException(() -> "Unknown or incomplete command: " + input);
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
