/*
 * Menu factory stub that drops the feature flags its constructor is given, where the host's
 * MenuType keeps them as its required features.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

/** Stand-in for net.minecraft.world.inventory.MenuType, the host's class of that name: a menu factory. */
public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>((id, inv) -> ChestMenu.threeRows(id, inv, new SimpleContainer(27)), null);
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>(CraftingMenu::new, null);
    public static final MenuType<FurnaceMenu> FURNACE = new MenuType<>((id, inv) -> new FurnaceMenu(id, inv, new SimpleContainer(3)), null);
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet flags) { this.constructor = constructor; }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
