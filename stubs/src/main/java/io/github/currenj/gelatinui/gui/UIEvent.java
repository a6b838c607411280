// Stand-in for GelatinUI's UIEvent (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui;

/** A pointer event at a screen position (GUI units). */
public class UIEvent {
    public enum Type { CLICK, RELEASE, MOUSE_ENTER, MOUSE_EXIT }

    private final Type type;
    private final float mouseX;
    private final float mouseY;
    private final int button;

    public UIEvent(Type type, float mouseX, float mouseY, int button) {
        this.type = type;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.button = button;
    }

    public Type getType() { return type; }

    public float getMouseX() { return mouseX; }

    public float getMouseY() { return mouseY; }

    public int getButton() { return button; }
}
