package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.item.ItemEntity, the host's dropped item: keeps the stack, age, pickup delay and thrower. */
public class ItemEntity extends Entity implements TraceableEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;
    private EntityReference<Entity> thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    /** Counts its age and pickup delay down; on the server it falls, moves by its motion (stopped by blocks) and slows (air, ground friction). */
    @Override public void tick() {
        super.tick();
        age++;
        if (pickupDelay > 0) pickupDelay--;
        if (!isControlledByLocalInstance()) return;
        setDeltaMovement(getDeltaMovement().add(0, -getGravity(), 0));
        move(MoverType.SELF, getDeltaMovement());
        float slow = onGround() ? level().getBlockState(BlockPos.containing(getX(), getY() - 1, getZ())).getFriction() * 0.98f : 0.98f;
        setDeltaMovement(getDeltaMovement().multiply(slow, 0.98, slow));
    }
    @Override protected double getDefaultGravity() { return 0.04; }
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public int getAge() { return age; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setThrower(Entity e) { thrower = new EntityReference<>(e.getUUID()); }
    /** The thrower, kept by UUID and found in the server's level (null when none, or gone). */
    @Override public Entity getOwner() { return thrower != null && level() instanceof ServerLevel sl ? sl.getEntity(thrower.uuid()) : null; }
    /** A player touching it on the server, its pickup delay over, takes what of the stack his inventory holds; emptied, it goes. */
    @Override public void playerTouch(Player player) {
        if (!level().isClientSide() && pickupDelay == 0 && player.getInventory().add(item)) discard();
    }
}
