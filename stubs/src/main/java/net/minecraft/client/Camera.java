// Stand-in for Minecraft's Camera (not served by Maven Central): written from this project's callers.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view point: first person, at the eyes of the entity it follows, looking where it looks. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f look = new Vector3f(0, 0, 1);

    /** Moves to the entity's eyes and turns as it faces (yaw about Y, then pitch). */
    public void setup(Entity entity) {
        position = entity.getEyePosition();
        float yaw = (float) Math.toRadians(entity.getYRot());
        float pitch = (float) Math.toRadians(entity.getXRot());
        // Facing south (+Z) at yaw 0; positive yaw turns toward -X, positive pitch looks down.
        rotation.rotationYXZ((float) Math.PI - yaw, -pitch, 0);
        rotation.transform(new Vector3f(0, 0, -1), look);
    }

    public Vec3 getPosition() { return position; }

    public Vector3f getLookVector() { return look; }

    public Quaternionf rotation() { return rotation; }
}
