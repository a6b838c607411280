// Stand-in for GelatinUI's UIEvent (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui;

/** A pointer event at a screen position (GUI units). */
public class UIEvent {
    public enum Type { CLICK, RELEASE, MOUSE_ENTER, MOUSE_EXIT }

    private final Type type;
    private final float mouseX;
    private final float mouseY;

    public UIEvent(Type type, float mouseX, float mouseY) {
        this.type = type;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public Type getType() { return type; }

    public float getMouseX() { return mouseX; }

    public float getMouseY() { return mouseY; }
}
