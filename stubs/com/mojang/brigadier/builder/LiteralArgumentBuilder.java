// Stand-in for Mojang Brigadier (com.mojang:brigadier), which no registry here serves.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

/** A command word and what runs when it is typed alone (arguments are not needed by the mod). */
public class LiteralArgumentBuilder<S> {
    private final String literal;
    private Command<S> command;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public String getLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }
}
