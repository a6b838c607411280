// Stand-in for GelatinUI's SpriteRenderMode (not served by Maven Central): written from this project's callers.
package io.github.currenj.gelatinui.gui.components;

/** STRETCH draws the region scaled to the box; SLICE keeps the border widths and stretches edges and centre. */
public enum SpriteRenderMode { STRETCH, SLICE }
