package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.item.ItemEntity, the host's dropped item: keeps the stack, age, pickup delay and thrower. */
public class ItemEntity extends Entity implements TraceableEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    @Override public void tick() { super.tick(); age++; if (pickupDelay > 0) pickupDelay--; }
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public int getAge() { return age; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    @Override public Entity getOwner() { return null; }
    /** A player touching it on the server, its pickup delay over, takes what of the stack his inventory holds; emptied, it goes. */
    @Override public void playerTouch(Player player) {
        int count = item.getCount();
        if (!level().isClientSide() && pickupDelay == 0 && player.getInventory().add(item)) { discard(); item.setCount(count); }
    }
}
