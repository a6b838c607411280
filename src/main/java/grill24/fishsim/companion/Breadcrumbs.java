package grill24.fishsim.companion;

/**
 * Fixed-capacity memory of recent chest positions. No allocation growth — a ring over a fixed array.
 */
final class Breadcrumbs {

	/**
	 * 64 crumbs at least 0.6 m apart span at least 37.8 m of path.
	 */
	private static final int CAPACITY = 64;
	private static final double SPACING = 0.6; // metres between trail points

	private final double spacing;

	Breadcrumbs() {
		this(SPACING);
	}

	/** @param spacing metres between distinct trail points */
	Breadcrumbs(double spacing) {
		this.spacing = spacing;
	}

	private final Vec[] ring = new Vec[CAPACITY];
	/**
	 * -1 while empty; the first record moves it to slot 0.
	 */
	private int head = -1;
	private int size;

	/** Record a path point of the chest, skipping it when too close to the newest one. */
	void record(Vec chest) {
		// Nothing is recorded until the chest moves a full spacing away from the newest crumb.
		if (size > 0 && ring[head].distanceTo(chest) < spacing) return;
		head = (head + 1) % CAPACITY;
		ring[head] = chest;
		// Once the ring is full, each new crumb overwrites the oldest.
		if (size < CAPACITY) size++;
	}

	void clear() {
		// Old entries stay in the array but cannot be reached while size is 0.
		head = -1;
		size = 0;
	}

	int size() {
		return size;
	}

	/** Point {@code i} steps back from newest (0 = newest). */
	Vec get(int i) {
		// Valid only for i below size; the double modulo keeps negative indices in range.
		return ring[((head - i) % CAPACITY + CAPACITY) % CAPACITY];
	}

	/**
	 * The newest crumb reachable by an open straight line from {@code from}, or {@code null} if
	 * none is visible.
	 */
	Vec newestReachable(Vec from, LocalVoxels voxels, double radius) {
		// Newest first, so the first visible crumb is the furthest along the path.
		for (int i = 0; i < size; i++) {
			Vec c = get(i);
			if (voxels.segmentClear(from, c, radius)) return c;
		}
		return null;
	}

	/**
	 * The trail point {@code back} blocks' worth of arc length behind {@code chest}, interpolated
	 * through the crumb polyline so it lands between recorded samples.
	 * Returns the oldest crumb once the back sits past the whole history, or {@code null} when empty.
	 */
	Vec trailPoint(Vec chest, double back) {
		Vec prev = chest;
		double walked = 0;
		for (int i = 0; i < size; i++) {
			Vec c = get(i);
			double seg = prev.distanceTo(c);
			if (walked + seg >= back) {
				// Example: with back 1.0, a first segment of 0.8 m and a second of 0.6 m, the
				// point lands 0.2 m into the second.
				return prev.lerp(c, (back - walked) / Math.max(seg, 1.0e-9));
			}
			walked += seg;
			prev = c;
		}
		return size > 0 ? prev : null;
	}
}
