// Stand-in for Minecraft's PlayerSkin (not served by Maven Central): written from this project's callers.
package net.minecraft.client.resources;

/** A player's skin: which arm model it uses. */
public record PlayerSkin(Model model) {
    public static final PlayerSkin DEFAULT = new PlayerSkin(Model.WIDE);

    public enum Model {
        SLIM, WIDE
    }
}
