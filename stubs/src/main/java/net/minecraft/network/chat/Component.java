// Stand-in for Minecraft's Component (not served by Maven Central): written from this project's callers.
package net.minecraft.network.chat;

/** A chat or screen text: literal text or a translation key with arguments, resolved through the language. */
public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
