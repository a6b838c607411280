package grill24.fishsim.companion;

import java.util.ArrayList;
import java.util.List;

/**
 * Snapshot of the world around the companion.
 *
 * @param gameTick current game tick; 0 when not set
 */
public record CompanionWorld(OwnerState owner, BlockQuery blocks, List<PointOfInterest> points,
                             CompanionWorld.Held held, boolean hurt, Ambient ambient,
                             List<WorldFeature> features, long gameTick) {

    public enum Held { NONE, ROD, BAIT, SAME_SPECIES, PREDATOR, NAME_TAG, FOOD }

    public CompanionWorld {
        // Copying makes the record's lists unmodifiable, so later edits to the caller's lists do
        // not reach it. A null list or a null element throws NullPointerException here.
        points = List.copyOf(points);
        features = List.copyOf(features);
        // A null ambient becomes NEUTRAL, so moodAmbient and the copy methods never see null.
        if (ambient == null) ambient = Ambient.NEUTRAL;
    }

    /** No features, tick 0. */
    public CompanionWorld(OwnerState owner, BlockQuery blocks, List<PointOfInterest> points,
                          Held held, boolean hurt, Ambient ambient) {
        this(owner, blocks, points, held, hurt, ambient, List.of(), 0L);
    }

    /** Neutral ambient, no features, tick 0. */
    public CompanionWorld(OwnerState owner, BlockQuery blocks, List<PointOfInterest> points,
                          Held held, boolean hurt) {
        this(owner, blocks, points, held, hurt, Ambient.NEUTRAL);
    }

    /** A copy carrying the given world features. */
    public CompanionWorld withFeatures(List<WorldFeature> features) {
        return new CompanionWorld(owner, blocks, points, held, hurt, ambient, features, gameTick);
    }

    /** A copy stamped with the given game tick. */
    public CompanionWorld withGameTick(long tick) {
        return new CompanionWorld(owner, blocks, points, held, hurt, ambient, features, tick);
    }

    /**
     * The ambient the mood simulation reads. World {@code WARMTH} features
     * are added as ambient warmth points. Nothing else changes.
     */
    Ambient moodAmbient() {
        boolean any = false;
        // Check for warmth first so the common case returns the stored ambient without building a
        // list.
        for (WorldFeature feature : features) if (feature.kind() == WorldFeature.Kind.WARMTH) { any = true; break; }
        if (!any) return ambient;
        List<Vec> warm = new ArrayList<>(ambient.warmth());
        for (WorldFeature feature : features)
            if (feature.kind() == WorldFeature.Kind.WARMTH) warm.add(feature.pos());
        return ambient.withWarmth(warm);
    }

    public CompanionWorld withPoints(List<PointOfInterest> points) {
        return new CompanionWorld(owner, blocks, points, held, hurt, ambient, features, gameTick);
    }

    /** A copy with a different ambient reading. */
    public CompanionWorld withAmbient(Ambient ambient) {
        return new CompanionWorld(owner, blocks, points, held, hurt, ambient, features, gameTick);
    }

    /** Where a held item should be shown, or null if nothing is held. */
    public Vec heldPoint() {
        if (held == Held.NONE) return null;
        if (held == Held.ROD) {
            // Rod point sits in front of the eye, a little to the right and up.
            Vec look = owner.look();
            Vec right = look.cross(Vec.UP).normalize();
            // Looking straight up or down makes the cross product zero, so take the owner's flat
            // right instead.
            if (right.lengthSqr() < 1e-9) right = owner.flatRight();
            Vec up = right.cross(look);
            return owner.eye().add(look.scale(1.7))
                    .add(right.scale(0.45))
                    .add(up.scale(0.25));
        }
        // Any held item other than the rod is shown at the right-hand slot.
        return PerchBody.slotPoint(owner, PerchBody.Slot.RIGHT_HAND);
    }

    /** A world with no points of interest, nothing held and no hurt. */
    public static CompanionWorld of(OwnerState owner, BlockQuery blocks) {
        return new CompanionWorld(owner, blocks, List.of(), Held.NONE, false, Ambient.NEUTRAL);
    }
}
