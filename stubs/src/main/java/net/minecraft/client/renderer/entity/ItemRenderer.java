// Stand-in for Minecraft's ItemRenderer (not served by Maven Central): written from this project's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws item models. The stand-in has no pixels: it records each item drawn, with the pose it was
 * drawn at, and (for the world pass) where in the world that pose puts the item's centre.
 */
public class ItemRenderer {
    /** One drawn item: the stack, how and where. {@code at} is the pose's origin in world coordinates. */
    public record Drawn(ItemStack stack, ItemDisplayContext context, int light, int overlay, Matrix4f pose, Vec3 at) {
        /** The item's size along its own axes (the length of each scaled basis vector). */
        public float scale() {
            return pose.getScale(new Vector3f()).x;
        }
    }

    private final List<Drawn> drawn = new ArrayList<>();
    /** The camera position the world pass draws relative to. */
    private Vec3 origin = Vec3.ZERO;

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay,
                             PoseStack poseStack, MultiBufferSource buffers, Level level, int seed) {
        if (stack.isEmpty()) return;
        // Draws nothing, unlike Minecraft, which writes the model into the buffers; buffers, level
        // and seed are ignored here.
        Matrix4f pose = new Matrix4f(poseStack.last().pose());
        Vector3f t = pose.transformPosition(new Vector3f());
        drawn.add(new Drawn(stack.copy(), context, light, overlay, pose,
                new Vec3(origin.x + t.x, origin.y + t.y, origin.z + t.z)));
    }

    /** A new frame begins: the record is cleared and poses are read relative to {@code cameraOrigin}. */
    public void beginFrame(Vec3 cameraOrigin) {
        drawn.clear();
        origin = cameraOrigin;
    }

    /** What was drawn since the frame began. */
    public List<Drawn> drawn() { return List.copyOf(drawn); }
}
