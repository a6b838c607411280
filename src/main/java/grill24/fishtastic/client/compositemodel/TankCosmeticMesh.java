package grill24.fishtastic.client.compositemodel;

/** The meshes of tank cosmetics. */
public final class TankCosmeticMesh {
    private TankCosmeticMesh() {
    }

    /** One tinted quad of a cosmetic mesh. */
    public record Quad() {
    }
}
