package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

/** Stand-in for net.minecraft.client.renderer.entity.state.ThrownItemRenderState: a thrown item's frame snapshot. */
public class ThrownItemRenderState extends EntityRenderState {
    public final ItemStackRenderState item = new ItemStackRenderState();
}
