package grill24.fishsim.companion;

import grill24.fishsim.core.Locomotion;

/**
 * The 3D steering marine vehicle.
 *
 * <p>Its full state is <em>pose + speed</em>: a velocity of {@code speed × heading}
 * plus one signed acceleration. Steering drives facing; translation follows, so a turn
 * carries into the arc it produces.</p>
 */
final class Body extends Motor {

	/** Floor on the speed used for turn limits, as a fraction of cruise. */
	private static final double PIVOT_SPEED_FRACTION = 0.25;
	/** Below this desired length the body keeps its heading and aims for zero speed. */
	private static final double HOLD_SPEED = 0.05;
	/**
	 * Fraction of the remaining heading error commanded per tick, before the rate limits apply.
	 */
	private static final float HEADING_GAIN = 0.15f;
	/** Hard ceiling on turn-acceleration, in degrees per tick per tick. */
	private static final float MAX_TURN_ACCEL = 1.5f;
	/** Cap on the vertical slip speed. */
	private static final double SLIP_MAX = 0.35;
	/** Rate limit on slip change, per second. */
	private static final double SLIP_ACCEL = 1.5;

	/** How fast the bank chases its turn-proportional target, per second. */
	private static final float BANK_SMOOTH_RATE = 4.0f;
	/** Max roll rate of the bank, in degrees per second. */
	private static final float BANK_ROLL_RATE = 60f;

	/**
	 * Bound on each wander coordinate, so the mean-reverting walk cannot drift without limit.
	 */
	private static final float WANDER_CLAMP = 2.5f;
	/** sqrt(3): scales a uniform sample in [-1, 1] to unit variance. */
	private static final float SQRT3 = 1.7320508f;
	/** Burst drive chase rates while thrusting and while coasting, per second. */
	private static final float BURST_ATTACK_RATE = 3.0f;
	private static final float BURST_DECAY_RATE = 0.8f;

	/** Lookahead along the current velocity for feeling a wall before reaching it. */
	private static final double AVOID_LOOKAHEAD = 0.35;
	/** Primary whisker sweep step and extent, in degrees off the travel direction. */
	private static final int WHISKER_STEP = 10;
	private static final int WHISKER_SWEEP = 140;
	/**
	 * Compound-whisker pitch offsets, each sprayed across the WHOLE sweep: looking only level
	 * leaves a low floor/ceiling pocket unseen. Scanning up, level and down at every yaw step
	 * closes that gap.
	 */
	private static final int[] WHISKER_PITCH = {0, -25, 25};
	/** Hard cap on how far a whisker probes. */
	private static final double WHISKER_MAX = 3.5;
	/** Touching-clearance margin (m) of the owner/terrain corridor probe. */
	private static final double OWNER_GAP = 0.15;
	/** Reaction allowance before the controller can respond to a sprung obstacle. */
	private static final double BRAKE_DELAY = 0.15;
	/** Fraction of the physical stopping-distance speed allowed near solid contact. */
	private static final double BRAKE_SHARE = 0.6;
	/** Glide tuck chase rate, per second. */
	private static final double TUCK_RATE = 1.5;
	/** Minimum speed at which the travel direction is probed as well as the facing. */
	private static final double REST_SPEED = 0.1;

	/** Multiplier on current speed for the wall-avoidance gain. */
	private static final double AVOID_SPEED_SCALE = 1.2;

	private final CompanionTunables t;
	private Capsule obstacle;
	/**
	 * Side (+1 or -1) of the last whisker choice, or 0 when the direct course was clear. It is
	 * reused so the search does not flip sides from tick to tick.
	 */
	private int whiskerSide;

	/**
	 * Signed forward acceleration, jerk-limited each tick; speed integrates it.
	 */
	private double forwardAccel;
	/**
	 * Vertical velocity added on top of the facing direction, kept within plus or minus SLIP_MAX.
	 */
	private double slipY;
	float bankCmd;
	float burstPhase;
	private final float burstStep;
	float wanderH;
	float wanderV;
	double tuck;
	double speedBoost = 1;

	/** Pace factor applied to the gait whenever it is not 1. */
	double pace = 1;

