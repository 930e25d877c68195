// Stand-in for Brigadier's literal and argument builders (not the real library): a node of the command
// tree, a literal word or a named argument that takes any one word, with its children, the requirement a
// source must meet to use it, and its command.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ArgumentBuilder<S> {
    final String name;
    final boolean argument;
    final List<ArgumentBuilder<S>> children = new ArrayList<>();
    Command<S> command;
    Predicate<S> requirement = source -> true;

    private ArgumentBuilder(String name, boolean argument) {
        this.name = name;
        this.argument = argument;
    }

    public static <S> ArgumentBuilder<S> literal(String name) {
        return new ArgumentBuilder<>(name, false);
    }

    public static <S> ArgumentBuilder<S> argument(String name) {
        return new ArgumentBuilder<>(name, true);
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }
}
