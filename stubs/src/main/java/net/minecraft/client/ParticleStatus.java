// Stand-in for Minecraft's ParticleStatus (not served by Maven Central): written from this project's callers.
package net.minecraft.client;

/** The particles video setting. */
public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
