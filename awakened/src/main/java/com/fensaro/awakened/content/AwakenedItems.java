/*
 * Registers every item of the "awakened" namespace, and one creative tab, through two NeoForge
 * deferred registers that the static fields fill as the class loads. Each public field holds a
 * DeferredItem handle whose get() only has a value once the item registry event has run; the
 * factories inside the lambdas run then, not at class load. Shared property sets come from the
 * helpers focusedCatalyst, blockItem, exosavantPiece and exosavantArmor, and the Exosavant armor
 * stats come from exoArmorAttributes. register must be called with the mod event bus before
 * registration starts: it queues the relic items into the same register, attaches both registers
 * and hooks addToCreativeTabs, which copies subsets of the items into vanilla creative tabs next
 * to the mod's own TAB.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.content.exosavant.ExoArmorPieceItem;
import com.fensaro.awakened.content.exosavant.ExoCurioItem;
import com.fensaro.awakened.content.hydro.VesselItem;
import com.fensaro.awakened.content.item.ArbiterSummonsItem;
import com.fensaro.awakened.content.item.ArchEvokerStaffItem;
import com.fensaro.awakened.content.item.ExosavantWarhammerItem;
import com.fensaro.awakened.content.item.IaiBladeItem;
import com.fensaro.awakened.content.item.PrismItem;
import com.fensaro.awakened.content.item.ReaperScytheItem;
import com.fensaro.awakened.content.item.VerdictChainItem;
import com.fensaro.awakened.content.reaper.SoulVesselItem;
import com.fensaro.awakened.content.relic.RelicBeltItem;
import com.fensaro.awakened.content.relic.RelicItem;
import com.fensaro.awakened.content.scaler.ContainmentJarItem;
import com.fensaro.awakened.content.shadow.ShadowBladeItem;
import com.fensaro.awakened.content.spider.WebGauntletsItem;
import com.fensaro.awakened.content.sun.BlankSunAxeItem;
import com.fensaro.awakened.content.velocity.EnergyBarItem;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.CatalystConfig;
import com.fensaro.awakened.core.relic.Relic;
import com.fensaro.awakened.core.relic.RelicRegistry;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's items and its creative tab.
 */
