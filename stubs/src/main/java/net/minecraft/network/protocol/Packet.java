// Stand-in for Minecraft's Packet (not served by Maven Central): written from this project's callers.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message between client and server, handled by the receiving side's listener. */
public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
