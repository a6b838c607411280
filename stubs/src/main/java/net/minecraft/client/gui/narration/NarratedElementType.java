// Stand-in for Minecraft's NarratedElementType (not served by Maven Central): written from this project's callers.
package net.minecraft.client.gui.narration;

/** What part of a narration a text is. */
public enum NarratedElementType { TITLE, POSITION, HINT, USAGE }
