package grill24.fishsim.core;

import grill24.fishsim.domain.FlockDomain;
import grill24.fishsim.domain.FloorField;

/**
 * The ambient flock of one water domain, in the domain's local coordinates (l, y, d).
 *
 * <p>Each step a fish keeps apart from every neighbour, aligns and gathers with its own species,
 * holds its cruise speed with a little wander, is kept in the water by the domain's avoidance,
 * wall distance and constrain, and turns away from the watcher (the player's eye). Bottom-dwellers
 * (BENTHIC, ANCHORED) ride the floor; STATIC fish are not simulated. One step per game tick.
 */
public final class FlockEngine {

    private final Tunables t;
    private FlockDomain domain;
    private long seed;
    private long ticks;
    private int n;

    /**
     * Current positions, the previous step's positions, and velocity per tick. Each step reads
     * neighbours from the previous positions only.
     */
    private float[] l = new float[0], y = new float[0], d = new float[0];
    private float[] pl = new float[0], py = new float[0], pd = new float[0];
    private float[] vl = new float[0], vy = new float[0], vd = new float[0];
    private Locomotion[] loco = new Locomotion[0];
    private int[] species = new int[0];

    /** Body length per fish. */
    public float[] lengths = new float[0];
    /** Positions interpolated by {@link #interpolate}, domain-local. */
    public float[] renderX = new float[0], renderY = new float[0], renderZ = new float[0];

    private boolean watching;
    private float wl, wy, wd;
    /**
     * Scratch buffers reused on every call.
     */
    private final float[] out = new float[3], pos = new float[3];

    public FlockEngine(Tunables tunables) {
        this.t = tunables;
    }

    /** Whether a fish of this locomotion and length fits the domain's longest free run. */
    public boolean passesGate(Locomotion locomotion, float length) {
        // A null domain, a non-simulated locomotion or a non-positive length never passes.
        return domain != null && locomotion.simulated() && length > 0f
                && length * t.runPerLength(locomotion) <= domain.sizeGateRun();
    }

    /** Whether fish i can stay in the current domain: it passes the gate, and a bottom-dweller has a known bed. */
    public boolean residentFits(int i, FishSpec spec) {
        if (i < 0 || i >= n || !passesGate(spec.locomotion(), spec.length())) return false;
        // A non-finite floor height means no known bed there.
        return !onFloor(spec.locomotion()) || Float.isFinite(domain.floor().heightAt(l[i], d[i]));
    }

    /**
     * Rebuilds the flock for {@code specs} in {@code domain}. A fish with {@code carry[i] >= 0}
     * keeps the position and velocity it had at that index; a new fish is placed in the water
     * and headed along the flock's heading, both drawn from {@code seed}.
     *
     * @param speedJitter    relative spread of a new fish's starting speed around cruise
     * @param rotationJitter spread of a new fish's heading around the flock's, degrees
     */
    public void rebuildPreserving(FishSpec[] specs, int[] carry, long seed, float speedJitter,
                                  float rotationJitter, FlockDomain domain) {
        int m = specs.length;
        float[] nl = new float[m], ny = new float[m], nd = new float[m];
        float[] npl = new float[m], npy = new float[m], npd = new float[m];
        float[] nvl = new float[m], nvy = new float[m], nvd = new float[m];
        Locomotion[] nloco = new Locomotion[m];
        int[] nspecies = new int[m];
        float[] nlen = new float[m];
        this.domain = domain;
        this.seed = seed;
        // The flock heading lies in [-π, π).
        float flockYaw = (float) Math.PI * noise(seed, 0, 0);
        for (int i = 0; i < m; i++) {
            nloco[i] = specs[i].locomotion();
            nspecies[i] = specs[i].species();
            nlen[i] = specs[i].length();
            // A null or short carry, or an index no longer in the flock, makes the fish new.
            int c = carry != null && i < carry.length ? carry[i] : -1;
            if (c >= 0 && c < n) {
                nl[i] = l[c]; ny[i] = y[c]; nd[i] = d[c];
                npl[i] = pl[c]; npy[i] = py[c]; npd[i] = pd[c];
                nvl[i] = vl[c]; nvy[i] = vy[c]; nvd[i] = vd[c];
                continue;
            }
            seedPosition(i, nloco[i], pos);
            nl[i] = npl[i] = pos[0]; ny[i] = npy[i] = pos[1]; nd[i] = npd[i] = pos[2];
            // New-fish noise uses a = -1 - i, which is always negative. Step noise uses ticks ≥ 1,
            // so the two never share inputs.
            float yaw = flockYaw + (float) Math.toRadians(rotationJitter) * noise(seed, -1 - i, 8);
            float speed = t.cruiseSpeed() * t.speedScale(nloco[i]) * (1f + speedJitter * noise(seed, -1 - i, 9));
            nvl[i] = (float) Math.cos(yaw) * speed;
            // New fish start with no vertical velocity.
            nvd[i] = (float) Math.sin(yaw) * speed;
        }
        // The arrays are replaced, not refilled: arrays taken from posL() and the rest before a
        // rebuild stay the old ones.
        l = nl; y = ny; d = nd; pl = npl; py = npy; pd = npd; vl = nvl; vy = nvy; vd = nvd;
        loco = nloco; species = nspecies; lengths = nlen; n = m;
        // Render positions start at the new positions, so the first frame does not blend from
        // stale ones.
        renderX = nl.clone(); renderY = ny.clone(); renderZ = nd.clone();
    }

