package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.client.renderer.entity.state.HumanoidRenderState: a humanoid's frame snapshot. */
public class HumanoidRenderState extends ArmedEntityRenderState {
    public float swimAmount;
    public boolean isCrouching;
    public boolean isFallFlying;
    public ItemStack headEquipment = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public ItemStack legsEquipment = ItemStack.EMPTY;
    public ItemStack feetEquipment = ItemStack.EMPTY;
}
