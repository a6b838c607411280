// Stand-in for Minecraft's ChatFormatting (not served by Maven Central): written from this project's callers.
package net.minecraft;

/** Text colours. */
public enum ChatFormatting {
    /**
     * Only five of vanilla's colours exist here. Vanilla also has the format codes, such as bold,
     * and their getColor gives null.
     */
    GREEN(0x55FF55), RED(0xFF5555), YELLOW(0xFFFF55), GRAY(0xAAAAAA), WHITE(0xFFFFFF);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
