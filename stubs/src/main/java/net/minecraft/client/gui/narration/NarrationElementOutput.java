// Stand-in for Minecraft's NarrationElementOutput (not served by Maven Central): written from this project's callers.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Where a screen puts what the narrator should say. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
