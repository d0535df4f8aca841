/*
 * Item stub whose hooks below give simpler fixed answers than the host's Item.
 */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** Stand-in for net.minecraft.world.item.Item, the host's class of that name: the settings it was built with and overridable hooks. */
public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");
    final Properties properties;
    final Identifier id;

    public Item(Properties properties) {
        this.properties = properties;
        this.id = properties.id == null ? null : properties.id.identifier();
    }

    @Override public Item asItem() { return this; }
    public String getDescriptionId() { return properties.descriptionId(); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    /** An item with the consumable component starts being eaten (no hunger: at any time); one with the equippable component is worn by use (swapped with what its slot holds); others do nothing. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The consumable is read from the item's properties here, while the host reads it from the
        // stack's components.
        if (properties.consumable != null) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable == null ? InteractionResult.PASS : equippable.swapWithEquipmentSlot(stack, player);
    }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {}
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {}
    /**
     * Fixed answers: no durability bar, a full-width bar and white, where the host works out all
     * three from the stack's damage.
     */
    public boolean isBarVisible(ItemStack stack) { return false; }
    public int getBarWidth(ItemStack stack) { return 13; }
    public int getBarColor(ItemStack stack) { return 0xFFFFFF; }
    /**
     * Only food gives the eating animation here; the host takes the animation from the stack's
     * consumable component.
     */
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return properties.food != null ? ItemUseAnimation.EAT : ItemUseAnimation.NONE; }
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return properties.consumable == null ? 0 : properties.consumable.consumeTicks(); }
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {}
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) { return false; }
    public void onStopUsing(ItemStack stack, LivingEntity entity, int count) {}
    /**
     * Every enchantment is accepted here; the host asks the enchantment whether it supports the
     * item.
     */
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) { return true; }
    public boolean onEntitySwing(ItemStack stack, LivingEntity entity, InteractionHand hand) { return false; }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only one is used up; unlike the host, no nutrition or effects are given.
        if (properties.food != null) stack.consume(1, entity);
        return stack;
    }

    @Override public String toString() { return id == null ? super.toString() : id.toString(); }

    /** Context handed to tooltip hooks. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        /**
         * Always the empty context here, where the host's context holds the level's registries.
         */
        static TooltipContext of(Level level) { return EMPTY; }
    }

    /** The settings an item is built from; every setter mutates and returns this. */
    public static class Properties {
        int maxStackSize = 64, enchantable;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        ResourceKey<Item> id;
        String descriptionPrefix = "item.";
        FoodProperties food;
        Consumable consumable;
        EquipmentSlot equipSlot;
        ItemAttributeModifiers attributes = ItemAttributeModifiers.EMPTY;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties stacksTo(int max) { maxStackSize = max; return this; }
        /**
         * The maximum is ignored and only the stack size becomes 1, while the host also gives the
         * item that maximum damage.
         */
        public Properties durability(int max) { maxStackSize = 1; return this; }
        public Properties rarity(Rarity r) { rarity = r; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
        public Properties enchantable(int value) { enchantable = value; return this; }
        public Properties setId(ResourceKey<Item> key) { id = key; return this; }
        public Properties useBlockDescriptionPrefix() { descriptionPrefix = "block."; return this; }
        public Properties food(FoodProperties f, Consumable c) { food = f; consumable = c; return this; }
        public Properties equippable(EquipmentSlot slot) { equipSlot = slot; return component(DataComponents.EQUIPPABLE, new Equippable(slot)); }
        public Properties attributes(ItemAttributeModifiers a) { attributes = a; return this; }
        public Properties sword(ToolMaterial m, float damage, float speed) { return weapon(m, damage, speed); }
        public Properties axe(ToolMaterial m, float damage, float speed) { return weapon(m, damage, speed); }
        /** A weapon's main-hand attack damage (its own plus the material's bonus) and attack speed. */
        private Properties weapon(ToolMaterial m, float damage, float speed) {
            return durability(m.durability()).attributes(ItemAttributeModifiers.builder()
                    .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, damage + m.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND).build());
        }

        public Properties spear(ToolMaterial m, float swingSeconds, float damageMultiplier, float delay, float dismountTime,
                                float dismountSpeed, float knockbackTime, float knockbackSpeed, float damageTime, float damageSpeed) {
            return durability(m.durability());
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        String descriptionId() {
            return id == null ? "item.unregistered" : descriptionPrefix + id.identifier().getNamespace() + "." + id.identifier().getPath();
        }
    }
}