	/**
	 * Xorshift state; it must never be zero, or every later draw stays zero.
	 */
	private long noise;

	Body(CompanionTunables t, Locomotion locomotion, Vec pos, float yaw, double radius, long seed) {
		super(locomotion, Gait.of(locomotion, t), pos, radius);
		this.t = t;
		this.yaw = yaw;
		// A zero xorshift state is a fixed point, so a zero seed is replaced by a nonzero
		// constant.
		this.noise = seed == 0L ? 0x9E3779B97F4A7C15L : seed;
		// Jitter lies in [0.75, 1.25), so swimmers sharing a gait drift out of step.
		float swimmerJitter = 1 + 0.25f * nextSigned();
		// Fraction of one burst cycle per 0.05 s tick: a 2 s period with no jitter gives 0.025, or
		// 40 ticks per cycle.
		this.burstStep = (float) (0.05 / (g.burstPeriodSeconds() * swimmerJitter));
		// Random start phase in [0, 1).
		this.burstPhase = (nextSigned() + 1f) * 0.5f;
	}

	@Override
	void step(Vec desired, double wanderScale, Vec extraAvoid, LocalVoxels voxels, Capsule body) {
		obstacle = body;
		// Rebuilt from the tunables every tick, so pacing and tucking act on the base gait and
		// never compound.
		g = Gait.of(locomotion, t);
		if (pace != 1) {
			g = g.paced(pace);
		}

		// A glider blends toward its free-swim gait as walls close in.
		if (locomotion == Locomotion.GLIDE && t.glideTuckMargin > 0) {
			double clear = voxels.avoidance(pos, t.glideTuckMargin + radius).length();
			// Tuck moves by at most 0.075 per tick (1.5 per second over a 0.05 s tick).
			double chase = TUCK_RATE * 0.05;
			tuck += clamp(clear - tuck, -chase, chase);
			g = g.tucked(Gait.of(Locomotion.FREE_SWIM, t), tuck);
		}

		advanceWander();
		advanceBurst();

		// Wander strays only sideways and vertically, scaled by wanderScale.
		double dsp = desired.horizontalLength();
		if (wanderScale > 0 && dsp > 1.0e-4) {
			// Horizontal unit vector at right angles to the course. The stray is scaled by
			// horizontal speed, so a slow course strays little.
			Vec side = new Vec(-desired.z() / dsp, 0, desired.x() / dsp);
			desired = desired.add(side.scale(wanderH * g.wanderAuthority() * dsp * wanderScale))
				.add(0, wanderV * g.wanderVertical() * wanderScale, 0);
		}

		// Feel walls both here and a little ahead along the current velocity.
		Vec ahead = pos.add(vel.scale(AVOID_LOOKAHEAD));
		// The lookahead probe counts 0.6 as much as the probe here, and the sum is capped at
		// length 1 before the gain.
		Vec avoid = voxels.avoidance(pos, t.wallMargin + radius)
			.add(voxels.avoidance(ahead, t.wallMargin + radius).scale(0.6))
			.clampLength(1);
		// The push grows with speed, so a fast body turns off a wall sooner, but it never falls
		// below the tunable floor.
		double avoidGain = Math.max(t.wallAvoidSpeed, speed * AVOID_SPEED_SCALE);
		desired = desired.add(avoid.scale(avoidGain)).add(extraAvoid);

		// A fish only swims where it can — any blocked course, whatever its goal, is refused, and the
		// check covers the whole body rather than one centreline.
		desired = clearDirection(desired, voxels);

		// heading turns toward the course — velocity follows, so it carries through the arc.
		steerHeading(desired);

		// Runs after steerHeading, so the stopping checks use this tick's new facing.
		steerSpeed(desired, voxels);

		// Residual vertical slip, clamped and rate-limited.
		Vec fwd = Vec.fromYawPitch(yaw, pitch);
		// Slip supplies only the vertical part of the course that the facing does not already
		// give.
		double slipTarget = clamp(desired.y() - fwd.y() * speed, -SLIP_MAX, SLIP_MAX);
		slipY += clamp(slipTarget - slipY, -SLIP_ACCEL * 0.05, SLIP_ACCEL * 0.05);

		Vec before = vel;
		// Velocity is rebuilt from the facing every tick; only speed and slipY carry over.
		vel = fwd.scale(speed).add(0, slipY, 0);
		move(voxels, fwd);
		// Acceleration per second: one tick is 0.05 s, so the velocity change is multiplied by 20.
		acc = vel.sub(before).scale(20.0);
		updateBank();
		// The speed factor is at most 2.04, so the phase advances about 1.03 rad per tick and a
		// single subtraction keeps it within one turn.
		tailPhase += (float) (speedFactor() * 2 * Math.PI * 1.6 * 0.05);
		if (tailPhase > 2 * Math.PI) tailPhase -= (float) (2 * Math.PI);
	}

