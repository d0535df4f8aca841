/*
 * Thrown-item stub whose stack is a plain field rather than the host's synced entity data; while
 * unset, each getItem call makes a new default stack.
 */
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile, the host's thrown item: keeps the stack shown. */
public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    private ItemStack item;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity owner, Level level, ItemStack item) {
        super(type, owner, level);
        this.item = item;
    }

    protected abstract Item getDefaultItem();
    public ItemStack getItem() { return item != null ? item : new ItemStack(getDefaultItem()); }
    public void setItem(ItemStack stack) { item = stack; }
}
