package grill24.fishtastic.fishtank;

/** A cell (0..2 on each axis) of a fish tank's 3×3 cosmetic grid. */
public record CosmeticGridCell(int gridX, int gridZ) {
}
