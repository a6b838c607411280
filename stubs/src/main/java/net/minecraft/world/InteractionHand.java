// Stand-in for Minecraft's InteractionHand (not served by Maven Central): written from this project's callers.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
