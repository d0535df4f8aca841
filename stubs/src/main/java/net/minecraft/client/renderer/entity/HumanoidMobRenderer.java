package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Stand-in for net.minecraft.client.renderer.entity.HumanoidMobRenderer: a mob renderer with a humanoid model. */
public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends MobRenderer<T, S, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        extractHumanoidRenderState(entity, state, partialTick);
    }

    /** Fills the humanoid part of a state: stance and worn or held items. */
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick) {
        // Only stance and stacks are set here, so swimAmount stays 0; Minecraft also fills swim
        // amount and arm poses.
        state.isCrouching = entity.isCrouching();
        state.isFallFlying = entity.isFallFlying();
        state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD).copy();
        state.chestEquipment = entity.getItemBySlot(EquipmentSlot.CHEST).copy();
        state.legsEquipment = entity.getItemBySlot(EquipmentSlot.LEGS).copy();
        state.feetEquipment = entity.getItemBySlot(EquipmentSlot.FEET).copy();
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        state.rightHandItemStack = (right ? entity.getMainHandItem() : entity.getOffhandItem()).copy();
        state.leftHandItemStack = (right ? entity.getOffhandItem() : entity.getMainHandItem()).copy();
    }
}
