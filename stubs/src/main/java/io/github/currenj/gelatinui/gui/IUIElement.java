// Stand-in for GelatinUI's IUIElement (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui;

import java.awt.geom.Rectangle2D;

/** A node of the UI tree. */
public interface IUIElement {
    boolean isVisible();

    /** The element's rectangle on the screen (GUI units), after every parent's position and scale. */
    Rectangle2D getBounds();

    IUIElement getParent();
}
