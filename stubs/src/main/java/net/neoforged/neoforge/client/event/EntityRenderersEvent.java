// Stand-in for NeoForge's EntityRenderersEvent (not served by Maven Central): written from this project's callers.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.bus.api.Event;

import java.util.Map;
import java.util.Set;

/** Mod bus, client: entity renderer setup. */
public abstract class EntityRenderersEvent extends Event {
    /** The renderers exist: layers may be added to them. */
    public static class AddLayers extends EntityRenderersEvent {
        /**
         * Player renderers only; NeoForge's event also gives renderers by entity type.
         */
        private final Map<PlayerSkin.Model, PlayerRenderer> skins;

        public AddLayers(Map<PlayerSkin.Model, PlayerRenderer> skins) {
            this.skins = skins;
        }

        /** The player skin models that have a renderer. */
        public Set<PlayerSkin.Model> getSkins() { return skins.keySet(); }

        /** The player renderer for one skin model, or null. */
        @SuppressWarnings("unchecked")
        public <R extends LivingEntityRenderer<?, ?>> R getSkin(PlayerSkin.Model model) {
            return (R) skins.get(model);
        }
    }
}
