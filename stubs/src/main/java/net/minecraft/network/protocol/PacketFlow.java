// Stand-in for Minecraft's PacketFlow (not served by Maven Central): written from this project's callers.
package net.minecraft.network.protocol;

/** Which way packets travel on a connection's receiving side. */
public enum PacketFlow { SERVERBOUND, CLIENTBOUND }
