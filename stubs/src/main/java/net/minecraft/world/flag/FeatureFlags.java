// Stand-in for Minecraft's FeatureFlags (not served by Maven Central): written from this project's callers.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet();

    private FeatureFlags() {}
}
