package grill24.fishtastic.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/** The mod's key mappings; null until the game registers them. */
public final class FishtasticKeyBinds {
    private FishtasticKeyBinds() {}

    /** Held over a fish in the inventory to bond it as a companion (B by default). */
    public static KeyMapping bondCompanion;

    public static void register(RegisterKeyMappingsEvent event) {
        bondCompanion = new KeyMapping("key.fishtastic.bond_companion", InputConstants.Type.KEYSYM,
                InputConstants.getKey("key.keyboard.b").getValue(), "key.categories.fishtastic");
        event.register(bondCompanion);
    }
}