	/** Slew yaw/pitch toward the desired direction, rate-limited, the turn driving the heading. */
	private void steerHeading(Vec desired) {
		double dLen = desired.length();
		float targetYaw = yaw;
		float targetPitch = 0;
		if (dLen > HOLD_SPEED) {
			// A straight up or down course has no yaw of its own, so the current yaw is kept.
			if (desired.horizontalLength() > 1.0e-6) targetYaw = (float) desired.yawDeg();
			// A rising course gives a negative pitch.
			targetPitch = clamp((float) -Math.toDegrees(Math.atan2(desired.y(), desired.horizontalLength())),
				-g.pitchMaxDeg(), g.pitchMaxDeg());
		}

		// Floors the speed so a near-stopped body does not get an unbounded turn rate from
		// dividing by it.
		double sp = Math.max(speed, PIVOT_SPEED_FRACTION * g.cruiseSpeed());
		// Turn rate is lateral acceleration over speed, per tick: 2 m/s² at 1 m/s gives 0.1 rad,
		// about 5.7° per tick, unless the gait rate is lower.
		float rateMax = (float) Math.min(g.turnRateDegPerTick(),
			Math.toDegrees(g.maxLateralAccel() * 0.05 / sp));
		float rateAccel = (float) Math.min(MAX_TURN_ACCEL,
			Math.toDegrees(g.maxJerk() * 0.05 * 0.05 / sp));
		float yawCmd = clamp(wrap(targetYaw - yaw) * HEADING_GAIN, -rateMax, rateMax);
		// Yaw rate changes by at most rateAccel per tick, so turns ramp in and out.
		yawRate += clamp(yawCmd - yawRate, -rateAccel, rateAccel);
		yaw = wrap(yaw + yawRate);

		float pitchMax = Math.min(rateMax, g.pitchRateDegPerTick());
		float pitchCmd = clamp((targetPitch - pitch) * HEADING_GAIN, -pitchMax, pitchMax);
		pitchRate += clamp(pitchCmd - pitchRate, -rateAccel, rateAccel);

		float latRate = (float) Math.toDegrees(g.maxLateralAccel() * 0.05 / sp);
		// The combined yaw and pitch turn must also respect lateral acceleration; gliders skip
		// this.
		if (locomotion != Locomotion.GLIDE && latRate < g.turnRateDegPerTick()) {
			double total = Math.hypot(yawRate * Math.cos(Math.toRadians(pitch)), pitchRate);
			if (total > latRate) {
				float k = (float) (latRate / total);
				// Undo the yaw step already taken and redo it at the scaled rate.
				yaw = wrap(yaw - yawRate + yawRate * k);
				yawRate *= k;
				pitchRate *= k;
			}
		}
		pitch = clamp(pitch + pitchRate, -g.pitchMaxDeg(), g.pitchMaxDeg());
	}

