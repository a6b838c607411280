// Stand-in for NeoForge's FMLCommonSetupEvent (not served by Maven Central): written from this project's callers.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Posted on the mod bus once registration is done. */
public class FMLCommonSetupEvent extends Event {
}
