package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** Stand-in for net.minecraft.world.item.enchantment.ItemEnchantments: enchantment levels of a stack. */
public class ItemEnchantments {
    /** A changeable set of levels; a level of 0 or less removes the enchantment. */
    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.remove(enchantment);
            else levels.put(enchantment, level);
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return levels.getOrDefault(enchantment, 0);
        }
    }
}
