// Stand-in for Mojang's Brigadier (not served by Maven Central): written from this project's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds the command tree; parses a typed line against it to run or complete it. */
public class CommandDispatcher<S> {
    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    public static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";
    public static final String EXPECTED_SEPARATOR = "Expected whitespace to end one argument, but found trailing data";

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }
    public CommandDispatcher() { this(new RootCommandNode<>()); }
    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses {@code input} (no leading slash) and runs the command of the last node it reaches.
     * Throws the argument's own error when exactly one child failed to parse, else "Unknown or
     * incomplete command" (nothing matched, or the line ends on a node without a command) or
     * "Incorrect argument for command" (text left over after a matched node).
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(input, source);
        if (parse.reader.canRead()) {
            if (parse.errors.size() == 1) {
                throw parse.errors.values().iterator().next();
            }
            throw parse.reader.error(parse.nodes.isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT);
        }
        if (parse.command == null) {
            throw parse.reader.error(UNKNOWN_COMMAND);
        }
        return parse.command.run(new CommandContext<>(source, parse.arguments));
    }

    /** Completions for the word at the end of {@code input}, from every usable child that could go there. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        Parse<S> parse = parse(input, source);
        int cursor = input.length();
        CommandNode<S> parent = root;
        int start = 0;
        for (int i = 0; i < parse.nodes.size(); i++) {
            StringRange range = parse.ranges.get(i);
            if (range.getStart() <= cursor && cursor <= range.getEnd()) {
                break;
            }
            parent = parse.nodes.get(i);
            start = range.getEnd() + 1;
        }
        if (start > cursor) {
            return Suggestions.empty();
        }
        CommandContext<S> context = new CommandContext<>(source, parse.arguments);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)));
            } catch (CommandSyntaxException ignored) {
                // a provider that cannot complete here offers nothing
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
            .thenApply(done -> Suggestions.merge(input, futures.stream().map(CompletableFuture::join).toList()));
    }

    private Parse<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new Parse<>(), source);
    }

    /** Tries each relevant child at the reader; keeps the attempt that read the most cleanly. */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, Parse<S> soFar, S source) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<Parse<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            Parse<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context.arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error(EXPECTED_SEPARATOR);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.nodes.add(child);
            context.ranges.add(StringRange.between(cursor, reader.getCursor()));
            context.command = child.getCommand();
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context, source));
            } else {
                context.reader = reader;
                potentials.add(context);
            }
        }
        if (!potentials.isEmpty()) {
            potentials.sort((a, b) -> a.reader.canRead() != b.reader.canRead() ? (a.reader.canRead() ? 1 : -1)
                : a.errors.isEmpty() != b.errors.isEmpty() ? (a.errors.isEmpty() ? -1 : 1) : 0);
            return potentials.get(0);
        }
        Parse<S> result = soFar.copy();
        result.reader = original;
        result.errors = errors;
        return result;
    }

    /** How far a line parsed: the nodes matched with their spans, the arguments read, and what failed next. */
    private static final class Parse<S> {
        final List<CommandNode<S>> nodes = new ArrayList<>();
        final List<StringRange> ranges = new ArrayList<>();
        final Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command;
        StringReader reader;
        Map<CommandNode<S>, CommandSyntaxException> errors = Map.of();

        Parse<S> copy() {
            Parse<S> copy = new Parse<>();
            copy.nodes.addAll(nodes);
            copy.ranges.addAll(ranges);
            copy.arguments.putAll(arguments);
            copy.command = command;
            return copy;
        }
    }
}
