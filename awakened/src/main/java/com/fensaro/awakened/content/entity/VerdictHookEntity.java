/*
 * Drives the hook as a state machine on the server. Each server tick first discards the hook if
 * its thrower no longer resolves to a live player in the same level or the hook is older than
 * MAX_LIFE ticks, then dispatches on the synced mode byte to the flight, haul, strain,
 * embed-countdown or return step. launch must run before the first server tick, since it sets the
 * owner id, heading, homing target and weapon. Owner, mode and bitten-target ids are synced entity
 * data for rendering; every other field lives only on the server, and the save methods write and
 * read nothing. The client only records its last two positions for interpolation.
 */
package com.fensaro.awakened.content.entity;

import com.fensaro.awakened.content.brawler.BrawlerTargets;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Thrown hook. It flies along the throw heading (curving toward an optional homing target) for up to a fixed
// range, biting the first living target it sweeps or embedding where it strikes a wall. A bitten target is
// reeled to the thrower; an unliftable one is strained briefly and then released. Afterwards the hook returns
// to the thrower.
public final class VerdictHookEntity extends Entity {
    /**
     * Values stored in DATA_MODE; tick treats every value its switch does not name, MODE_RETURNING
     * included, as the return step.
     */
    public static final byte MODE_FLYING = 0;
    public static final byte MODE_BITING = 1;   // brief hold on the bitten target before reeling
    public static final byte MODE_REELING = 2;  // a spent bite, dragging the target back
    public static final byte MODE_EMBEDDED = 3;
    public static final byte MODE_RETURNING = 4;
    public static final byte MODE_STRAINING = 5;  // bitten an UNLIFTABLE hulk — braced, straining, no haul, auto-release

    /**
     * Flight step length before any fall. With the fall rules below, a straight throw flies 9 flat
     * steps (12.6 blocks), starts dropping on the 10th, and passes RANGE on the 12th step (about
     * 16.8 blocks), switching to returning.
     */
    public static final double SPEED = 1.4;         // blocks per tick
    public static final double RANGE = 16.0;        // max flight distance before the hook returns
    private static final double FLAT_BLOCKS = 12.0; // distance flown before gravity sets in (grapple flatness)
    private static final double DROP = 0.045;       // post-FLAT_BLOCKS fall added per tick
    /**
     * Each tick the unit heading moves 22% of the way toward the unit direction to the target's
     * mid-height and is renormalised, so it bends over several ticks rather than snapping.
     */
    private static final double HOMING_TURN = 0.22; // look→target blend/tick while a target is bound (curve, not magnet)
    /**
     * Only widens the coarse entity query; the precise hit test in firstBody inflates each body's
     * box by 0.5.
     */
    private static final double BITE_RADIUS = 1.0;  // hull sweep radius — generous so it reliably snags
    public static final float THROW_DAMAGE = 7f;
    /**
     * Counts pull ticks only, after the bite hold; tickHaul decrements it before testing, so at
     * most 11 pull ticks run before release.
     */
    private static final int HAUL_TICKS = 12;       // max ticks a reel takes to reach the player
    private static final int BITE_HOLD = 2;
    /**
     * Compared against the distance between the thrower's and victim's body centres.
     */
    private static final double RELEASE = 2.0;      // haul ends within grab range
    private static final double HAUL_MIN = 0.35;    // pull speed floor/cap, blocks·tick
    private static final double HAUL_MAX = 1.1;
    private static final int EMBED_TICKS = 6;       // ticks stuck in a wall before returning
    private static final double RETURN_SPEED = 2.0;
    /**
     * Catch distance, measured to a point at 0.7 of the thrower's height.
     */
    private static final double CAUGHT = 1.5;
    private static final int STAGGER_TICKS = 20;
    private static final int STRAIN_TICKS = 8;       // unliftable hulk: brief brace-and-resist, then snaps loose
    private static final float BITE_KICK = 0.1f;
    /**
     * Compared with tickCount, so it bounds the whole life, all modes included.
     */
    private static final int MAX_LIFE = 140;        // backstop vs a wild fling into the void

    /**
     * Thrower's entity id, -1 until launch; owner() resolves it each call.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.defineId(VerdictHookEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_MODE =
            SynchedEntityData.defineId(VerdictHookEntity.class, EntityDataSerializers.BYTE);
    /**
     * Entity id of the bitten target, -1 when nothing is held; renderPosition follows this entity
     * on the client.
     */
    private static final EntityDataAccessor<Integer> DATA_RIDE_ID =
            SynchedEntityData.defineId(VerdictHookEntity.class, EntityDataSerializers.INT);
    /**
     * Fraction of a body's height where the hook sits while attached.
     */
    public static final double RIDE_HEIGHT = 0.55;

