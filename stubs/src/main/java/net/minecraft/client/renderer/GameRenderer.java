// Stand-in for Minecraft's GameRenderer (not served by Maven Central): written from this project's callers.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** Draws the view; the stand-in keeps only its camera, which follows the player every client tick. */
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() { return mainCamera; }

    public void tick() {
        if (minecraft.player != null) mainCamera.setup(minecraft.player);
    }
}
