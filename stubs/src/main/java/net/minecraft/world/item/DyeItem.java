package net.minecraft.world.item;

/** Stand-in for net.minecraft.world.item.DyeItem, the host's class of that name: an item carrying a dye colour. */
public class DyeItem extends Item {
    private final DyeColor color;

    public DyeItem(DyeColor color, Item.Properties properties) {
        super(properties);
        this.color = color;
    }

    public DyeColor getDyeColor() { return color; }
}
