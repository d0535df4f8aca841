package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.ThrownItemRenderState;
import net.minecraft.world.entity.Entity;

/** Stand-in for net.minecraft.client.renderer.entity.ThrownItemRenderer: shows a thrown entity as its item sprite. */
public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T, ThrownItemRenderState> {
    private final boolean fullBright;

    /**
     * scale is ignored here, unlike Minecraft, which sizes the item by it.
     */
    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
        super(context);
        this.fullBright = fullBright;
    }

    @Override
    protected int getBlockLightLevel(T entity, net.minecraft.core.BlockPos pos) {
        return fullBright ? 15 : super.getBlockLightLevel(entity, pos);
    }

    @Override
    public ThrownItemRenderState createRenderState() {
        return new ThrownItemRenderState();
    }
}