public final class AwakenedItems {
    /**
     * Declared first because the field initialisers below call ITEMS.registerItem while the class
     * is being initialised; Java runs static initialisers in textual order, so a field placed
     * above this line would see null here. Each registerItem call only queues a name and a
     * factory; NeoForge runs the factory, handing it fresh Item.Properties, when the item registry
     * fires.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("awakened");
    /**
     * Holds only the mod's creative tab; it shares the "awakened" namespace, so the tab registered
     * below is awakened:main.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "awakened");

    /**
     * The base catalyst: one per stack, epic rarity, and a glint forced through the glint-override
     * component rather than through real enchantments. It also supplies the icon of TAB, so TAB's
     * icon supplier depends on this entry being registered.
     */
    public static final DeferredItem<CatalystItem> CATALYST = ITEMS.registerItem("catalyst",
            props -> new CatalystItem(props
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

    /** A catalyst whose picks and XP cost come from the given tier. */
    private static DeferredItem<FocusedCatalystItem> focusedCatalyst(String name, CatalystConfig.Tier tier) {
        // All five focused catalysts share the base catalyst's stack size, rarity and forced
        // glint; only the tier differs. Picks and XP cost are handed over as method references
        // bound to the tier object, so FocusedCatalystItem reads them from the tier whenever it
        // calls them instead of receiving numbers fixed here.
        return ITEMS.registerItem(name, props -> new FocusedCatalystItem(props
                .stacksTo(1)
                .rarity(Rarity.EPIC)
                .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true), tier::picks, tier::xpCost));
    }

    /** A block item whose properties are first adjusted by {@code extras}. */
    private static DeferredItem<BlockItem> blockItem(String name, java.util.function.Supplier<? extends net.minecraft.world.level.block.Block> block,
            java.util.function.UnaryOperator<Item.Properties> extras) {
        // The block supplier is only resolved inside the factory, that is when the item registry
        // fires; vanilla registers blocks before items, so block.get() has a value by then, while
        // at class load it would not.
        return ITEMS.registerItem(name, props -> {
            // extras receives the fresh properties and may chain any setters on them; whatever it
            // returns is the object the block item is built from.
            Item.Properties named = extras.apply(props);
            // Applied after extras, so no extras function can leave it out; Item.Properties
            // setters change the object and return it, so ignoring the return value still sets the
            // flag. The prefix makes the item take its display name from the block's translation
            // key instead of an item key.
            named.useBlockDescriptionPrefix();
            return new BlockItem(block.get(), named);
        });
    }

    /**
     * Same as the three-argument form with no extra properties: the item keeps the default stack
     * size and rarity and only gains the block-name prefix.
     */
    private static DeferredItem<BlockItem> blockItem(String name, java.util.function.Supplier<? extends net.minecraft.world.level.block.Block> block) {
        return ITEMS.registerItem(name, props -> new BlockItem(block.get(), props.useBlockDescriptionPrefix()));
    }

    /**
     * The five catalyst tiers differ only by the CatalystConfig tier passed in; both tab listings
     * order them from base to perfect.
     */
    public static final DeferredItem<FocusedCatalystItem> FOCUSED_CATALYST = focusedCatalyst("focused_catalyst", CatalystConfig.FOCUSED);

    public static final DeferredItem<FocusedCatalystItem> HONED_CATALYST = focusedCatalyst("honed_catalyst", CatalystConfig.HONED);

    public static final DeferredItem<FocusedCatalystItem> REFINED_CATALYST = focusedCatalyst("refined_catalyst", CatalystConfig.REFINED);

    public static final DeferredItem<FocusedCatalystItem> PRECISE_CATALYST = focusedCatalyst("precise_catalyst", CatalystConfig.PRECISE);

    public static final DeferredItem<FocusedCatalystItem> PERFECT_CATALYST = focusedCatalyst("perfect_catalyst", CatalystConfig.PERFECT);

    /**
     * Uses the same numbers as vanilla's netherite sword: sword() adds netherite's 4.0 damage
     * bonus to the 3.0 here, so with the player's base of 1 a hit does 8, and the -2.4 speed
     * modifier leaves 4.0 - 2.4 = 1.6 attack speed. The unit value in the unbreakable component
     * stops the stack from losing durability, and the lore line is a translation key resolved on
     * the client.
     */
    public static final DeferredItem<ShadowBladeItem> SHADOW_BLADE = ITEMS.registerItem("shadow_blade",
            props -> new ShadowBladeItem(props
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .sword(ToolMaterial.NETHERITE, 3.0F, -2.4F)
                    .enchantable(15)
                    .component(DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.shadow_blade.tooltip"))))));

    /**
     * No tool properties are set, so the staff adds no attack modifiers of its own; it is
     * unbreakable, single-stack, epic and always glinting, with one translated lore line.
     */
    public static final DeferredItem<ArchEvokerStaffItem> ARCHEVOKER_STAFF = ITEMS.registerItem("archevoker_staff",
            props -> new ArchEvokerStaffItem(props
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .component(DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.archevoker_staff.tooltip"))))));

    /**
     * A plain Item whose axe behaviour comes entirely from axe(): 6.0 plus netherite's 4.0 bonus
     * gives 10, so 11 damage with the player's base 1, and 4.0 - 2.8 = 1.2 attack speed. Unlike
     * the staff it sets no glint override, so it only glints when it carries enchantments.
     */
    public static final DeferredItem<Item> SUN_AXE = ITEMS.registerItem("sun_axe",
            props -> new Item(props
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .enchantable(15)
                    .axe(ToolMaterial.NETHERITE, 6.0F, -2.8F)
                    .component(DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.sun_axe.tooltip"))))));

    /**
     * Capped at 16 per stack, epic, with a forced glint and one lore line; the INGREDIENTS branch
     * lists it with the other cores and parts.
     */
    public static final DeferredItem<Item> DORMANT_CORE = ITEMS.registerItem("dormant_core",
            props -> new Item(props
                    .stacksTo(16)
                    .rarity(Rarity.EPIC)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.dormant_core.tooltip"))))));

    /**
     * No stacksTo call, so it keeps the default stack size; only rarity and lore are set.
     */
    public static final DeferredItem<Item> SUN_AXE_HEAD = ITEMS.registerItem("sun_axe_head",
            props -> new Item(props
                    .rarity(Rarity.RARE)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.sun_axe_head.tooltip"))))));

    /**
     * Same property set as the axe head: default stack size, rare, one lore line.
     */
    public static final DeferredItem<Item> SUN_AXE_HANDLE = ITEMS.registerItem("sun_axe_handle",
            props -> new Item(props
                    .rarity(Rarity.RARE)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.sun_axe_handle.tooltip"))))));

    /** A plain, wooden-tier axe. */
    public static final DeferredItem<BlankSunAxeItem> BLANK_SUN_AXE = ITEMS.registerItem("blank_sun_axe",
            props -> new BlankSunAxeItem(props
                    .stacksTo(1)
                    .rarity(Rarity.UNCOMMON)
                    .axe(ToolMaterial.WOOD, 6.0F, -3.2F)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.blank_sun_axe.tooltip"))))));

    /**
     * Same settings as the dormant core: 16 per stack, epic, forced glint and lore.
     */
    public static final DeferredItem<Item> CORDON_CORE = ITEMS.registerItem("cordon_core",
            props -> new Item(props
                    .stacksTo(16)
                    .rarity(Rarity.EPIC)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.cordon_core.tooltip"))))));

    /** Netherite's durability, speed and enchantability with a slightly higher attack bonus. */
    private static final ToolMaterial CORDON_SPEAR_MATERIAL = new ToolMaterial(
            net.minecraft.tags.BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            2031, 9.0F, 4.5F, 15,
            net.minecraft.tags.ItemTags.NETHERITE_TOOL_MATERIALS);

    /**
     * Built on the custom material above, whose 4.5 attack bonus is half a point over netherite's
     * 4.0 while durability 2031, mining speed 9 and enchantability 15 match netherite, and whose
     * repair items come from the netherite tool-material tag. fireResistant keeps a dropped spear
     * from burning up in fire or lava.
     */
    public static final DeferredItem<Item> CORDON_SPEAR = ITEMS.registerItem("cordon_spear",
            props -> new Item(props
                    .spear(CORDON_SPEAR_MATERIAL, 1.1F, 1.35F, 0.4F, 2.5F, 7.0F, 5.5F, 5.1F, 8.75F, 4.6F)
                    .enchantable(15)
                    .fireResistant()
                    .rarity(Rarity.RARE)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.cordon_spear.tooltip"))))));

    /**
     * Built with Item::new, so it takes default properties with no rarity, lore or stack limit set
     * here, and neither TAB nor addToCreativeTabs lists it.
     */
    public static final DeferredItem<Item> NUKE_CHARGE = ITEMS.registerItem("nuke_charge", Item::new);

    /**
     * Only rarity is set; it stacks to the default size.
     */
    public static final DeferredItem<Item> RAW_ADAMANTIUM = ITEMS.registerItem("raw_adamantium",
            props -> new Item(props.rarity(Rarity.RARE)));

    /**
     * Rare with a forced glint and lore, where the raw form has neither.
     */
    public static final DeferredItem<Item> ADAMANTIUM_INGOT = ITEMS.registerItem("adamantium_ingot",
            props -> new Item(props
                    .rarity(Rarity.RARE)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.adamantium_ingot.tooltip"))))));

    /**
     * Written out by hand rather than through blockItem, but the result matches the two-argument
     * helper: the ore block is looked up only when the factory runs, and the display name comes
     * from the block.
     */
    public static final DeferredItem<BlockItem> ADAMANTIUM_ORE = ITEMS.registerItem("adamantium_ore",
            props -> new BlockItem(AwakenedBlocks.ADAMANTIUM_ORE.get(), props.useBlockDescriptionPrefix()));

    /**
     * Stacks to 16 with a forced glint. Neither tab adds a bare stack of this item; both add one
     * stack per registered relic built by RelicItem.of.
     */
    public static final DeferredItem<RelicItem> RELIC = ITEMS.registerItem("relic",
            props -> new RelicItem(props
                    .stacksTo(16)
                    .rarity(Rarity.EPIC)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));

    /**
     * Single-stack and uncommon with lore; besides TAB it is listed under TOOLS_AND_UTILITIES.
     */
    public static final DeferredItem<TrackerItem> TRACKER = ITEMS.registerItem("tracker",
            props -> new TrackerItem(props
                    .stacksTo(1)
                    .rarity(Rarity.UNCOMMON)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.tracker.tooltip"))))));

    /**
     * Stacks to 16 rather than 1, epic, with lore and no glint override.
     */
    public static final DeferredItem<ArbiterSummonsItem> ARBITER_SUMMONS = ITEMS.registerItem("arbiter_summons",
            props -> new ArbiterSummonsItem(props
                    .stacksTo(16)
                    .rarity(Rarity.EPIC)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.arbiter_summons.tooltip"))))));

    /**
     * Single-stack and uncommon with lore; it goes to the tools tab, not the combat tab, despite
     * being worn on the hands in name.
     */
    public static final DeferredItem<WebGauntletsItem> WEB_GAUNTLETS = ITEMS.registerItem("web_gauntlets",
            props -> new WebGauntletsItem(props
                    .stacksTo(1)
                    .rarity(Rarity.UNCOMMON)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.web_gauntlets.tooltip"))))));

    /**
     * Single-stack, rare, with one lore line.
     */
    public static final DeferredItem<RelicBeltItem> RELIC_BELT = ITEMS.registerItem("relic_belt",
            props -> new RelicBeltItem(props
                    .stacksTo(1)
                    .rarity(Rarity.RARE)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.relic_belt.tooltip"))))));

    /**
     * Single-stack and uncommon with lore; listed with the other utility items.
     */
    public static final DeferredItem<ContainmentJarItem> CONTAINMENT_JAR = ITEMS.registerItem("containment_jar",
            props -> new ContainmentJarItem(props
                    .stacksTo(1)
                    .rarity(Rarity.UNCOMMON)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.containment_jar.tooltip"))))));

    /**
     * This handle is not read in this file: both tabs build prism stacks through PrismItem.of, one
     * per DyeColor, instead of from a bare stack of it. Prisms stack to 16.
     */
    @SuppressWarnings("unused")
    public static final DeferredItem<PrismItem> PRISM = ITEMS.registerItem("prism",
            props -> new PrismItem(props.stacksTo(16).rarity(Rarity.UNCOMMON)));

    /**
     * EnergyBarItem.food prepares the edible properties, the lore component is chained onto
     * whatever it returns, and that result is what the item is built from.
     */
    public static final DeferredItem<EnergyBarItem> ENERGY_BAR = ITEMS.registerItem("energy_bar",
            props -> new EnergyBarItem(EnergyBarItem.food(props)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.energy_bar.tooltip"))))));

    /**
     * Goes through the extras form of blockItem, so the rarity and lore set here are applied
     * before the block-name prefix.
     */
    public static final DeferredItem<BlockItem> INFUSION_TANK = blockItem("infusion_tank", AwakenedBlocks.INFUSION_TANK,
            props -> props
                    .rarity(Rarity.RARE)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.infusion_tank.tooltip")))));

    /**
     * sword() gives 2.5 + 4.0 = 6.5 bonus damage, so 7.5 per hit with the player's base 1, and 4.0
     * - 2.2 = 1.8 attack speed. The use-effects component differs from the verdict chain's only in
     * its last value, 0.6 here against 0.7 there.
     */
    public static final DeferredItem<IaiBladeItem> IAI_BLADE = ITEMS.registerItem("iai_blade",
            props -> new IaiBladeItem(props
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .sword(ToolMaterial.NETHERITE, 2.5F, -2.2F)
                    .enchantable(15)
                    .component(DataComponents.USE_EFFECTS, new net.minecraft.world.item.component.UseEffects(false, false, 0.6F))));

    /**
     * attributes() must stay after sword(): both write the attribute-modifier component and the
     * later call wins, so moving it up would let sword()'s own modifiers replace the reach bonus.
     * The 5.5 damage in verdictChainAttributes equals sword()'s 1.5 plus netherite's 4.0.
     */
    public static final DeferredItem<VerdictChainItem> VERDICT_CHAIN = ITEMS.registerItem("verdict_chain",
            props -> new VerdictChainItem(props
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .sword(ToolMaterial.NETHERITE, 1.5F, -2.6F)
                    // Replaces the sword's modifiers: same damage and speed, plus one block of reach.
                    .attributes(verdictChainAttributes())
                    .enchantable(15)
                    .component(DataComponents.USE_EFFECTS, new net.minecraft.world.item.component.UseEffects(false, false, 0.7F))));

    /**
     * Builds the full modifier set for the verdict chain, all flat additions and all in the main
     * hand only. Reusing vanilla's base attack damage and speed ids makes the tooltip show them
     * the way vanilla weapons show theirs: 5.5 plus the player's 1 reads as 6.5 damage, and -2.6
     * from 4.0 reads as 1.6 speed. The reach modifier uses its own id, raising the default 3.0
     * entity interaction range to 4.0 while held.
     */
    private static net.minecraft.world.item.component.ItemAttributeModifiers verdictChainAttributes() {
        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation add =
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE;
        net.minecraft.world.entity.EquipmentSlotGroup mainhand =
                net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND;
        return net.minecraft.world.item.component.ItemAttributeModifiers.builder()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE,
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                net.minecraft.world.item.Item.BASE_ATTACK_DAMAGE_ID, 5.5, add), mainhand)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED,
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                net.minecraft.world.item.Item.BASE_ATTACK_SPEED_ID, -2.6, add), mainhand)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ENTITY_INTERACTION_RANGE,
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                AwId.of("verdict_chain_reach"), 1.0, add), mainhand)
                .build();
    }

    /**
     * 4.0 + 4.0 = 8 bonus damage, 9 per hit with the player's base 1, and 4.0 - 2.8 = 1.2 attack
     * speed; no unbreakable component is set, so it wears down with netherite durability.
     */
    public static final DeferredItem<ReaperScytheItem> REAPER_SCYTHE = ITEMS.registerItem("reaper_scythe",
            props -> new ReaperScytheItem(props
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .sword(ToolMaterial.NETHERITE, 4.0F, -2.8F)
                    .enchantable(15)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.reaper_scythe.tooltip"))))));

    /**
     * Rare part with lore and the default stack size; listed under INGREDIENTS.
     */
    public static final DeferredItem<Item> SCYTHE_EDGE = ITEMS.registerItem("scythe_edge",
            props -> new Item(props
                    .rarity(Rarity.RARE)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.scythe_edge.tooltip"))))));

    /**
     * The heaviest and slowest of the sword() items here: 5.0 + 4.0 = 9 bonus, 10 per hit with the
     * player's base, and 4.0 - 3.4 = 0.6 attack speed; it is also unbreakable.
     */
    public static final DeferredItem<ExosavantWarhammerItem> EXOSAVANT_WARHAMMER = ITEMS.registerItem("exosavant_warhammer",
            props -> new ExosavantWarhammerItem(props
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .sword(ToolMaterial.NETHERITE, 5.0F, -3.4F)
                    .enchantable(15)
                    .component(DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.exosavant_warhammer.tooltip"))))));

    /**
     * The gauntlets go through exosavantPiece, so they become an ExoCurioItem with no armor
     * modifiers, while the four pieces below go through exosavantArmor.
     */
    public static final DeferredItem<Item> EXOSAVANT_GAUNTLETS = exosavantPiece("exosavant_gauntlets", Rarity.UNCOMMON, false);

    /**
     * Each armor piece passes its equipment slot, which picks both its attribute values and the
     * slot given to ExoArmorPieceItem; the boots are the only uncommon one of the four.
     */
    public static final DeferredItem<Item> EXOSAVANT_BOOTS = exosavantArmor("exosavant_boots", Rarity.UNCOMMON, EquipmentSlot.FEET);

    public static final DeferredItem<Item> EXOSAVANT_CHESTPLATE = exosavantArmor("exosavant_chestplate", Rarity.RARE, EquipmentSlot.CHEST);

    public static final DeferredItem<Item> EXOSAVANT_LEGGINGS = exosavantArmor("exosavant_leggings", Rarity.RARE, EquipmentSlot.LEGS);

    public static final DeferredItem<Item> EXOSAVANT_HELMET = exosavantArmor("exosavant_helmet", Rarity.RARE, EquipmentSlot.HEAD);

    /** An exosuit curio piece; the glint override is only set when {@code glint} is true. */
    private static DeferredItem<Item> exosavantPiece(String id, Rarity rarity, boolean glint) {
        // The chained props calls drop their result, but each setter changes props itself, so the
        // object handed to ExoCurioItem carries all of them. The lore key is built from id, so
        // each piece needs an item.awakened.<id>.tooltip entry in the language files or the raw
        // key is shown.
        return ITEMS.registerItem(id, props -> {
            props.stacksTo(1)
                    .rarity(rarity)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable("item.awakened." + id + ".tooltip"))));
            // Of the two pieces built here, only the chip passes true; the gauntlets get no forced
            // glint.
            if (glint) {
                props.component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            }
            return new ExoCurioItem(props);
        });
    }

    /**
     * The slot is used twice: exoArmorAttributes turns it into the modifiers, and
     * ExoArmorPieceItem receives it as well. The modifier set is built once, when the factory runs
     * at registration.
     */
    private static DeferredItem<Item> exosavantArmor(String id, Rarity rarity, EquipmentSlot slot) {
        return ITEMS.registerItem(id, props -> new ExoArmorPieceItem(props
                .stacksTo(1)
                .rarity(rarity)
                .attributes(exoArmorAttributes(slot))
                .enchantable(15)
                .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                        java.util.List.of(net.minecraft.network.chat.Component.translatable("item.awakened." + id + ".tooltip")))), slot));
    }

    /**
     * Per-slot armor, toughness and knockback resistance; the four armor pieces together give
     * 20 armor, 12 toughness and 0.4 knockback resistance.
     */
    private static net.minecraft.world.item.component.ItemAttributeModifiers exoArmorAttributes(EquipmentSlot slot) {
        // The switch sets three values together for one slot: armor points, the slot group the
        // modifiers apply in, and a suffix for the modifier id. Example: CHEST gives 8 armor, 3
        // toughness and 0.1 knockback resistance under an id built from exo_armor_chest, active
        // only while the piece is worn on the chest.
        int points;
        net.minecraft.world.entity.EquipmentSlotGroup group;
        String part;
        switch (slot) {
            case HEAD -> { points = 3; group = net.minecraft.world.entity.EquipmentSlotGroup.HEAD; part = "head"; }
            case CHEST -> { points = 8; group = net.minecraft.world.entity.EquipmentSlotGroup.CHEST; part = "chest"; }
            case LEGS -> { points = 6; group = net.minecraft.world.entity.EquipmentSlotGroup.LEGS; part = "legs"; }
            case FEET -> { points = 3; group = net.minecraft.world.entity.EquipmentSlotGroup.FEET; part = "feet"; }
            // Not reached by the armor pieces registered here.
            default -> { points = 0; group = net.minecraft.world.entity.EquipmentSlotGroup.ARMOR; part = "other"; }
        }
        // The per-slot suffix keeps the ids apart: an attribute holds one modifier per id, so if
        // the four pieces shared an id they would collide on each attribute instead of adding up
        // to the totals above. Within one slot the same id on three different attributes is fine,
        // since each attribute keeps its own modifiers.
        net.minecraft.resources.Identifier id = AwId.of("exo_armor_" + part);
        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation add =
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE;
        // ADD_VALUE adds each number straight to the wearer's attribute; at 0.1 knockback
        // resistance per piece, a full set resists 40 percent of knockback.
        return net.minecraft.world.item.component.ItemAttributeModifiers.builder()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR,
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, points, add), group)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS,
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, 3.0, add), group)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE,
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, 0.1, add), group)
                .build();
    }

    /**
     * The only exosavantPiece call with glint set to true; epic where the gauntlets are uncommon.
     */
    public static final DeferredItem<Item> EXOSAVANT_CHIP = exosavantPiece("exosavant_chip", Rarity.EPIC, true);

    /**
     * Same class as SOUL_CORE below; the two differ in rarity, the core's forced glint and the
     * last constructor argument, false here and true there.
     */
    public static final DeferredItem<SoulVesselItem> SOUL_VESSEL = ITEMS.registerItem("soul_vessel",
            props -> new SoulVesselItem(props
                    .stacksTo(16)
                    .rarity(Rarity.UNCOMMON)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.soul_vessel.tooltip")))),
                    false));

    /**
     * Shares the vessel's stack size of 16; the final argument is true.
     */
    public static final DeferredItem<SoulVesselItem> SOUL_CORE = ITEMS.registerItem("soul_core",
            props -> new SoulVesselItem(props
                    .stacksTo(16)
                    .rarity(Rarity.EPIC)
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.soul_core.tooltip")))),
                    true));

    /**
     * Altar and post both use the extras form of blockItem with uncommon rarity and lore, so their
     * names still come from their blocks.
     */
    public static final DeferredItem<BlockItem> SIEGE_ALTAR = blockItem("siege_altar", AwakenedBlocks.SIEGE_ALTAR,
            props -> props
                    .rarity(Rarity.UNCOMMON)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.siege_altar.tooltip")))));

    public static final DeferredItem<BlockItem> CHALLENGE_POST = blockItem("challenge_post", AwakenedBlocks.CHALLENGE_POST,
            props -> props
                    .rarity(Rarity.UNCOMMON)
                    .component(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(
                            java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                    "item.awakened.challenge_post.tooltip")))));

    // ── Water vessels ──

    public static final DeferredItem<VesselItem> WATER_FLASK = ITEMS.registerItem("water_flask",
            props -> new VesselItem(props.stacksTo(1).rarity(net.minecraft.world.item.Rarity.COMMON),
                    4, 1));

    /**
     * Every water container is a single-stack VesselItem; both integer arguments rise with each
     * tier, from 4 and 1 for the flask to 100 and 5 for the reservoir core, which alone also gets
     * a forced glint.
     */
    public static final DeferredItem<VesselItem> WATER_CANTEEN = ITEMS.registerItem("water_canteen",
            props -> new VesselItem(props.stacksTo(1).rarity(net.minecraft.world.item.Rarity.UNCOMMON),
                    10, 2));

    public static final DeferredItem<VesselItem> WATER_RESERVOIR = ITEMS.registerItem("water_reservoir",
            props -> new VesselItem(props.stacksTo(1).rarity(net.minecraft.world.item.Rarity.RARE),
                    20, 3));

    public static final DeferredItem<VesselItem> TIDAL_VESSEL = ITEMS.registerItem("tidal_vessel",
            props -> new VesselItem(props.stacksTo(1).rarity(net.minecraft.world.item.Rarity.EPIC),
                    32, 4));

    public static final DeferredItem<VesselItem> RESERVOIR_CORE = ITEMS.registerItem("reservoir_core",
            props -> new VesselItem(props.stacksTo(1)
                    .rarity(net.minecraft.world.item.Rarity.EPIC)
                    .component(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true),
                    100, 5));

    /**
     * displayItems runs when the tab's contents are built, after registration, so every get()
     * inside has a value; the order of accept calls is the order shown in the tab. Besides plain
     * stacks it adds one prism per dye color, filled vessels and one stack per registered relic.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.awakened"))
                    .icon(() -> new ItemStack(CATALYST.get()))
                    .displayItems((params, output) -> {
                        // The catalysts lead, base first and perfect last.
                        output.accept(new ItemStack(CATALYST.get()));
                        output.accept(new ItemStack(FOCUSED_CATALYST.get()));
                        output.accept(new ItemStack(HONED_CATALYST.get()));
                        output.accept(new ItemStack(REFINED_CATALYST.get()));
                        output.accept(new ItemStack(PRECISE_CATALYST.get()));
                        output.accept(new ItemStack(PERFECT_CATALYST.get()));
                        output.accept(new ItemStack(SHADOW_BLADE.get()));
                        output.accept(new ItemStack(ARCHEVOKER_STAFF.get()));
                        output.accept(new ItemStack(SUN_AXE.get()));
                        output.accept(new ItemStack(BLANK_SUN_AXE.get()));
                        output.accept(new ItemStack(DORMANT_CORE.get()));
                        output.accept(new ItemStack(SUN_AXE_HEAD.get()));
                        output.accept(new ItemStack(SUN_AXE_HANDLE.get()));
                        output.accept(new ItemStack(CORDON_SPEAR.get()));
                        output.accept(new ItemStack(CORDON_CORE.get()));
                        output.accept(new ItemStack(TRACKER.get()));
                        output.accept(new ItemStack(ARBITER_SUMMONS.get()));
                        output.accept(new ItemStack(WEB_GAUNTLETS.get()));
                        output.accept(new ItemStack(RELIC_BELT.get()));
                        output.accept(new ItemStack(CONTAINMENT_JAR.get()));
                        output.accept(new ItemStack(RAW_ADAMANTIUM.get()));
                        output.accept(new ItemStack(ADAMANTIUM_INGOT.get()));
                        output.accept(new ItemStack(ADAMANTIUM_ORE.get()));
                        output.accept(new ItemStack(INFUSION_TANK.get()));
                        output.accept(new ItemStack(SIEGE_ALTAR.get()));
                        output.accept(new ItemStack(CHALLENGE_POST.get()));
                        output.accept(new ItemStack(IAI_BLADE.get()));
                        output.accept(new ItemStack(VERDICT_CHAIN.get()));
                        output.accept(new ItemStack(REAPER_SCYTHE.get()));
                        output.accept(new ItemStack(SCYTHE_EDGE.get()));
                        output.accept(new ItemStack(EXOSAVANT_GAUNTLETS.get()));
                        output.accept(new ItemStack(EXOSAVANT_BOOTS.get()));
                        output.accept(new ItemStack(EXOSAVANT_CHESTPLATE.get()));
                        output.accept(new ItemStack(EXOSAVANT_LEGGINGS.get()));
                        output.accept(new ItemStack(EXOSAVANT_HELMET.get()));
                        output.accept(new ItemStack(EXOSAVANT_CHIP.get()));
                        output.accept(new ItemStack(SOUL_VESSEL.get()));
                        output.accept(new ItemStack(SOUL_CORE.get()));
                        // One prism per dye color, in dye order.
                        for (DyeColor color : DyeColor.values()) {
                            output.accept(PrismItem.of(color));
                        }
                        output.accept(new ItemStack(ENERGY_BAR.get()));
                        // Vessels are added through filled() instead of new ItemStack, so the tab
                        // offers the stack filled() returns rather than the item's plain default
                        // stack.
                        output.accept(WATER_FLASK.get().filled());
                        output.accept(WATER_CANTEEN.get().filled());
                        output.accept(WATER_RESERVOIR.get().filled());
                        output.accept(TIDAL_VESSEL.get().filled());
                        output.accept(RESERVOIR_CORE.get().filled());
                        // One per defined relic.
                        for (Relic relic : RelicRegistry.all()) {
                            // Reads RelicRegistry each time the contents are built, so the tab
                            // lists whatever relics the registry holds at that moment; an empty
                            // registry adds nothing here.
                            output.accept(RelicItem.of(relic.id()));
                        }
                    })
                    .build());

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private AwakenedItems() {
    }

    /**
     * Must run once during mod construction, before the registry events fire. Calling it triggers
     * class initialisation first, so every field above is queued before the body starts; the relic
     * items are then queued into the same ITEMS register, which has to happen before ITEMS is
     * attached to the bus. The listener goes on the mod bus, where the creative-tab contents event
     * is posted.
     */
    public static void register(IEventBus modEventBus) {
        com.fensaro.awakened.content.relic.RelicItems.registerAll(ITEMS);
        ITEMS.register(modEventBus);
        TABS.register(modEventBus);
        modEventBus.addListener(AwakenedItems::addToCreativeTabs);
    }

    /**
     * Also lists the items in the matching vanilla creative tabs. {@link #TAB} still lists everything.
     */
    private static void addToCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The event is posted once per tab being built, so each branch handles one vanilla tab and
        // any other tab, TAB included, falls through untouched. Comparing with == works because
        // vanilla creates these tab keys once and resource keys are interned.
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            // Weapons plus every Exosavant piece, including the gauntlets and chip, which are
            // curio items rather than armor.
            event.accept(SHADOW_BLADE);
            event.accept(SUN_AXE);
            event.accept(BLANK_SUN_AXE);
            event.accept(CORDON_SPEAR);
            event.accept(IAI_BLADE);
            event.accept(VERDICT_CHAIN);
            event.accept(REAPER_SCYTHE);
            event.accept(EXOSAVANT_GAUNTLETS);
            event.accept(EXOSAVANT_BOOTS);
            event.accept(EXOSAVANT_CHESTPLATE);
            event.accept(EXOSAVANT_LEGGINGS);
            event.accept(EXOSAVANT_HELMET);
            event.accept(EXOSAVANT_CHIP);
        } else if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            // The tools tab gets the catalysts, the utility items and every factory-built stack:
            // prisms, filled vessels and relics, the same ones TAB shows.
            event.accept(CATALYST);
            event.accept(FOCUSED_CATALYST);
            event.accept(HONED_CATALYST);
            event.accept(REFINED_CATALYST);
            event.accept(PRECISE_CATALYST);
            event.accept(PERFECT_CATALYST);
            event.accept(TRACKER);
            event.accept(ARBITER_SUMMONS);
            event.accept(WEB_GAUNTLETS);
            event.accept(RELIC_BELT);
            event.accept(CONTAINMENT_JAR);
            event.accept(SOUL_VESSEL);
            event.accept(SOUL_CORE);
            // Same one-per-color prisms TAB shows; only stacks from PrismItem.of are added, never
            // a bare PRISM stack.
            for (DyeColor color : DyeColor.values()) {
                event.accept(PrismItem.of(color));
            }
            // Filled stacks again, matching TAB.
            event.accept(WATER_FLASK.get().filled());
            event.accept(WATER_CANTEEN.get().filled());
            event.accept(WATER_RESERVOIR.get().filled());
            event.accept(TIDAL_VESSEL.get().filled());
            event.accept(RESERVOIR_CORE.get().filled());
            // One stack per relic in the registry when this tab is built, as in TAB.
            for (Relic relic : RelicRegistry.all()) {
                event.accept(RelicItem.of(relic.id()));
            }
        } else if (event.getTabKey() == CreativeModeTabs.FOOD_AND_DRINKS) {
            // The energy bar is the only item sent to the food tab.
            event.accept(ENERGY_BAR);
        } else if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            // Only materials and crafting parts go here; the finished items they relate to sit in
            // the combat tab.
            event.accept(RAW_ADAMANTIUM);
            event.accept(ADAMANTIUM_INGOT);
            event.accept(CORDON_CORE);
            event.accept(DORMANT_CORE);
            event.accept(SUN_AXE_HEAD);
            event.accept(SUN_AXE_HANDLE);
            event.accept(SCYTHE_EDGE);
        } else if (event.getTabKey() == CreativeModeTabs.NATURAL_BLOCKS) {
            // The ore is the only natural block.
            event.accept(ADAMANTIUM_ORE);
        } else if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            // The three placeable block items, each of which also appears in TAB.
            event.accept(INFUSION_TANK);
            event.accept(SIEGE_ALTAR);
            event.accept(CHALLENGE_POST);
        }
    }
}
