package grill24.fishsim.domain;

/**
 * Horizontal runs of free cells in a voxel grid {@code free[x][y][z]}: the longest straight
 * stretch of water a fish could swim along, the size gate for the fish a domain can hold.
 */
public final class RunLengths {

    private final boolean[][][] free;

    public RunLengths(boolean[][][] free) {
        this.free = free;
    }

    /**
     * The longest run of consecutive free cells along x or z at any level, less the inset kept
     * from the wall at each end; 0 when nothing is free.
     */
    public float longestRunInterior(float inset) {
        int best = 0;
        int sx = free.length;
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < free[x].length; y++) {
                int run = 0;
                for (int z = 0; z < free[x][y].length; z++) {
                    run = free[x][y][z] ? run + 1 : 0;
                    best = Math.max(best, run);
                }
            }
        }
        if (sx > 0) {
            for (int y = 0; y < free[0].length; y++) {
                for (int z = 0; z < free[0][y].length; z++) {
                    int run = 0;
                    for (int x = 0; x < sx; x++) {
                        run = free[x][y][z] ? run + 1 : 0;
                        best = Math.max(best, run);
                    }
                }
            }
        }
        return Math.max(0f, best - 2f * inset);
    }
}
