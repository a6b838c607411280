// Stand-in for Minecraft's MutableComponent (not served by Maven Central): written from this project's callers.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.List;

/** Literal text or a translation, with a colour and appended siblings. */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting color;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        // Any formatting replaces the colour, so bold drops it; Minecraft merges formatting into
        // the existing style.
        this.color = formatting;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** The colour as RGB, or -1 for the default. */
    public int color() {
        return color == null || color.getColor() == null ? -1 : color.getColor();
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append(text);
        } else {
            Object[] resolved = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                resolved[i] = args[i] instanceof FormattedText t ? t.getString() : String.valueOf(args[i]);
            }
            String pattern = Language.getInstance().getOrDefault(key);
            try {
                // Turning %d into %s lets integer placeholders format, whereas Minecraft supports
                // only %s forms and shows the raw pattern instead.
                out.append(String.format(pattern.replace("%d", "%s"), resolved));
            } catch (java.util.IllegalFormatException e) {
                out.append(pattern);
            }
        }
        for (Component s : siblings) out.append(s.getString());
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    /** Components are values: equal text or key and arguments, colour and siblings. */
    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && java.util.Objects.equals(text, c.text) && java.util.Objects.equals(key, c.key)
                && java.util.Arrays.equals(args, c.args) && color == c.color && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(text, key, java.util.Arrays.hashCode(args), color, siblings);
    }
}
