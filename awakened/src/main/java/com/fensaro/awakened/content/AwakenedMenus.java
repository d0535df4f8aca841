/*
 * Registers the relic belt's menu type in a deferred register under the awakened namespace. The
 * type only comes into being once register has handed that register to the mod event bus.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.content.relic.RelicBeltMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's container menus. */
public final class AwakenedMenus {

    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "awakened");

    /** The client side builds its copy through the (id, inventory) constructor. */
    public static final DeferredHolder<MenuType<?>, MenuType<RelicBeltMenu>> RELIC_BELT =
            MENUS.register("relic_belt", () -> new MenuType<>(RelicBeltMenu::new, FeatureFlags.VANILLA_SET));

    private AwakenedMenus() {
    }

    /**
     * Attaching the register to the mod bus is what fills RELIC_BELT. Until then the holder has no
     * value to return.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
