// Stand-in for Minecraft's DataSlot (not served by Maven Central): written from this project's callers.
package net.minecraft.world.inventory;

/** One int a menu keeps in step between the server and the client. */
public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);

    /** A slot holding its own value. */
    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            @Override public int get() { return value; }

            @Override public void set(int value) { this.value = value; }
        };
    }
}
