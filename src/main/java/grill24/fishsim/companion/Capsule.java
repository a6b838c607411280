package grill24.fishsim.companion;

/** Segment plus radius, plus the solid's velocity — everything the body needs to yield to it. */
record Capsule(Vec a, Vec b, double radius, Vec velocity) {

	/** The owner as a capsule from just above the feet to just above the eyes. */
	static Capsule ownerBody(OwnerState owner) {
		// Radius 0.3 around a segment from 0.3 above the feet to 0.1 above the eyes.
		return new Capsule(owner.feet().add(0, 0.3, 0), owner.eye().add(0, 0.1, 0), 0.3, owner.velocity());
	}

	/** Closest point on the segment to {@code p}. */
	Vec nearest(Vec p) {
		Vec ab = b.sub(a);
		// Projection clamped to [0, 1], so the point stays on the segment.
		double s = Math.max(0, Math.min(1, p.sub(a).dot(ab) / ab.lengthSqr()));
		return a.add(ab.scale(s));
	}

	double distance(Vec p) {
		// Distance to the surface; negative inside the capsule.
		return p.distanceTo(nearest(p)) - radius;
	}
}
