package grill24.fishtastic.client.ambient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * The box a fish item's model fills where it is drawn (FIXED display, before the pose): a fish item is
 * a generated sprite model, one unit square one pixel thick, centred on the origin.
 */
public final class AmbientModelBounds {
    private static final float HALF_THICKNESS = 0.5f / 16f;

    private AmbientModelBounds() {
    }

    public static AABB of(ItemStack stack, ClientLevel level) {
        return new AABB(-0.5, -0.5, -HALF_THICKNESS, 0.5, 0.5, HALF_THICKNESS);
    }
}
