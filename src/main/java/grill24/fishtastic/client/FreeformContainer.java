package grill24.fishtastic.client;

import io.github.currenj.gelatinui.gui.UIContainer;

/** A container that leaves its children where {@code setPosition} puts them: no automatic layout. */
public class FreeformContainer extends UIContainer<FreeformContainer> {
    @Override
    protected FreeformContainer self() {
        return this;
    }
}
