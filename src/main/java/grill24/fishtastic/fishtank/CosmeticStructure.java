package grill24.fishtastic.fishtank;

/**
 * A cosmetic that spans several cells of the tanks' 3×3 cosmetic grids, placed from an anchor cell.
 *
 * @see CosmeticStructures
 */
public interface CosmeticStructure {
    /** The cells it takes, relative to its anchor, before rotation. */
    Iterable<GridOffset> occupied();

    /** A cell offset on the cosmetic grid. */
    record GridOffset(int dx, int dz) {
    }
}
