package com.fensaro.awakened.content.pocket;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <em>Recursive Drop</em>: the aimed foe is caught between two rift maws, one
 * on the floor and one above it, and dropped from the upper maw to the floor
 * over and over.
 *
 * <p>Every tick the foe is pulled toward the anchor's horizontal position. Each
 * time it reaches the floor (or {@link #LOOP_TIMEOUT} ticks pass), it takes
 * the ability's damage and is teleported back up, until {@link #LOOPS} drops
 * are done. A foe killed by the loop grants the "rift_dropped_out" feat.
 */
public final class RecursiveDropAbility extends Ability {

    private static final float COST = 18f;
    private static final int UNLOCK = 6;
    private static final double RANGE = 22;
    /** Number of drops before the ability ends. */
    private static final int LOOPS = 8;
    /** Damage dealt at each catch on the floor. */
    private static final float DAMAGE_PER_LOOP = 2f;
    /** Preferred height of the upper maw above the anchor. */
    private static final double DROP_HEIGHT = 4.0;
    private static final double MIN_DROP_HEIGHT = 1.6;
    /** Radius of both maw visuals. */
    private static final double DISK_RADIUS = 1.2;
    /**
     * 300 ticks outlasts the longest loop: 8 drops of at most 31 ticks each is 248 ticks.
     */
    private static final int MAW_LIFETIME = 300;
    /** Forces a catch if the foe has not reached the floor in time. */
    private static final int LOOP_TIMEOUT = 30;
    private static final double CATCH_DEPTH = 0.15;

    /**
     * Keyed by caster UUID, so each caster runs at most one loop.
     */
    private final Map<UUID, Drop> drops = activeState();

    public RecursiveDropAbility() {
        super("recursive_drop", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(DAMAGE_PER_LOOP).build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (drops.containsKey(player.getUUID())) {
            return fail(player, "awakened.fail.busy");
        }
        LivingEntity target = AimUtil.aimedLivingEntity(player, RANGE, e -> Harm.allowed(player, e));
        if (target == null) {
            return fail(player, "awakened.pocket.drop_no_target");
        }
        ServerLevel level = player.level();
        Vec3 anchor = target.position();
        // Height is fixed once here. The sky maw and every later drop use it.
        double height = clearDropHeight(level, target);
        Drop drop = new Drop(target, anchor, height, LOOPS,
                // Floor maw and sky maw, both open for the whole loop.
                RiftFx.flatMaw(level, anchor.add(0, 0.1, 0), DISK_RADIUS, MAW_LIFETIME),
                RiftFx.flatMaw(level, anchor.add(0, height, 0), DISK_RADIUS, MAW_LIFETIME));
        drops.put(player.getUUID(), drop);
        dropFromSky(level, target, drop);     // the first drop starts right away
        Fx.sound(level, anchor, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.075f, 0.8f);
        player.swing(InteractionHand.MAIN_HAND);
        // Casting on a target counts as a hit for mastery.
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Drop drop = drops.get(player.getUUID());
        if (drop == null) {
            return;
        }
        LivingEntity target = drop.target;
        if (!target.isAlive() || target.isRemoved()) {
            // Target gone mid-loop: credit the feat if the player killed it.
            creditLoopKill(player, drop);
            end(player, drop);
            return;
        }
        ServerLevel level = player.level();
        // Keep the target centred over the anchor horizontally; let it fall vertically.
        Vec3 pos = target.position();
        // Horizontal speed is 0.4 of the offset each tick: 1 block off gives 0.4 blocks per tick,
        // shrinking near the anchor. Vertical motion is left to gravity.
        target.setDeltaMovement((drop.anchor.x - pos.x) * 0.4, target.getDeltaMovement().y,
                (drop.anchor.z - pos.z) * 0.4);
        // Flags the motion change so it is sent to the client, which matters when the target is a
        // player.
        target.hurtMarked = true;
        target.fallDistance = 0;   // no fall damage from the loop itself
        // Counted before the test, so the timeout catch comes on the 31st tick after the last
        // drop.
        drop.sinceCatch++;
        // Feet within 0.15 above the anchor count as landed. A target held up above the floor is
        // caught by the timeout instead.
        if (pos.y <= drop.anchor.y + CATCH_DEPTH || drop.sinceCatch > LOOP_TIMEOUT) {
            catchAtFloor(player, level, drop);
        }
    }

    /**
     * One catch: the target is hurt for the ability's scaled damage, then
     * either the loop ends (kill or no loops left) or the target is dropped
     * again.
     */
    private void catchAtFloor(ServerPlayer player, ServerLevel level, Drop drop) {
        // Damage comes before the kill check so the killing catch ends the loop instead of
        // dropping the target again.
        Dmg.hurt(drop.target, level, player.damageSources().playerAttack(player),
                MasteryScaling.scaledDamage(DAMAGE_PER_LOOP, player, balanceKey()));
        Fx.burst(level, ParticleTypes.PORTAL, drop.anchor.add(0, 0.2, 0), 22, 0.5, 0.2);
        Fx.burst(level, ParticleTypes.REVERSE_PORTAL, drop.anchor.add(0, 0.2, 0), 12, 0.4, 0.1);
        Fx.sound(level, drop.anchor, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.02f, 1.3f);
        drop.sinceCatch = 0;
        if (creditLoopKill(player, drop)) {
            end(player, drop);
            return;
        }
        // Activation already made the first drop, so LOOPS = 8 gives eight catches in all.
        if (--drop.loopsLeft <= 0) {
            end(player, drop);        // all loops used
        } else {
            dropFromSky(level, drop.target, drop);
        }
    }

    /** Grants the feat when the target was defeated by this player. */
    private boolean creditLoopKill(ServerPlayer player, Drop drop) {
        if (!Foes.defeatedBy(drop.target, player)) {
            return false;
        }
        QuestSystem.feat(player, "rift_dropped_out");
        return true;
    }

    /** Place the target just under the sky maw and start it falling. */
    private static void dropFromSky(ServerLevel level, LivingEntity target, Drop drop) {
        // Feet start so the head sits 0.05 under the sky maw: height 4 and a 1.95-tall mob give
        // feet 2.0 above the anchor. Targets taller than the drop start 0.3 up.
        double feetY = drop.anchor.y + Math.max(0.3, drop.height - target.getBbHeight() - 0.05);
        target.teleportTo(drop.anchor.x, feetY, drop.anchor.z);
        // A small downward push so the fall starts at once rather than from rest.
        target.setDeltaMovement(0, -0.2, 0);
        target.hurtMarked = true;
        target.fallDistance = 0;
        Fx.burst(level, ParticleTypes.PORTAL, drop.anchor.add(0, drop.height, 0), 18, 0.5, 0.15);
        Fx.sound(level, drop.anchor, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.05f, 0.8f);
    }

    private void end(ServerPlayer player, Drop drop) {
        drops.remove(player.getUUID());
        drop.closeMaws();
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        Drop drop = drops.get(player.getUUID());
        if (drop != null) {
            // Closes the visuals even when the loop is cut short. The drops entry itself is not
            // removed here.
            drop.closeMaws();
        }
        super.clearPlayer(player);
    }

    /**
     * Highest clear drop height, scanning down from the preferred height in
     * half-block steps, so the drop shortens under a low ceiling.
     */
    private static double clearDropHeight(ServerLevel level, LivingEntity target) {
        // Tries 4.0, 3.5, 3.0, 2.5 and 2.0. The next step, 1.5, is below the minimum, so 1.6
        // itself is never tested.
        for (double h = DROP_HEIGHT; h >= MIN_DROP_HEIGHT; h -= 0.5) {
            // The target's box lifted to about where dropFromSky puts its feet, with the same 0.3
            // floor.
            AABB box = target.getBoundingBox().move(0, Math.max(0.3, h - target.getBbHeight()), 0);
            if (level.noCollision(target, box)) {
                return h;
            }
        }
        return MIN_DROP_HEIGHT;       // nothing clear: use the minimum height
    }

    private static final class Drop {
        private final LivingEntity target;
        private final Vec3 anchor;
        private final double height;
        private final VfxEntity floorMaw;
        private final VfxEntity skyMaw;
        private int loopsLeft;
        private int sinceCatch;

        private Drop(LivingEntity target, Vec3 anchor, double height, int loopsLeft,
                     VfxEntity floorMaw, VfxEntity skyMaw) {
            this.target = target;
            this.anchor = anchor;
            this.height = height;
            this.loopsLeft = loopsLeft;
            this.floorMaw = floorMaw;
            this.skyMaw = skyMaw;
        }

        private void closeMaws() {
            if (floorMaw.isAlive()) {
                floorMaw.discard();
            }
            if (skyMaw.isAlive()) {
                skyMaw.discard();
            }
        }
    }
}
