// Stand-in for NeoForge's NeoForge class (not served by Maven Central): written from this project's callers.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game bus: ticks, joins, commands. */
    public static final IEventBus EVENT_BUS = new IEventBus();

    private NeoForge() {}
}
