// Stand-in for Minecraft's FeatureFlagSet (not served by Maven Central): written from this project's callers.
package net.minecraft.world.flag;

/** The experimental features something needs; the stand-in has none, so every set is met. */
public final class FeatureFlagSet {
    FeatureFlagSet() {}
}