    /**
     * Kept as a unit vector: launch normalises it and homing renormalises it after each blend.
     */
    private Vec3 heading = Vec3.ZERO;
    private double travelled;
    /**
     * Downward speed added to each flight step; it grows by DROP every tick past FLAT_BLOCKS and
     * is never reset.
     */
    private double fall;
    private LivingEntity homing; // soft-lock target the head curves toward
    private LivingEntity hooked;
    private int haulLeft;
    /**
     * Also reused as the strain countdown while in MODE_STRAINING.
     */
    private int embedLeft;
    private int biteLeft;
    private ItemStack weapon = ItemStack.EMPTY;

    // client-side positions for render interpolation
    private Vec3 clientPrev;
    private Vec3 clientNow;

    /**
     * Movement is done directly with setPos in each tick step, so the built-in physics and gravity
     * are switched off.
     */
    public VerdictHookEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    // weapon = the stack that threw the hook; it feeds the weapon bonus of the bite damage.
    public void launch(ServerPlayer thrower, Vec3 from, Vec3 dir, LivingEntity homing, ItemStack weapon) {
        this.entityData.set(DATA_OWNER_ID, thrower.getId());
        this.heading = dir.normalize();
        this.homing = homing;
        this.weapon = weapon;
        this.setPos(from);
    }

    public byte mode() {
        return this.entityData.get(DATA_MODE);
    }

    private void setMode(byte mode) {
        this.entityData.set(DATA_MODE, mode);
    }

    /**
     * Returns null when the id is unset or names a non-player, which makes tick discard the hook.
     */
    public Player owner() {
        return this.level().getEntity(this.entityData.get(DATA_OWNER_ID)) instanceof Player p ? p : null;
    }

