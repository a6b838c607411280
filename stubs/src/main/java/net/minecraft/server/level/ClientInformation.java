// Stand-in for Minecraft's ClientInformation (not served by Maven Central): written from this project's callers.
package net.minecraft.server.level;

public record ClientInformation(String language) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us"); }
}
