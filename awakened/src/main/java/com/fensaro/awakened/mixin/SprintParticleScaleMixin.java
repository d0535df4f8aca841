package com.fensaro.awakened.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sprint dust scaled by body size. A bigger body ({@code scale} &gt; 1) pours out
 * {@code round(scale)} particles per call, at a slightly higher pop. A smaller body
 * thins the stream instead, emitting one particle on a {@code scale} chance: at 0.5
 * roughly every second call leaves a print, at 0.75 most do. Scales close to 1 are
 * left to vanilla.
 *
 * <p>Particles spread across the bounding-box width and are clamped to the block
 * underfoot when the body stands over a neighbouring block column.
 */
@Mixin(Entity.class)
public abstract class SprintParticleScaleMixin {

    private static final float NEUTRAL_BAND = 0.15F;

    @Inject(method = "spawnSprintParticle", at = @At("HEAD"), cancellable = true)
    private void awakened$scaleSprintParticle(CallbackInfo ci) {
        if (!((Object) this instanceof LivingEntity body)) return;

        float scale = body.getScale();
        // Scales from 0.85 to 1.15 go to vanilla untouched.
        if (Math.abs(scale - 1.0F) < NEUTRAL_BAND) return;
        // Cancelled before the thinning roll, so a failed roll emits nothing rather than vanilla's
        // single particle.
        ci.cancel();

        RandomSource random = body.getRandom();
        // nextFloat lies in [0, 1), so a scale of 0.5 passes about half the time.
        if (scale < 1.0F && random.nextFloat() >= scale) return; // thinned stream

        BlockPos onPos = body.getOnPosLegacy();
        Level lvl = body.level();
        BlockState state = lvl.getBlockState(onPos);
        // A block that draws its own running effect returns true, and then no dust is added.
        if (state.addRunningEffects(lvl, onPos, body)) return;
        if (state.getRenderShape() == RenderShape.INVISIBLE) return;

        Vec3 motion = body.getDeltaMovement();
        BlockPos at = body.blockPosition();
        // For example, scale 2.6 gives 3 particles and scale 1.3 gives 1.
        int count = scale > 1.0F ? Math.round(scale) : 1;
        // Scale 2.0 gives 1.5 * 1.25 = 1.875. Scale 0.2 hits the 0.4 floor and gives 0.6.
        double pop = 1.5D * (scale > 1.0F
                ? 1.0D + (scale - 1.0D) * 0.25D // bigger body, slightly higher pop
                : Math.max(0.4D, scale));
        for (int i = 0; i < count; i++) {
            double x = body.getX() + (random.nextDouble() - 0.5D) * body.getBbWidth();
            double z = body.getZ() + (random.nextDouble() - 0.5D) * body.getBbWidth();
            // Applies when the body's own column differs from the block underfoot, so the dust
            // stays over that block.
            if (at.getX() != onPos.getX()) {
                x = Mth.clamp(x, onPos.getX(), onPos.getX() + 1.0D);
            }
            if (at.getZ() != onPos.getZ()) {
                z = Mth.clamp(z, onPos.getZ(), onPos.getZ() + 1.0D);
            }
            // Height scales with size, floored at 0.3: scale 0.1 spawns 0.03 above the feet.
            // Sideways velocity opposes motion, times 4.
            lvl.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    x, body.getY() + 0.1D * Math.max(0.3D, scale), z,
                    motion.x * -4.0D, pop, motion.z * -4.0D);
        }
    }
}
