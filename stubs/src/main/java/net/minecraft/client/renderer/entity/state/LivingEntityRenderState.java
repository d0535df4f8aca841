package net.minecraft.client.renderer.entity.state;

/** Stand-in for net.minecraft.client.renderer.entity.state.LivingEntityRenderState, the host's class of that name: only what the mod calls. */
public class LivingEntityRenderState {
}
