// Stand-in for GelatinUI's mod class (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GelatinUi {
    public static final Logger LOGGER = LoggerFactory.getLogger("GelatinUI");

    private GelatinUi() {}
}
