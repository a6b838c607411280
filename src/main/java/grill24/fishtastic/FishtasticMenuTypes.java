package grill24.fishtastic;

import grill24.fishtastic.menu.CompanionMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's menu types. */
public final class FishtasticMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(Registries.MENU, Fishtastic.MOD_ID);

    /** The companion party menu; the client builds its side with no highlighted species. */
    public static final DeferredHolder<MenuType<?>, MenuType<CompanionMenu>> COMPANION = MENU_TYPES.register("companion",
            () -> new MenuType<>(CompanionMenu::new, FeatureFlags.VANILLA_SET));

    private FishtasticMenuTypes() {
    }
}
