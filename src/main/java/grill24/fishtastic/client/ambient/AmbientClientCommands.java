/*
 * Registers a client command, "fishtasticambient", whose subcommands turn ambient fish on or off,
 * set their density, or print debug state. It is generic over the command source type, and all
 * replies go through the caller-supplied feedback callback. The two setting subcommands write to
 * FishtasticClientConfig, notify ClientAmbientFish, and then confirm the new value.
 */
package grill24.fishtastic.client.ambient;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import grill24.fishtastic.client.FishtasticClientConfig;

import java.util.function.BiConsumer;

public final class AmbientClientCommands {
    /**
     * Only holds the static register method, so it is never instantiated.
     */
    private AmbientClientCommands() {
    }

    /**
     * The feedback callback gets the command's own source and a plain message.
     */
    public static <S> void register(CommandDispatcher<S> dispatcher, BiConsumer<S, String> feedback) {
        dispatcher.register(LiteralArgumentBuilder.<S>literal("fishtasticambient")
                .then(LiteralArgumentBuilder.<S>literal("enabled")
                        .then(RequiredArgumentBuilder.<S, Boolean>argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                    // The setting is stored before settingsChanged is called, and
                                    // each handler returns 1, which Brigadier counts as one
                                    // success.
                                    FishtasticClientConfig.setAmbientFishEnabled(enabled);
                                    ClientAmbientFish.settingsChanged();
                                    feedback.accept(ctx.getSource(), "Ambient fish " + (enabled ? "enabled" : "disabled") + ".");
                                    return 1;
                                })))
                .then(LiteralArgumentBuilder.<S>literal("density")
                        .then(RequiredArgumentBuilder.<S, Integer>argument("density", IntegerArgumentType.integer(0, 100))
                                .executes(ctx -> {
                                    int density = IntegerArgumentType.getInteger(ctx, "density");
                                    FishtasticClientConfig.setAmbientFishDensity(density);
                                    ClientAmbientFish.settingsChanged();
                                    feedback.accept(ctx.getSource(), "Ambient fish density: " + density + "%.");
                                    return 1;
                                })))
                .then(LiteralArgumentBuilder.<S>literal("debug").executes(ctx -> {
                    // Sends two separate messages, the natural-fish diagnostics first and then the
                    // ambient context state.
                    feedback.accept(ctx.getSource(), ClientAmbientFish.natural().diagnostics().debugState());
                    feedback.accept(ctx.getSource(), AmbientContextClient.debugState());
                    return 1;
                })));
    }
}