    /** A contained point drawn from the seed for new fish i (on the bed for bottom-dwellers), else the domain centre. */
    private void seedPosition(int i, Locomotion lo, float[] p) {
        float[] layers = domain.layerDepths();
        // Up to 32 seeded tries; after that, the centre of the bounds is used without a contains
        // check.
        for (int k = 0; k < 32; k++) {
            float ul = 0.5f + 0.5f * noise(seed, -1 - i, 10 + 3 * k);
            float uy = 0.5f + 0.5f * noise(seed, -1 - i, 11 + 3 * k);
            float ud = 0.5f + 0.5f * noise(seed, -1 - i, 12 + 3 * k);
            float sl = domain.minLateral() + ul * (domain.maxLateral() - domain.minLateral());
            // ud picks a layer, e.g. ud 0.99 with 3 layers gives index 2. The min keeps the index
            // in range.
            float sd = layers.length > 0 ? layers[Math.min(layers.length - 1, (int) (ud * layers.length))]
                    : domain.minDepth() + ud * (domain.maxDepth() - domain.minDepth());
            float sy = domain.minVertical() + uy * (domain.maxVertical() - domain.minVertical());
            if (onFloor(lo)) sy = domain.floor().heightAt(sl, sd) + t.floorRide();
            if (!domain.contains(sl, sy, sd)) continue;
            p[0] = sl; p[1] = sy; p[2] = sd;
            return;
        }
        p[0] = 0.5f * (domain.minLateral() + domain.maxLateral());
        p[1] = 0.5f * (domain.minVertical() + domain.maxVertical());
        p[2] = 0.5f * (domain.minDepth() + domain.maxDepth());
    }

    /** Puts fish i at (l, y, d) without a jump in its interpolation; its velocity is kept. */
    public void placeFish(int i, float l, float y, float d) {
        // Previous and render positions are set too, so interpolation does not sweep across the
        // jump.
        this.l[i] = pl[i] = renderX[i] = l;
        this.y[i] = py[i] = renderY[i] = y;
        this.d[i] = pd[i] = renderZ[i] = d;
    }

    /** The watcher's eye, domain-local; fish keep {@link Tunables#watcherRadius()} from it while on. */
    public void setWatcher(boolean on, float l, float y, float d) {
        watching = on;
        wl = l; wy = y; wd = d;
    }

