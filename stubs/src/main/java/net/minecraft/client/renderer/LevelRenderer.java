// Stand-in for Minecraft's LevelRenderer (not served by Maven Central): written from this project's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws the level each frame: the players (through their renderers and render layers), then the
 * stages mods draw in, all relative to the camera. Items end up in the item renderer's record.
 */
public class LevelRenderer {
    private final Minecraft minecraft;
    private ClientLevel level;
    private final Map<PlayerSkin.Model, PlayerRenderer> playerRenderers = new EnumMap<>(PlayerSkin.Model.class);
    private final MultiBufferSource buffers = new MultiBufferSource() {};

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(true));
    }

    /** The player renderer for each skin model. */
    public Map<PlayerSkin.Model, PlayerRenderer> playerRenderers() { return playerRenderers; }

    public void setLevel(ClientLevel level) { this.level = level; }

    /** Packed light at a block: sky light (where the sky is seen) in the high half, block light in the low. */
    public static int getLightColor(Level level, BlockPos pos) {
        int sky = level.canSeeSky(pos) ? 15 : 0;
        int block = level.getBlockState(pos).getLightEmission();
        return sky << 20 | block << 4;
    }

    /**
     * A level event the server sent for a block (1010: a jukebox starts a song, data = the song's id;
     * 1011: it stops). Vanilla plays or stops the song's sound here; the stand-in has no song sounds.
     */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    /** A block changed in the client level (vanilla marks its section for redrawing). */
    public void blockChanged(BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Draws one frame of the level at {@code partialTick} into the item renderer's record. */
    public void renderLevel(float partialTick) {
        if (level == null) return;
        var camera = minecraft.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        minecraft.getItemRenderer().beginFrame(cam);
        minecraft.font.beginFrame();
        Matrix4f view = new Matrix4f().rotation(new Quaternionf(camera.rotation()).conjugate());
        var window = minecraft.getWindow();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(minecraft.options.fov().get()),
                window.getGuiScaledWidth() / (float) window.getGuiScaledHeight(), 0.05F, 256.0F);
        Frustum frustum = new Frustum(view, projection);
        frustum.prepare(cam.x, cam.y, cam.z);
        PoseStack poseStack = new PoseStack();
        for (AbstractClientPlayer player : level.players()) {
            if (player == minecraft.player && minecraft.options.getCameraType().isFirstPerson()) continue;
            if (!frustum.isVisible(player.getBoundingBox())) continue;
            poseStack.pushPose();
            poseStack.translate(player.getX() - cam.x, player.getY() - cam.y, player.getZ() - cam.z);
            playerRenderers.get(player.getSkin().model()).render(player, player.getYRot(), partialTick,
                    poseStack, buffers, getLightColor(level, player.blockPosition()));
            poseStack.popPose();
        }
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, poseStack, buffers, frustum, partialTick));
        }
    }
}
