package grill24.fishtastic.client.encyclopedia.portrait;

import grill24.fishtastic.data.FishProfile;
import grill24.fishtastic.util.Ids;

import net.minecraft.resources.ResourceLocation;

/**
 * The six fish-plate zones: spawn rates, motion and micro-bubble colours, plus the plate background texture
 * ({@code plate_<zoneName>.png}).
 */
public enum PortraitTheme {
    /**
     * Argument order is rate, rise, drift, fizz, snow, embers, then micro palette.
     */
    OCEAN("ocean", 1.0f, 1.0f, 0f, 1.0f, 0f, 0f,
            new int[] { 0xEBF5FF, 0xAAD7FF }),
    RIVER("river", 1.0f, 1.0f, 3.5f, 1.0f, 0f, 0f,
            new int[] { 0xEBFAF0, 0xB4E6D7 }),
    DEEP_OCEAN("deep_ocean", 0.4f, 0.7f, 0f, 1.0f, 0.9f, 0f,
            new int[] { 0x96BEE6 }),
    CAVE("cave", 0.6f, 0.85f, 0f, 1.0f, 0f, 0f,
            new int[] { 0x78AAFF, 0x5A8CE6 }),
    HIGH_ALTITUDE("high_altitude", 1.0f, 1.1f, 1.5f, 2.2f, 0f, 0f,
            new int[] { 0xFAFCFF }),
    /**
     * Rate 0 disables the micro, small and medium streams and plumes. Embers > 0 makes this zone
     * lava, and the empty palette refuses micro spawns.
     */
    NETHER("nether", 0.0f, 1.0f, 0f, 1.0f, 0f, 3.0f,
            new int[0]);

    /** Zone name, used in the plate texture path. */
    public final String zoneName;
    public final float rate; // ambient stream rate multiplier
    public final float rise; // rise speed multiplier
    public final float drift; // lateral px/s
    public final float fizz; // micro-bubble density multiplier
    public final float snow; // snow flakes / s
    public final float embers; // ember particles / s; > 0 = lava rules apply
    /**
     * The array is stored as given and shared by every model using this theme.
     */
    public final int[] microColours; // micro-bubble palette; empty = no micro bubbles

    /** The plate texture drawn behind the fish. */
    public final ResourceLocation plateTexture;

    PortraitTheme(String zoneName, float rate, float rise, float drift, float fizz, float snow, float embers, int[] microColours) {
        this.zoneName = zoneName;
        this.rate = rate;
        this.rise = rise;
        this.drift = drift;
        this.fizz = fizz;
        this.snow = snow;
        this.embers = embers;
        this.microColours = microColours;
        // The plate texture path is derived from zoneName, so renaming a zone requires renaming
        // its texture.
        this.plateTexture = Ids.of("fishtastic", "textures/gui/encyclopedia/plate_" + zoneName + ".png");
    }

    public boolean isLava() {
        // Lava behaviour depends only on embers; every ember-emitting zone gets ember clicks and
        // bursts.
        return embers > 0f;
    }

    public static PortraitTheme forZone(FishProfile.Zone zone) {
        if (zone == null) {
            // A null zone falls back to the ocean plate.
            return OCEAN;
        }
        // No default branch: the switch must list every Zone, so adding one without a case fails
        // to compile.
        return switch (zone) {
            case OCEAN -> OCEAN;
            case RIVER -> RIVER;
            case DEEP_OCEAN -> DEEP_OCEAN;
            case CAVE -> CAVE;
            case HIGH_ALTITUDE -> HIGH_ALTITUDE;
            case NETHER -> NETHER;
        };
    }
}
