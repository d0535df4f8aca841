package net.neoforged.neoforge.event.enchanting;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's GetEnchantmentLevelEvent: the enchantment levels of a stack are read; listeners may change them. */
public class GetEnchantmentLevelEvent extends Event {
    private final Holder<Enchantment> targetEnchant;
    private final ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable();

    /**
     * The stack is ignored and the levels start empty, unlike NeoForge, where they start from the
     * stack's own enchantments.
     */
    public GetEnchantmentLevelEvent(ItemStack stack, Holder<Enchantment> targetEnchant) {
        this.targetEnchant = targetEnchant;
    }

    public ItemEnchantments.Mutable getEnchantments() { return enchantments; }

    public boolean isTargetting(ResourceKey<Enchantment> key) {
        return targetEnchant == null || targetEnchant.is(key);
    }

    public Optional<Holder<Enchantment>> getHolder(ResourceKey<Enchantment> key) {
        return targetEnchant != null && targetEnchant.is(key) ? Optional.of(targetEnchant) : Optional.empty();
    }
}
