// Stand-in for Mojang's Brigadier (not served by Maven Central): written from this project's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A decimal number within [minimum, maximum]. */
public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            // Brigadier raises its built-in floatTooLow or floatTooHigh exception here; this stub
            // builds a plain message through reader.error instead.
            throw reader.error("Float must not be " + (result < minimum ? "less" : "more") + " than "
                + (result < minimum ? minimum : maximum) + ", found " + result);
        }
        return result;
    }
}
