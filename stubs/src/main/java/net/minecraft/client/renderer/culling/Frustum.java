// Stand-in for Minecraft's Frustum (not served by Maven Central): written from this project's callers.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** The view volume: boxes are tested against the six planes of projection × view, relative to the camera. */
public class Frustum {
    private final FrustumIntersection planes;
    private double camX, camY, camZ;

    public Frustum(Matrix4f view, Matrix4f projection) {
        this.planes = new FrustumIntersection(new Matrix4f(projection).mul(view));
    }

    /** Sets the camera position the boxes are taken relative to. */
    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        return planes.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
