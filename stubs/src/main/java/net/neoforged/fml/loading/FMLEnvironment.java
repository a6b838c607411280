// Stand-in for NeoForge's FMLEnvironment (not served by Maven Central): written from this project's callers.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** False in a development run; the stand-in runs the mod from its build, so it is a development run unless told otherwise. */
    public static boolean production = Boolean.getBoolean("fml.production");
    /**
     * Starts as CLIENT here; NeoForge sets it from the launch.
     */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
