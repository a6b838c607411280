// Stand-in for Mojang's Window (not served by Maven Central): written from this project's callers.
package com.mojang.blaze3d.platform;

/** The game window: its pixel size and the GUI scale that divides it into GUI units. */
public final class Window {
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height) {
        setSize(width, height);
    }

    /** Resizes the window; the GUI scale is the largest that leaves at least 320x240 GUI units. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        this.guiScale = scale;
    }

    /** The native handle; the stand-in has one window. */
    public long getWindow() { return 1L; }

    public double getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
}
