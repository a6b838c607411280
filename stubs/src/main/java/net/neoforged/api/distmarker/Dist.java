// Stand-in for NeoForge's Dist (not served by Maven Central): written from this project's callers.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