    /** Advances the flock one tick. */
    public void step() {
        if (domain == null) return;
        ticks++;
        FloorField floor = domain.floor();
        // Positions are snapshotted before any fish moves, so every fish sees the same tick
        // whatever the loop order. The velocities are cloned for the same reason.
        System.arraycopy(l, 0, pl, 0, n);
        System.arraycopy(y, 0, py, 0, n);
        System.arraycopy(d, 0, pd, 0, n);
        float[] ovl = vl.clone(), ovy = vy.clone(), ovd = vd.clone(); // last tick's velocities, for alignment
        for (int i = 0; i < n; i++) {
            float scale = t.speedScale(loco[i]);
            // A fish with no speed scale stays put but still counts as a neighbour for others.
            if (scale <= 0f) {
                vl[i] = vy[i] = vd[i] = 0f;
                continue;
            }
            float al = 0f, ay = 0f, ad = 0f;
            float sepL = 0f, sepY = 0f, sepD = 0f;
            float aliL = 0f, aliY = 0f, aliD = 0f, cohL = 0f, cohY = 0f, cohD = 0f;
            int mates = 0;
            float r2 = t.neighbourRadius() * t.neighbourRadius();
            for (int j = 0; j < n; j++) {
                if (j == i) continue;
                float dl = pl[i] - pl[j], dy = py[i] - py[j], dd = pd[i] - pd[j];
                float dist2 = dl * dl + dy * dy + dd * dd;
                // Keep distance is the two half-lengths plus separation: lengths 1 and 0.6 with
                // separation 0.2 give 1.0.
                float keep = 0.5f * (lengths[i] + lengths[j]) + t.separation();
                if (dist2 < keep * keep) {
                    float dist = (float) Math.sqrt(dist2);
                    if (dist < 1e-4f) {
                        // Exactly overlapping: part along l, the lower index going first.
                        dl = i < j ? 1e-4f : -1e-4f; dy = 0f; dd = 0f; dist = 1e-4f;
                    }
                    // Multiplying by the offset gives a push of (keep - dist)/keep along the unit
                    // direction: 0 at keep, near 1 when touching. keep 1 and dist 0.5 give 0.5.
                    float push = (keep - dist) / (keep * dist);
                    sepL += dl * push; sepY += dy * push; sepD += dd * push;
                }
                // Only same-species fish within neighbourRadius count as mates, whether or not
                // they also push apart.
                if (species[j] == species[i] && dist2 < r2) {
                    mates++;
                    aliL += ovl[j]; aliY += ovy[j]; aliD += ovd[j];
                    cohL += pl[j]; cohY += py[j]; cohD += pd[j];
                }
            }
            al += sepL * t.separationWeight(); ay += sepY * t.separationWeight(); ad += sepD * t.separationWeight();
            if (mates > 0) {
                al += (aliL / mates - vl[i]) * t.alignmentWeight() + (cohL / mates - pl[i]) * t.cohesionWeight();
                ay += (aliY / mates - vy[i]) * t.alignmentWeight() + (cohY / mates - py[i]) * t.cohesionWeight();
                ad += (aliD / mates - vd[i]) * t.alignmentWeight() + (cohD / mates - pd[i]) * t.cohesionWeight();
            }
            al += t.wander() * noise(seed, ticks, 3 * i);
            // Vertical wander is half the horizontal.
            ay += 0.5f * t.wander() * noise(seed, ticks, 3 * i + 1);
            ad += t.wander() * noise(seed, ticks, 3 * i + 2);
            float cruise = t.cruiseSpeed() * scale;
            float speed = (float) Math.sqrt(vl[i] * vl[i] + vy[i] * vy[i] + vd[i] * vd[i]);
            if (speed > 1e-5f) {
                // Speed is pulled toward cruise along the current heading. A fish at rest gets no
                // pull.
                float k = (cruise - speed) * t.cruiseGain() / speed;
                al += vl[i] * k; ay += vy[i] * k; ad += vd[i] * k;
            }
            float a = (float) Math.sqrt(al * al + ay * ay + ad * ad);
            if (a > t.maxAccel()) {
                float k = t.maxAccel() / a;
                al *= k; ay *= k; ad *= k;
            }

            // Walls and the watcher act beyond the steering limit.
            domain.avoidance(pl[i], py[i], pd[i], t.wallMargin() + 0.5f * lengths[i], t.verticalMargin(), out);
            al += out[0] * t.avoidWeight(); ay += out[1] * t.avoidWeight(); ad += out[2] * t.avoidWeight();
            if (watching) {
                float dl = pl[i] - wl, dy = py[i] - wy, dd = pd[i] - wd;
                float dist = (float) Math.sqrt(dl * dl + dy * dy + dd * dd);
                if (dist < t.watcherRadius() && dist > 1e-4f) {
                    float k = t.watcherWeight() * (t.watcherRadius() - dist) / (t.watcherRadius() * dist);
                    al += dl * k; ay += dy * k; ad += dd * k;
                }
            }

            boolean bottom = onFloor(loco[i]);
            vl[i] += al; vd[i] += ad;
            // A bottom-dweller's vertical velocity is zeroed here and set from the bed below.
            // Others keep verticalKeep of theirs.
            vy[i] = bottom ? 0f : (vy[i] + ay) * t.verticalKeep();
            // Slower close to a wall, so a fish turns before it reaches one.
            float clear = domain.wallDistance(pl[i], py[i], pd[i]);
            // The cap never drops below 0.3 of the maximum. At half of wallMargin from a wall it
            // is 0.5.
            float cap = t.maxSpeed() * scale * Math.max(0.3f, Math.min(1f, clear / t.wallMargin()));
            speed = (float) Math.sqrt(vl[i] * vl[i] + vy[i] * vy[i] + vd[i] * vd[i]);
            if (speed > cap) {
                float k = cap / speed;
                vl[i] *= k; vy[i] *= k; vd[i] *= k;
            }
            if (bottom) {
                float bed = floor.heightAt(pl[i] + vl[i], pd[i] + vd[i]);
                // The fish moves toward floorRide above the bed under its next position, clamped
                // to ±cap. With no finite bed, vy stays 0.
                if (Float.isFinite(bed)) vy[i] = Math.max(-cap, Math.min(cap, bed + t.floorRide() - py[i]));
            }

            pos[0] = pl[i] + vl[i]; pos[1] = py[i] + vy[i]; pos[2] = pd[i] + vd[i];
            // A fish outside (a carried fish after a rebuild) moves freely so avoidance can pull it in.
            if (domain.contains(pl[i], py[i], pd[i])) domain.constrain(pl[i], py[i], pd[i], pos);
            l[i] = pos[0]; y[i] = pos[1]; d[i] = pos[2];
            // Velocity is taken from the actual displacement, so constrain's correction carries
            // into the next step.
            vl[i] = l[i] - pl[i]; vy[i] = y[i] - py[i]; vd[i] = d[i] - pd[i];
        }
    }

