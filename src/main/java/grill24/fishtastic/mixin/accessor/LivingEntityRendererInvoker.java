package grill24.fishtastic.mixin.accessor;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link LivingEntityRenderer#addLayer(RenderLayer)} so render layers can be attached from outside.
 */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererInvoker {
    /**
     * Binds to the renderer's addLayer; the prefixed name keeps it from clashing with the real
     * method on the mixed-in class.
     */
    @Invoker("addLayer")
    boolean fishtastic$addLayer(RenderLayer<?, ?> layer);
}
