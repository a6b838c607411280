// Stand-in for Minecraft's Commands (not served by Maven Central): the server's command tree, filled
// by RegisterCommandsEvent, and running typed command lines.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a line (leading slash optional); a syntax error is reported to the source as the game does. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performCommand(dispatcher, source, command.startsWith("/") ? command.substring(1) : command);
    }

    public static <S extends CommandSourceStack> void performCommand(CommandDispatcher<S> dispatcher, S source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                // Unlike vanilla, this line reuses Brigadier's own context text and has no colours
                // or click-to-suggest.
                source.sendFailure(Component.literal(e.getContext() + e.getInput().substring(Math.min(e.getInput().length(), e.getCursor())))
                        .append(Component.translatable("command.context.here")));
            }
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command").withStyle(ChatFormatting.RED));
            // Vanilla reports the exception and swallows it; here it is rethrown to the caller.
            throw e;
        }
    }
}
