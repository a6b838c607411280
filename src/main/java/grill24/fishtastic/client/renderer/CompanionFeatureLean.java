/*
 * Turns a world-space direction into a lean in a pose's local frame. It inverts the local-to-world
 * matrix, transforms the direction, normalises it, and maps local z to pitch and negative local x
 * to roll, scaled by 18. Each lean angle therefore stays within ±18 degrees.
 */
package grill24.fishtastic.client.renderer;

import grill24.fishsim.companion.Vec;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

public final class CompanionFeatureLean {

    private CompanionFeatureLean() {
    }

    public record Lean(float pitch, float roll) {
    }

    public static Lean toward(final Matrix4fc localToWorld, final Vec direction) {
        if (direction.lengthSqr() < 1.0e-8) return new Lean(0.0F, 0.0F);

        final Vector3f local = new Matrix4f(localToWorld).invert()
                .transformDirection(new Vector3f((float) direction.x(), (float) direction.y(), (float) direction.z()));
        // A singular matrix can give non-finite values after inverting, and a near-zero result has
        // no usable direction. Both cases fall back to no lean.
        if (!Float.isFinite(local.lengthSquared()) || local.lengthSquared() < 1.0e-8) {
            return new Lean(0.0F, 0.0F);
        }
        local.normalize();
        return new Lean(local.z * 18.0F, -local.x * 18.0F);
    }
}
