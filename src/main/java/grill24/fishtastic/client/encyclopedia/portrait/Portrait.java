package grill24.fishtastic.client.encyclopedia.portrait;

import grill24.fishtastic.client.FishtasticClientConfig;
import grill24.fishtastic.data.FishProfile;

import io.github.currenj.gelatinui.gui.UIScreen;

import org.joml.Vector2f;

/**
 * An assembled fish portrait: three sibling UIElements (back layer, front layer and info toggle) sharing
 * ONE {@link PortraitBubbles} model. The fish sprite itself is added by the page between the back and
 * front layers.
 */
public final class Portrait {
    /** Portrait plate size. */
    public static final int W = 156;
    /**
     * Matches the 156x66 plate texture drawn by the back layer.
     */
    public static final int H = 66;

    /** Where the fish sprite sits on the plate. */
    public static final int FISH_SLOT_X = 46;
    public static final int FISH_SLOT_Y = 1;
    public static final int FISH_SLOT_SIZE = 64;

    // All three layers share ONE PortraitBubbles.
    private final PortraitBubbles model;
    private final PortraitBackLayer back;
    private final PortraitFrontLayer front;
    private final PortraitToggle toggle;

    /** @param uncaught mutes the model for fish that have not been caught yet. */
    public Portrait(UIScreen ui, FishProfile.Zone themeZone, long seed, boolean uncaught, int canvasScaleK) {
        this(ui, PortraitTheme.forZone(themeZone), seed, uncaught, canvasScaleK);
    }

    public Portrait(UIScreen ui, PortraitTheme theme, long seed, boolean uncaught, int canvasScaleK) {
        model = new PortraitBubbles(theme, seed);
        // Muted and paused are set before warmStart and onOpen run.
        model.setMuted(uncaught);
        // Turning portrait animations off in the settings freezes the model.
        model.setPaused(!FishtasticClientConfig.isEncyclopediaPortraitAnimations());
        model.warmStart(PortraitBubbles.WARMUP);            // start mid-drift rather than from rest
        model.onOpen();
        back = new PortraitBackLayer(model);
        front = new PortraitFrontLayer(model);
        // The toggle's offset of W - 11, 2 is repeated in placeAt; change both together.
        toggle = new PortraitToggle(ui, model, canvasScaleK);
        // The toggle sits in the plate's top-right corner.
        toggle.setPosition(new Vector2f(Portrait.W - 11, 2));
    }

    /** Layer drawn under the fish's sprite: plate + behind-bubbles. */
    public PortraitBackLayer backLayer() { return back; }

    /** The info toggle. */
    public PortraitToggle toggle() { return toggle; }

    /** Layer drawn over the fish's sprite: front bubbles. */
    public PortraitFrontLayer frontLayer() { return front; }

    public PortraitBubbles model() { return model; }

    /** Plays the claim celebration, picking up the current effect settings first. */
    public void claimBurst() {
        // The settings are re-read here because they may have changed since construction.
        model.setReducedEffects(FishtasticClientConfig.isReducedCelebrationEffects());
        model.setPaused(!FishtasticClientConfig.isEncyclopediaPortraitAnimations());
        model.claimBurst();
    }

    /** Moves all layers together; the toggle stays in the plate's top-right corner. */
    public void placeAt(float x, float y) {
        // Back and front share one origin so their bubbles line up. The page places the fish
        // sprite using the FISH_SLOT values.
        back.setPosition(new Vector2f(x, y));
        front.setPosition(new Vector2f(x, y));
        toggle.setPosition(new Vector2f(x + Portrait.W - 11, y + 2));
    }
}
