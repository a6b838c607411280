package grill24.fishtastic.fishtank;

/** What a fish tank hands its composite model to draw, under {@code FishTankModelData.DATA_PROPERTY}. */
public final class FishTankCompositeModelData {
}
