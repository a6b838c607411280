package grill24.fishtastic.client.encyclopedia.page;

/** Pixel glyphs for {@link PageSurface#icon}: {@code '#'} in the main colour, {@code 'o'} in the dim one. */
public final class PageIcons {
    private PageIcons() {}

    /** A downward pointer, 5 wide. */
    public static final String[] MARKER = {"#####", ".###.", "..#.."};
    public static final String[] LOCK = {"..###..", ".#...#.", ".#...#.", "#######", "###.###", "###.###", "#######"};
    public static final String[] HEART = {".##.##.", "#######", "#######", ".#####.", "..###..", "...#..."};
    public static final String[] SUN = {"...#...", ".#.#.#.", "..###..", "#######", "..###..", ".#.#.#.", "...#..."};
    public static final String[] DAWN = {"...#...", ".#.#.#.", "..###..", ".#####.", "#######"};
    public static final String[] DUSK = {"..###..", ".#####.", "#######", "#.#.#.#"};
    public static final String[] NIGHT = {"..###..", ".##....", "##.....", "##.....", "##.....", ".##....", "..###.."};
    public static final String[] RAIN = {".####..", "######.", ".......", ".#..#..", "#..#...", "..#..#."};
    public static final String[] SNOW = {"#..#..#", ".#.#.#.", "..###..", "###.###", "..###..", ".#.#.#.", "#..#..#"};
    public static final String[] THUNDER = {".####..", "######.", "...#...", "..##...", "...##..", "...#...", "..#...."};
    /** Points down at the current cell, 7 wide. */
    public static final String[] PIN = {"#######", ".#####.", "..###..", "...#..."};
    public static final String[] CHECK = {"........#", ".......##", "......##.", "#....##..", "##..##...", ".####....", "..##....."};

    private static final String[] DISC = {"..####..", ".######.", "########", "########", "########", "########", ".######.", "..####.."};
    /** How many columns are lit in each phase, in {@code FishMoonPhase} order (full, waning..., new, waxing...). */
    private static final int[] LIT = {8, 6, 4, 2, 0, 2, 4, 6};

    /** The moon in phase {@code 0..7}, 8 wide: a waning moon is lit on the left, a waxing one on the right. */
    public static String[] moon(int phase) {
        String[] rows = new String[DISC.length];
        for (int j = 0; j < DISC.length; j++) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                boolean lit = phase <= 4 ? i < LIT[phase] : i >= 8 - LIT[phase];
                row.append(DISC[j].charAt(i) == '.' ? '.' : lit ? '#' : 'o');
            }
            rows[j] = row.toString();
        }
        return rows;
    }
}
