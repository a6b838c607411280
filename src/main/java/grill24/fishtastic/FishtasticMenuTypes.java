package grill24.fishtastic;

import grill24.fishtastic.menu.CompanionMenu;
import grill24.fishtastic.menu.FishTankAssemblyMenu;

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

    /** Choosing a fish tank's assembly shape. */
    public static final DeferredHolder<MenuType<?>, MenuType<FishTankAssemblyMenu>> FISH_TANK_ASSEMBLY = MENU_TYPES.register("fish_tank_assembly",
            () -> new MenuType<>(FishTankAssemblyMenu::new, FeatureFlags.VANILLA_SET));

    private FishtasticMenuTypes() {
    }
}