    /** Fills renderX/Y/Z between the previous and current step. */
    public void interpolate(float partialTick) {
        // partialTick 0 gives the previous step's position and 1 the current one.
        for (int i = 0; i < n; i++) {
            renderX[i] = pl[i] + (l[i] - pl[i]) * partialTick;
            renderY[i] = py[i] + (y[i] - py[i]) * partialTick;
            renderZ[i] = pd[i] + (d[i] - pd[i]) * partialTick;
        }
    }

    public float[] posL() { return l; }

    public float[] posY() { return y; }

    public float[] posD() { return d; }

    /** Velocity per tick, domain-local. */
    public float[] velL() { return vl; }

    public float[] velY() { return vy; }

    public float[] velD() { return vd; }

    private static boolean onFloor(Locomotion lo) {
        return lo == Locomotion.BENTHIC || lo == Locomotion.ANCHORED;
    }

    /** Deterministic noise in [-1, 1) from (seed, a, b). */
    private static float noise(long seed, long a, int b) {
        long z = seed + a * 0x9E3779B97F4A7C15L + b * 0xD1B54A32D192ED03L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // The top 24 bits span 0..2^24 - 1, and dividing by 2^23 then subtracting 1 gives [-1, 1).
        return (z >>> 40) / (float) (1 << 23) - 1f;
    }
}