	/**
	 * Set forward speed along the facing axis. The desired direction is only an upper bound: the
	 * body may not exceed the speed from which it can still stop before contact.
	 */
	private void steerSpeed(Vec desired, LocalVoxels voxels) {
		double dLen = desired.length();
		Vec fwd = Vec.fromYawPitch(yaw, pitch);
		double target;
		if (dLen <= HOLD_SPEED) {
			// next to the anchor: coast to a halt
			target = 0;
		} else {
			// Facing straight along the course keeps the desired length; at right angles the
			// target drops to 30%.
			double align = fwd.dot(desired.scale(1.0 / dLen));
			target = align > 0 ? dLen * (0.3 + 0.7 * align) // forward: blend to cushion-speed
				: Math.min(dLen, 0.3 * g.cruiseSpeed());       // facing away: creep so the turn finishes
		}
		// The whole body may not close on terrain faster than it can stop.
		double reach = 0.4 + speed * speed / (2 * g.maxForce()) + speed * 0.25;
		double free = freeDistance(voxels, fwd, reach);
		if (vel.length() > 0.001 && speed >= REST_SPEED) {
			// A fast curve can have facing and swept-travel paths at very different angles.
			free = Math.min(free, freeDistance(voxels, vel.normalize(), reach));
		}
		// Also probe along the arc the current turn rates would trace.
		free = Math.min(free, arcFreeDistance(voxels, reach));
		// Collision authority: limit speed to what can still be shed within the remaining room,
		// leaving lateral space to turn rather than continuing flat-out into a wall.
		if (free < reach) {
			// Room left after the touching gap and the distance covered during the reaction delay.
			double room = Math.max(0, free - OWNER_GAP - speed * BRAKE_DELAY);
			// Example: free 1.0 m, speed 0.5 and maxForce 2 give room 0.775 and a cap of
			// sqrt(1.86), about 1.36.
			target = Math.min(target, Math.sqrt(2 * g.maxForce() * BRAKE_SHARE * room));
		}
		// Near the owner, the bound keeps the body from closing into them.
		target = Math.min(target, ownerSpeedLimit(fwd));
		target = Math.min(target, g.maxSpeed() * speedBoost);
		double cmd = clamp((target - speed) * g.steeringGain(), -g.maxForce(), g.maxForce());
		// Jerk limit: acceleration shifts by at most maxJerk × 0.05 per tick.
		forwardAccel += clamp(cmd - forwardAccel, -g.maxJerk() * 0.05, g.maxJerk() * 0.05);
		speed += forwardAccel * 0.05;
		// Speed never goes negative, so the body never reverses, and braking stops at zero instead
		// of building up.
		if (speed < 0) {
			speed = 0;
			forwardAccel = Math.max(0, forwardAccel);
		}
	}

	/**
	 * Return a direction the whole body can hold. The search is bounded and every candidate crosses
	 * the same corridor test.
	 */
	private Vec clearDirection(Vec desired, LocalVoxels voxels) {
		double dLen = desired.length();
		// A course this short has no direction worth testing.
		if (dLen < HOLD_SPEED) return desired;
		Vec dir = desired.scale(1 / dLen);
		double sp = Math.max(speed, dLen);
		// Probe length is the stopping distance plus a margin, capped at WHISKER_MAX. Speed 1 with
		// maxForce 2 needs 1.0 m.
		double need = Math.min(WHISKER_MAX, 0.5 + sp * sp / (2 * g.maxForce()) + sp * 0.25);
		double directFree = freeDistance(voxels, dir, need);
		if (directFree >= need) {
			whiskerSide = 0;
			return desired;
		}

		// Try the remembered side first, or else the side the body is already turning toward.
		int first = whiskerSide != 0 ? whiskerSide : (yawRate >= 0 ? 1 : -1);
		Vec roomiest = dir;
		double mostRoom = directFree;
		int roomiestSide = 0;
		// Yaw offsets widen step by step, with both sides and every pitch tried at each one. The
		// first fully clear candidate wins, so smaller deflections are preferred.
		for (int angle = WHISKER_STEP; angle <= WHISKER_SWEEP; angle += WHISKER_STEP) {
			for (int k = 0; k < 2; k++) {
				int side = k == 0 ? first : -first;
				for (int pitchOffset : WHISKER_PITCH) {
					Vec cand = rotate(dir, side * angle, pitchOffset);
					double free = freeDistance(voxels, cand, need);
					if (free >= need) {
						// Some pitch-yaw pairs face the same world direction; keep side memory stable.
						whiskerSide = side;
						return cand.scale(dLen);
					}
					// A wider candidate must beat the best so far by 0.1 m per step of angle (0.3
					// m at 30°) to replace it.
					if (free > mostRoom + 0.1 * angle / WHISKER_STEP) {
						mostRoom = free;
						roomiest = cand;
						roomiestSide = side;
					}
				}
			}
		}
		// If nothing is fully clear, take the roomiest, which may still be the original direction.
		whiskerSide = roomiestSide;
		return roomiest.scale(dLen);
	}

