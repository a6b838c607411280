package grill24.fishtastic.client.renderer;

import grill24.fishtastic.Fishtastic;
import grill24.fishtastic.data.FishProfile;

import net.minecraft.resources.ResourceLocation;

/** The 32x32 icon of each fishing zone. */
public final class ZoneIconTextures {
    private ZoneIconTextures() {}

    /** The zone's icon, or null for no zone. */
    public static ResourceLocation get(FishProfile.Zone zone) {
        return zone == null ? null : Fishtastic.id("textures/gui/encyclopedia/zone_" + zone.getSerializedName() + ".png");
    }
}
