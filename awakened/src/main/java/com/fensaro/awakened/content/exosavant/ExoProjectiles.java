package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.projectile.KineticProjectile;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Factory for the suit's ordnance: exo missiles fired as {@link KineticProjectile}s. */
public final class ExoProjectiles {
    private ExoProjectiles() {}

    /** Homing turn rate used when a shell is given a target. */
    private static final double HOMING = 0.12;

    /**
     * Spawns one shell at {@code launch} along {@code dir} at {@code speed} that hits on contact
     * for {@code impact} and bursts for {@code aoe} within {@code aoeRadius}; {@code homingTarget},
     * when set, steers it in flight.
     */
    public static KineticProjectile spawnShell(ServerPlayer player, ServerLevel level, Item look, Vec3 launch,
                                               Vec3 dir, double speed, float inaccuracy, float impact, float aoe,
                                               float aoeRadius, float knockback, double gravity,
                                               double contactRadius, @Nullable LivingEntity homingTarget,
                                               double knockbackLift) {
        KineticProjectile shell = new KineticProjectile(AwakenedEntities.EXO_MISSILE.get(), player, level,
                new ItemStack(look));
        shell.setPos(launch.x, launch.y, launch.z);
        shell.configure(impact, aoe, aoeRadius, knockback);
        shell.setGravity(gravity);
        shell.setContactRadius(contactRadius);
        shell.setKnockbackLift(knockbackLift);
        if (homingTarget != null) shell.setHoming(homingTarget, HOMING, speed);
        shell.shoot(dir.x, dir.y, dir.z, (float) speed, inaccuracy);
        level.addFreshEntity(shell);
        return shell;
    }
}