	private static Vec rotate(Vec dir, double yawDeg, double pitchDeg) {
		double h = dir.horizontalLength();
		double yaw = (h > 1.0e-6 ? dir.yawDeg() : 0) + yawDeg;
		double pitch = -Math.toDegrees(Math.atan2(dir.y(), h)) + pitchDeg;
		return Vec.fromYawPitch(yaw, Math.max(-80, Math.min(80, pitch)));
	}

	/** Clearance the current yaw/pitch velocity arc preserves before first (touching) contact. */
	private double arcFreeDistance(LocalVoxels voxels, double reach) {
		// Below half a degree per tick on both axes, the straight probes already cover the path.
		if (Math.abs(yawRate) < 0.5f && Math.abs(pitchRate) < 0.5f) return reach;
		double step = 0.1;
		// Each 0.1 m step takes step / perStep ticks; speed is floored at 0.5, so a step takes at
		// most 4 ticks.
		double perStep = Math.max(speed, 0.5) * 0.05;
		double y = yaw;
		double p = pitch;
		Vec at = pos;
		for (double d = step; d <= reach; d += step) {
			double ticks = step / perStep;
			y += yawRate * ticks;
			p = Math.max(-g.pitchMaxDeg(), Math.min(g.pitchMaxDeg(), p + pitchRate * ticks));
			at = at.add(Vec.fromYawPitch(y, p).scale(step));
			// Returns the last clear distance along the arc, or 0 if the first step is blocked.
			if (!voxels.sphereClear(at, radius + 0.02)) return d - step;
		}
		return reach;
	}

	/**
	 * Samples every 0.1 m with the radius widened by 0.02. The result is the last clear sample, 0
	 * if the first is blocked, or the full reach.
	 */
	private double freeDistance(LocalVoxels voxels, Vec dir, double reach) {
		double step = 0.1;
		for (double d = step; d <= reach; d += step) {
			if (!voxels.sphereClear(pos.add(dir.scale(d)), radius + 0.02)) {
				return d - step;
			}
		}
		return reach;
	}

	/**
	 * Speed cap that lets the body stop short of the owner's capsule: probes along the velocity
	 * relative to the owner and allows only the closing speed that can still be shed in the room left.
	 */
	private double ownerSpeedLimit(Vec fwd) {
		if (obstacle == null) return Double.MAX_VALUE;
		// Closing velocity relative to the owner, so a moving owner is judged in their own frame.
		Vec rel = fwd.scale(speed).sub(obstacle.velocity());
		double relSp = rel.length();
		if (relSp < 0.001) return Double.MAX_VALUE;
		Vec dir = rel.scale(1.0 / relSp);
		double reach = 0.4 + relSp * relSp / (2 * g.maxForce()) + relSp * 0.25;
		double startGap = obstacle.distance(pos) - radius;
		double step = 0.1;
		double free = reach;
		for (double d = step; d <= reach; d += step) {
			double gap = obstacle.distance(pos.add(dir.scale(d))) - radius;
			// only a gap that is shrinking below the start counts, so a close body can still back away
			if (gap < OWNER_GAP && gap < startGap) {
				free = d - step;
				break;
			}
		}
		if (free >= reach) return Double.MAX_VALUE;
		double room = Math.max(0, free - relSp * BRAKE_DELAY);
		double allowedClosing = Math.sqrt(2 * g.maxForce() * BRAKE_SHARE * room);
		// Adding the owner's speed along the facing turns the closing limit back into a
		// forward-speed cap; it is never negative.
		return Math.max(0, obstacle.velocity().dot(fwd) + allowedClosing);
	}

	@Override
	void afterBackstop(Vec fwd, double vy) {
		// After a collision pushback, speed becomes the part of the resolved velocity along the
		// facing.
		speed = Math.max(0, vel.dot(fwd));
		// Only braking acceleration survives, so the body does not keep driving into whatever
		// stopped it.
		forwardAccel = Math.min(0, forwardAccel);
		slipY = clamp(vy - fwd.y() * speed, -SLIP_MAX, SLIP_MAX);
	}

