// Stand-in for NeoForge's FMLClientSetupEvent (not served by Maven Central): written from this project's callers.
package net.neoforged.fml.event.lifecycle;

/** Posted on the mod bus on the client after common setup. */
public class FMLClientSetupEvent extends FMLCommonSetupEvent {
}
