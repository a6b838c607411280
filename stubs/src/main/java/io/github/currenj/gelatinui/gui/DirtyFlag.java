// Stand-in for GelatinUI's DirtyFlag (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui;

/** What must be recomputed: LAYOUT (positions and bounds) or CONTENT (what is drawn). */
public enum DirtyFlag { CONTENT, LAYOUT }