	/** Roll the bank into the current turn, then level it out when slow. */
	private void updateBank() {
		if (speed > HOLD_SPEED) {
			// Bank is proportional to the share of the maximum turn rate in use.
			bankCmd = clamp(yawRate / g.turnRateDegPerTick(), -1, 1) * g.bankMaxDeg();
		} else {
			bankCmd *= 0.9f; // level out while drifting or settled
		}
		// Smoothed chase, then capped at 3° per tick.
		float roll = (bankCmd - bank) * BANK_SMOOTH_RATE * 0.05f;
		float maxRoll = BANK_ROLL_RATE * 0.05f;
		bank += clamp(roll, -maxRoll, maxRoll);
	}

	/** One Euler-Maruyama step of the mean-reverting wander walk. */
	private void advanceWander() {
		// A uniform draw in [-1, 1) has variance 1/3; the sqrt(3) factor makes the noise match
		// sigma × sqrt(dt) times a unit-variance step.
		float k = g.wanderSigma() * (float) Math.sqrt(0.05) * SQRT3;
		float decay = g.wanderTheta() * 0.05f;
		wanderH = clamp(wanderH - wanderH * decay + k * nextSigned(), -WANDER_CLAMP, WANDER_CLAMP);
		wanderV = clamp(wanderV - wanderV * decay + k * nextSigned(), -WANDER_CLAMP, WANDER_CLAMP);
	}

	/** Smooth thrust-coast envelope driven by the burst phase. */
	private void advanceBurst() {
		burstPhase += burstStep;
		if (burstPhase >= 1) burstPhase -= 1;
		boolean thrusting = burstPhase < g.burstDuty();
		float target = thrusting ? g.burstThrust() : g.burstCoast();
		float rate = thrusting ? BURST_ATTACK_RATE : BURST_DECAY_RATE;
		// First-order chase toward the thrust or coast level, faster while thrusting.
		burstDrive += (target - burstDrive) * rate * 0.05f;
	}

	/** Tail beat tracks speed relative to cruise: idling coasts, thrusting beats up. */
	@Override
	float speedFactor() {
		// Capped at 1.6, so the factor runs from 0.6 at rest to 2.04; cruise speed gives 1.05.
		double normalized = Math.min(speed / (2.0f * g.cruiseSpeed()), 1.6);
		return (float) (0.6 + 0.9 * normalized);
	}

	/** Place the body already moving with the horizontal part of the given velocity. */
	void placeMoving(Vec p, Vec v, float facingYaw) {
		placeAt(p, facingYaw);
		double h = v.horizontalLength();
		if (h > 0.001) {
			// Yaw follows the velocity only when it has a horizontal part; otherwise facingYaw
			// stands.
			yaw = (float) v.yawDeg();
		}
		// The vertical part is dropped, and speed is capped at the gait's maximum.
		speed = Math.min(h, g.maxSpeed());
		vel = Vec.fromYawPitch(yaw, 0).scale(speed);
	}

	@Override
	void placeAt(Vec p, float facingYaw) {
		super.placeAt(p, facingYaw);
		forwardAccel = 0;
		slipY = 0;
		bankCmd = 0;
	}

	/** Xorshift step; returns a uniform value in [-1, 1). */
	float nextSigned() {
		long x = noise;
		x ^= x << 13;
		x ^= x >>> 7;
		x ^= x << 17;
		noise = x;
		// The top 24 bits scaled by 2^-23 give [0, 2); subtracting 1 gives [-1, 1).
		return (x >>> 40) * (1.0f / (1 << 23)) - 1f;
	}

	static float wrap(float deg) {
		// After % the value lies in (-360, 360), and the result in [-180, 180): 270 becomes -90
		// and -190 becomes 170.
		deg %= 360;
		if (deg >= 180) deg -= 360;
		if (deg < -180) deg += 360;
		return deg;
	}

	static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : Math.min(v, hi);
	}

	static double clamp(double v, double lo, double hi) {
		return v < lo ? lo : Math.min(v, hi);
	}
}
