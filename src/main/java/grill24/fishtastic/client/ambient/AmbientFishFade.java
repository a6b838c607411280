package grill24.fishtastic.client.ambient;

import com.mojang.blaze3d.vertex.PoseStack;

import grill24.fishtastic.data.FishAnimationConfig;

import net.minecraft.world.phys.AABB;

/**
 * Fades a fish out without alpha (the item is drawn opaque): it shrinks about the centre of its model
 * bounds, easing in and out, to nothing at fade 0, whatever the fish's animation.
 */
public final class AmbientFishFade {
    private AmbientFishFade() {
    }

    public static void apply(PoseStack poses, float fade, FishAnimationConfig anim, AABB bounds) {
        float f = Math.max(0f, Math.min(1f, fade));
        float s = f * f * (3f - 2f * f);
        double cx = (bounds.minX + bounds.maxX) / 2, cy = (bounds.minY + bounds.maxY) / 2, cz = (bounds.minZ + bounds.maxZ) / 2;
        poses.translate(cx, cy, cz);
        poses.scale(s, s, s);
        poses.translate(-cx, -cy, -cz);
    }
}
