/*
 * Measures an owner's falls: drops in y are summed while airborne, and the landing update returns
 * that sum or the larger vanilla distance, else 0.
 */
package grill24.fishtastic.client.companion;

final class OwnerFallTracker {
	private boolean known, grounded, previouslyEligible;
	private double lastY, distance;

	double update(double y, boolean onGround, double vanillaFallDistance, boolean eligible, boolean teleported) {
		double landed = 0;
		// Needs a prior eligible, unteleported sample, so the first call and the call after a
		// reset only record state.
		if (known && eligible && previouslyEligible && !teleported) {
			if (!grounded) {
				distance += Math.max(0, lastY - y);
				if (onGround) landed = Math.max(distance, vanillaFallDistance);
			}
			if (!onGround) distance = Math.max(distance, vanillaFallDistance);
		}
		if (onGround || !eligible || teleported) distance = 0;
		known = true;
		grounded = onGround;
		previouslyEligible = eligible && !teleported;
		lastY = y;
		return landed;
	}
}
