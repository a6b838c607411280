// Stand-in for Minecraft's GuiEventListener (not served by Maven Central): written from this project's callers.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes mouse and keyboard input; each answer says whether it used the input. */
public interface GuiEventListener {
    default void mouseMoved(double mouseX, double mouseY) {}

    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    default boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    default boolean charTyped(char codePoint, int modifiers) { return false; }

    void setFocused(boolean focused);
}
