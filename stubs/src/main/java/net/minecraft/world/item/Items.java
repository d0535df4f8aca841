/*
 * Builds the named items with few properties and registers each under minecraft:<field name> by
 * reflection over the public fields. Bow, crossbow and the swords are plain Item instances here,
 * without the game's subclasses.
 */
package net.minecraft.world.item;

import java.lang.reflect.Field;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** Stand-in for net.minecraft.world.item.Items, the host's class of that name: the items the mod names. */
public final class Items {
    /**
     * Swords and tools get only a stack size of one here, with none of the game's durability or
     * attack modifiers. The elytra is not made equippable, as it is in the game.
     */
    public static final Item AIR = i("air"), FILLED_MAP = new MapItem(p("filled_map").stacksTo(1)),
            AMETHYST_BLOCK = i("amethyst_block"), AMETHYST_SHARD = i("amethyst_shard"), ARROW = i("arrow"),
            BLAZE_POWDER = i("blaze_powder"), BLAZE_ROD = i("blaze_rod"), BLUE_ICE = i("blue_ice"), BONE_MEAL = i("bone_meal"),
            BOW = new Item(p("bow").stacksTo(1)), CHARCOAL = i("charcoal"), CHEST = i("chest"), CLOCK = i("clock"), COAL = i("coal"),
            COBBLESTONE = i("cobblestone"), COBWEB = i("cobweb"), COMPASS = i("compass"),
            CROSSBOW = new Item(p("crossbow").stacksTo(1)), CRYING_OBSIDIAN = i("crying_obsidian"), DIAMOND = i("diamond"),
            DIRT = i("dirt"), ECHO_SHARD = i("echo_shard"), ELYTRA = new Item(p("elytra").stacksTo(1)), EMERALD = i("emerald"),
            ENDER_EYE = new Item(p("ender_eye").stacksTo(16)), ENDER_PEARL = new Item(p("ender_pearl").stacksTo(16)),
            EXPERIENCE_BOTTLE = i("experience_bottle"), FEATHER = i("feather"), FIREWORK_ROCKET = i("firework_rocket"),
            FIRE_CHARGE = i("fire_charge"), FURNACE = i("furnace"), GHAST_TEAR = i("ghast_tear"), GLASS = i("glass"),
            GLISTERING_MELON_SLICE = i("glistering_melon_slice"), GLOWSTONE = i("glowstone"), GOLDEN_APPLE = i("golden_apple"),
            GOLDEN_AXE = new Item(p("golden_axe").stacksTo(1)), GOLDEN_CARROT = i("golden_carrot"),
            GOLDEN_SWORD = new Item(p("golden_sword").stacksTo(1)), GOLD_INGOT = i("gold_ingot"), GRAVEL = i("gravel"),
            GUNPOWDER = i("gunpowder"), ICE = i("ice"), IRON_AXE = new Item(p("iron_axe").stacksTo(1)),
            IRON_BARS = i("iron_bars"), IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST, 6),
            IRON_INGOT = i("iron_ingot"), IRON_NUGGET = i("iron_nugget"), IRON_PICKAXE = new Item(p("iron_pickaxe").stacksTo(1)),
            IRON_SWORD = new Item(p("iron_sword").stacksTo(1)), LAVA_BUCKET = new Item(p("lava_bucket").stacksTo(1)),
            LEATHER = i("leather"), MOSS_BLOCK = i("moss_block"), NETHERITE_BLOCK = i("netherite_block"),
            NETHERITE_INGOT = i("netherite_ingot"), NETHER_STAR = i("nether_star"), OAK_LOG = i("oak_log"),
            OAK_PLANKS = i("oak_planks"), PACKED_ICE = i("packed_ice"),
            POLISHED_BLACKSTONE = i("polished_blackstone"), PRISMARINE = i("prismarine"),
            PRISMARINE_SHARD = i("prismarine_shard"), QUARTZ = i("quartz"), REDSTONE = i("redstone"),
            RED_DYE = new DyeItem(DyeColor.RED, p("red_dye")), SADDLE = new Item(p("saddle").stacksTo(1)), SAND = i("sand"),
            SHEARS = new Item(p("shears").stacksTo(1)), SKELETON_SKULL = i("skeleton_skull"), SLIME_BALL = i("slime_ball"),
            SNOWBALL = new Item(p("snowball").stacksTo(16)), SNOW_BLOCK = i("snow_block"), STICK = i("stick"),
            STONE_SWORD = new Item(p("stone_sword").stacksTo(1)), SUGAR = i("sugar"), TNT = i("tnt"),
            TOTEM_OF_UNDYING = new Item(p("totem_of_undying").stacksTo(1)),
            WATER_BUCKET = new Item(p("water_bucket").stacksTo(1)), WHEAT_SEEDS = i("wheat_seeds");

    static {
        // Each item is registered under the id it was built with (minecraft:<field name>), so its key and the give command resolve it.
        try {
            for (Field f : Items.class.getFields()) {
                Item item = (Item) f.get(null);
                Registry.register(BuiltInRegistries.ITEM, item.id, item);
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Item i(String name) { return new Item(p(name)); }

    /** Vanilla armour: worn in its slot (equippable), with its armour points there. */
    private static Item armor(String name, EquipmentSlot slot, int points) {
        return new Item(p(name).stacksTo(1).equippable(slot).attributes(ItemAttributeModifiers.builder().add(Attributes.ARMOR,
                new AttributeModifier(Identifier.withDefaultNamespace("armor." + slot.getName()), points, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.bySlot(slot)).build()));
    }

    private static Item.Properties p(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)));
    }
}
