// Stand-in for Mojang's Brigadier (not served by Maven Central): written from this project's callers.
package com.mojang.brigadier.exceptions;

/** A command line that could not be parsed or run; the message is plain text. */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }

    /** An error at {@code cursor} in {@code input} (where the reader stood). */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() { return message; }

    public String getRawMessage() { return message; }
    public String getInput() { return input; }

    /** Where in the input the error was found, or -1 when unknown. */
    public int getCursor() { return cursor; }

    /** Up to ten characters of input before the cursor, "..."-prefixed when cut; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int end = Math.min(input.length(), cursor);
        return (end > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, end - CONTEXT_AMOUNT), end);
    }
}