    private Entity rider() {
        int id = this.entityData.get(DATA_RIDE_ID);
        return id < 0 ? null : this.level().getEntity(id);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * Clears the held target and ride id on the server so the client stops drawing the hook on it.
     */
    @Override
    public void remove(RemovalReason reason) {
        if (!this.level().isClientSide()) {
            this.releaseHooked();
        }
        super.remove(reason);
    }

    /**
     * Attached hooks track the rider's interpolated position; otherwise the last two
     * client-recorded positions are blended, falling back to the current position until two ticks
     * have been recorded.
     */
    public Vec3 renderPosition(float partialTick) {
        Entity rider = this.rider();
        if (rider != null) {
            return rider.getPosition(partialTick).add(0, rider.getBbHeight() * RIDE_HEIGHT, 0);
        }
        return this.clientPrev != null && this.clientNow != null
                ? this.clientPrev.lerp(this.clientNow, partialTick)
                : this.position();
    }

    @Override
    public void tick() {
        super.tick();

        if (this.level().isClientSide()) {
            this.clientPrev = this.clientNow;
            this.clientNow = this.position();
            return;
        }

        ServerLevel level = (ServerLevel) this.level();
        Player thrower = this.owner();
        if (!(thrower instanceof ServerPlayer player) || !player.isAlive() || player.isRemoved()
                || player.level() != this.level() || this.tickCount > MAX_LIFE) {
            this.releaseHooked();
            this.discard();
            return;
        }

        switch (this.mode()) {
            case MODE_FLYING -> this.tickFlight(level, player);
            case MODE_BITING, MODE_REELING -> this.tickHaul(level, player);
            case MODE_STRAINING -> this.tickStrain(level);
            case MODE_EMBEDDED -> {
                // With EMBED_TICKS of 6 the hook switches to returning on its sixth embedded tick.
                if (--this.embedLeft <= 0) {
                    this.setMode(MODE_RETURNING);
                }
            }
            default -> this.tickReturn(level, player);
        }
    }

    private void tickFlight(ServerLevel level, ServerPlayer player) {
        if (this.homing != null) {
            // A dead, removed or cross-level target ends homing for the rest of the flight; it is
            // not reacquired.
            if (!this.homing.isAlive() || this.homing.isRemoved() || this.homing.level() != level) {
                this.homing = null;
            } else {
                Vec3 want = this.homing.position().add(0, this.homing.getBbHeight() * 0.5, 0).subtract(this.position());
                // Skips the blend when the hook is already at the target's centre, where
                // normalising would be undefined.
                if (want.lengthSqr() > 1.0E-4) {
                    this.heading = this.heading.add(want.normalize().subtract(this.heading).scale(HOMING_TURN)).normalize();
                }
            }
        }

        if (this.travelled > FLAT_BLOCKS) {
            this.fall += DROP;
        }

        Vec3 from = this.position();
        Vec3 step = this.heading.scale(SPEED).add(0, -this.fall, 0);
        Vec3 to = from.add(step);

        // The body and the wall are both searched along the same step segment, then the closer one
        // wins.
        LivingEntity bit = this.firstBody(level, player, from, to);
        BlockHitResult wall = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        boolean hitWall = wall.getType() == HitResult.Type.BLOCK;

        // A body counts only if no wall is hit or its feet position is nearer the step start than
        // the wall hit point.
        if (bit != null && (!hitWall || from.distanceToSqr(bit.position()) < from.distanceToSqr(wall.getLocation()))) {
            this.setPos(bit.position().add(0, bit.getBbHeight() * RIDE_HEIGHT, 0));
            this.bite(level, player, bit);
        } else if (hitWall) {
            // Backs the hook 0.2 blocks out along the step so it rests just outside the struck
            // block face.
            this.setPos(wall.getLocation().subtract(step.normalize().scale(0.2)));
            this.embed(level, wall);
        } else {
            this.setPos(to);
            // Distance accumulates only on free steps, using the full step length including the
            // fall component.
            this.travelled += step.length();
            if (this.travelled >= RANGE) {
                Fx.sound(level, this.position(), SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 0.8f, 1.1f);
                this.setMode(MODE_RETURNING);
            }
        }
    }

    /**
     * Candidates come from the inflated sweep box; a body is kept only if the segment crosses its
     * box grown by 0.5, and the one whose feet are nearest the step start is returned, or null if
     * none qualify.
     */
    private LivingEntity firstBody(ServerLevel level, ServerPlayer thrower, Vec3 from, Vec3 to) {
        AABB sweep = new AABB(from, to).inflate(BITE_RADIUS);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, sweep,
                c -> c != thrower && c.isAlive() && c.attackable() && !c.isSpectator()
                        && Harm.allowed(thrower, c))) {
            if (e.getBoundingBox().inflate(0.5).clip(from, to).isEmpty()) continue;
            double d = from.distanceToSqr(e.position());
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    private void bite(ServerLevel level, ServerPlayer thrower, LivingEntity target) {
        // Sets biting first; the unliftable branch below overrides it with straining.
        this.setMode(MODE_BITING);
        // the throwing weapon's bonus scales the bite off the struck target
        float damage = Dmg.weaponBonus(level, this.weapon, target, level.damageSources().playerAttack(thrower), THROW_DAMAGE);
        Dmg.hurt(target, level, level.damageSources().playerAttack(thrower), damage);
        Fx.sound(level, this.position(), SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 1.2f, 0.7f);
        Fx.burst(level, ParticleTypes.CRIT, this.position(), 10, 0.3, 0.05);
        Fx.burst(level, ParticleTypes.WITCH, this.position(), 6, 0.25, 0.04);
        Fx.shakeFor(thrower, thrower.position(), 4.0, BITE_KICK, 0, 6);
        // Set before the branch so both the straining and hauling cases render the hook on the
        // target.
        this.entityData.set(DATA_RIDE_ID, target.getId());
        if (BrawlerTargets.unliftable(target)) {
            // a hulk is too heavy to reel — the hook can't haul it. It is slowed and held briefly before the
            // hook snaps loose.
            Harm.effect(thrower, target, new MobEffectInstance(MobEffects.SLOWNESS, STAGGER_TICKS, 1, false, false));
            this.hooked = target;
            this.embedLeft = STRAIN_TICKS;
            this.setMode(MODE_STRAINING);
            return;
        }
        this.hooked = target;
        this.haulLeft = HAUL_TICKS;
        // With BITE_HOLD 2, tickHaul holds for one tick, switches to reeling on the second, and
        // pulls from the third.
        this.biteLeft = BITE_HOLD;
    }

    // braced resistance vs an unliftable target: stay on the target while the strain counts down, then snap the
    // hook loose and send it back. No haul.
    private void tickStrain(ServerLevel level) {
        LivingEntity body = this.hooked;
        if (body != null && body.isAlive() && !body.isRemoved() && body.level() == level) {
            this.setPos(body.position().add(0, body.getBbHeight() * RIDE_HEIGHT, 0));
        }
        // The countdown ends early only if the body is gone or dead; an alive body that leaves the
        // level stops being followed, but the hook waits out the countdown.
        if (--this.embedLeft <= 0 || body == null || !body.isAlive()) {
            this.releaseHooked();
            Fx.sound(level, this.position(), SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 1.0f, 0.7f);
            this.setMode(MODE_RETURNING); // hook returns
        }
    }

    private void tickHaul(ServerLevel level, ServerPlayer thrower) {
        LivingEntity victim = this.hooked;
        if (victim == null || !victim.isAlive() || victim.isRemoved() || victim.level() != level) {
            this.releaseHooked();
            this.setMode(MODE_RETURNING);
            return;
        }
        this.setPos(victim.position().add(0, victim.getBbHeight() * RIDE_HEIGHT, 0));

        // During the hold the victim is not moved, only followed.
        if (this.biteLeft > 0) {
            if (--this.biteLeft == 0) {
                this.setMode(MODE_REELING);
            }
            return;
        }

        Vec3 pull = thrower.position().add(0, thrower.getBbHeight() * 0.5, 0)
                .subtract(victim.position().add(0, victim.getBbHeight() * 0.5, 0));
        double gap = pull.length();
        // The counter is decremented only when the gap is still above RELEASE; either a close gap
        // or an exhausted counter releases the victim and sends the hook back.
        if (gap <= RELEASE || --this.haulLeft <= 0) {
            this.releaseHooked();
            Fx.sound(level, this.position(), SoundEvents.CHAIN_STEP, SoundSource.PLAYERS, 1.0f, 0.8f);
            this.setMode(MODE_RETURNING);
            return;
        }

        // Spreads the remaining distance over the remaining ticks, clamped to the floor and cap.
        // Example: gap 8, haulLeft 10 gives (8 − 2) / 10 = 0.6 blocks per tick; gap 3 with 10 left
        // gives 0.1, raised to 0.35.
        double speed = Math.max(HAUL_MIN, Math.min(HAUL_MAX, (gap - RELEASE) / Math.max(1, this.haulLeft)));
        // The small upward component lifts the victim slightly each pull tick.
        Harm.setMotion(thrower, victim, pull.normalize().scale(speed).add(0, 0.06, 0));
        victim.hurtMarked = true;
        victim.resetFallDistance(); // the yank is upward-ish — keep the impact from converting to fall damage
        // Plays the chain sound on every fourth remaining-tick value rather than every tick.
        if (this.haulLeft % 4 == 0) {
            Fx.sound(level, this.position(), SoundEvents.CHAIN_STEP, SoundSource.PLAYERS, 0.7f, 0.6f);
        }
    }

    /**
     * Drops the target reference and resets the synced ride id; it is safe to call when nothing is
     * held and is used by every release path.
     */
    private void releaseHooked() {
        this.hooked = null;
        this.entityData.set(DATA_RIDE_ID, -1);
    }

    private void embed(ServerLevel level, BlockHitResult wall) {
        this.embedLeft = EMBED_TICKS;
        this.setMode(MODE_EMBEDDED);
        Fx.sound(level, this.position(), SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 1.1f, 0.8f);
        Fx.burst(level, ParticleTypes.CRIT, this.position(), 6, 0.2, 0.02);
        Fx.blockSpall(level, wall.getLocation(), level.getBlockState(wall.getBlockPos()), 10);
    }

    /**
     * Moves straight toward the thrower's hand by at most RETURN_SPEED per tick, taking the exact
     * remaining gap when closer so it never overshoots; gap is above CAUGHT here, so the division
     * is never by zero.
     */
    private void tickReturn(ServerLevel level, ServerPlayer thrower) {
        Vec3 hand = thrower.position().add(0, thrower.getBbHeight() * 0.7, 0);
        Vec3 span = hand.subtract(this.position());
        double gap = span.length();
        if (gap <= CAUGHT) {
            Fx.sound(level, this.position(), SoundEvents.CHAIN_STEP, SoundSource.PLAYERS, 0.8f, 1.2f);
            this.discard();
            return;
        }
        this.setPos(this.position().add(span.scale(Math.min(RETURN_SPEED, gap) / gap)));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The -1 defaults mean no owner and no rider until launch and bite set them.
        builder.define(DATA_OWNER_ID, -1);
        builder.define(DATA_MODE, MODE_FLYING);
        builder.define(DATA_RIDE_ID, -1);
    }
}
