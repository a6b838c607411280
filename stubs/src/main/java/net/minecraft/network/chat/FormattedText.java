// Stand-in for Minecraft's FormattedText (not served by Maven Central): written from this project's callers.
package net.minecraft.network.chat;

/** Text that can be shown: its plain string. */
public interface FormattedText {
    String getString();
}
