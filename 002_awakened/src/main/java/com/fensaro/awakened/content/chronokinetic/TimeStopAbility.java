package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TeamTimeLock;
import com.fensaro.awakened.core.net.TimeStopFxPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Time Stop — a 4-second field around the caster that freezes foes and moving projectiles in
 * place, while the caster gets speed and haste. Anything that enters the field while it lasts is
 * frozen too, and allies may be held by the team time lock.
 */
public final class TimeStopAbility extends Ability {

    private static final float COST = 70F;
    private static final int UNLOCK = 10;
    private static final int DURATION_TICKS = 80; // 4s
    private static final double BASE_RADIUS = 9;

    /**
     * At most one field per caster; an entry exists exactly while it is active.
     */
    private final Map<UUID, Field> fields = playerState();

    public TimeStopAbility() {
        super("time_stop", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return com.fensaro.awakened.core.progression.AbilityScaling.of()
                .radius(BASE_RADIUS)
                .build();
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        // Costs the full base stamina capacity.
        return StaminaSystem.baseMax();
    }

    @Override
    public String costLabel() {
        // Shows the full base stamina capacity, truncated to a whole number.
        return String.valueOf((int) StaminaSystem.baseMax());
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second cast while the field lasts is refused.
        if (fields.containsKey(player.getUUID())) {
            return fail(player, "awakened.fail.busy");
        }
        ServerLevel level = player.level();
        Vec3 center = player.position();
        // The radius and center are fixed at cast time. The field does not follow the caster.
        double radius = MasteryScaling.scaled(BASE_RADIUS, player);
        Field field = new Field(DURATION_TICKS, center, radius);

        // Foes and moving projectiles in the radius freeze where they are.
        List<LivingEntity> around = AimUtil.livingAround(player, center, radius);
        // Only foes are frozen here; allies from the same scan are left to lockAllies.
        List<LivingEntity> caught = Harm.only(player, around);
        for (LivingEntity target : caught) field.freeze(target);
        for (Projectile p : projectilesAround(level, center, radius)) field.freezeProjectile(p);

        // Checked before lockAllies, so allies alone never make a field. Nothing has been frozen
        // yet, so failing leaves no holds to undo.
        if (field.frozen.isEmpty() && field.projectiles.isEmpty()) {
            return fail(player, "awakened.chronokinetic.timestop_empty");
        }

        // Allies in the field may be held too, via the team time lock.
        lockAllies(player, field, around);

        fields.put(player.getUUID(), field);
        // Each caught foe counts as a hit for mastery.
        MasterySystem.award(player, MasteryReason.HIT, caught);

        // Client-side time-stop effect — turned on here, off when this ends.
        PacketDistributor.sendToPlayer(player, new TimeStopFxPayload(true));

        ring(level, center, radius);
        ChronoSupport.shimmer(level, center.add(0, 1, 0), 80, radius * 0.5);
        Fx.sound(level, center, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1f, 0.4f);
        Fx.sound(level, center, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 0.3f);
        player.displayClientMessage(Component.translatable("awakened.chronokinetic.time_stopped",
                caught.size()).withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Field field = fields.get(player.getUUID());
        if (field == null) return;
        ServerLevel level = player.level();
        // Speed and haste for the caster while the field lasts.
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 8, 1, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.HASTE, 8, 1, false, false));

        // No stamina regeneration while the field is up.
        StaminaSystem.suppressRegen(PowerService.data(player), level.getGameTime());

        // Freeze anything new that wandered in; keep holds fresh; release the truly gone.
        List<LivingEntity> around = AimUtil.livingAround(player, field.center, field.radius);
        // The id check keeps an already frozen entity from getting a second entry and a new
        // anchor.
        for (LivingEntity t : Harm.only(player, around)) {
            if (!field.ids.contains(t.getId())) field.freeze(t);
        }
        for (Projectile p : projectilesAround(level, field.center, field.radius)) {
            if (!field.projIds.contains(p.getId())) field.freezeProjectile(p);
        }
        // Dead targets are dropped before holding. Only foes, never allies, count toward kills.
        field.frozen.removeIf(f -> {
            if (!f.target.isAlive()) {
                // Foes the caster defeated count toward end()'s quest feat.
                if (!f.ally && Foes.defeatedBy(f.target, player)) field.kills++;
                ChronoSupport.release(f.target);
                field.ids.remove(f.target.getId());
                return true;
            }
            return false;
        });
        // Teammates new to the field get held; ones that left it or the party get released.
        lockAllies(player, field, around);
        // Runs after lockAllies, so allies released this tick are no longer pinned.
        for (Frozen f : field.frozen) ChronoSupport.hold(f.target, f.anchor);
        // Drop projectiles that are gone so the final release() doesn't act on a stale reference.
        field.projectiles.removeIf(p -> {
            if (!p.isAlive()) {
                ChronoSupport.releaseProjectile(p);
                return true;
            }
            return false;
        });
        if (player.tickCount % 8 == 0) {
            ChronoSupport.shimmer(level, field.center.add(0, 1, 0), 12, field.radius * 0.4);
        }
        // The field lasts 80 ticks, counted from the first server tick after the cast.
        if (--field.ticksLeft <= 0) {
            end(player, field, level);
        }
    }

    /**
     * Team time lock: while the lock is engaged, allies in the field are frozen and told they are
     * held; held allies are released once the lock disengages or they are no longer allied.
     */
    private static void lockAllies(ServerPlayer player, Field field, List<LivingEntity> around) {
        // Whether the lock is engaged depends on everything currently held, foes and allies alike.
        var engaged = TeamTimeLock.engaged(player, Iterables.transform(field.frozen, f -> f.target));
        field.frozen.removeIf(f -> {
            // Removing the id lets an ally be frozen again if the lock re-engages while they are
            // in the field.
            if (f.ally && (!engaged || !TeamTimeLock.allied(player, f.target))) {
                ChronoSupport.release(f.target);
                field.ids.remove(f.target.getId());
                return true;
            }
            return false;
        });
        if (!engaged) return;
        for (LivingEntity a : around) {
            // Anything already held, foe or ally, is skipped.
            if (field.ids.contains(a.getId()) || !TeamTimeLock.allied(player, a)) continue;
            field.freeze(a, true);
            TeamTimeLock.tellHeld(player, a, "awakened.team.time_held_stop");
        }
    }

    private void end(ServerPlayer player, Field field, ServerLevel level) {
        // Three or more foes defeated during the field earns the feat.
        if (field.kills >= 3) QuestSystem.feat(player, "chrono_stopped_execution");
        release(field);
        fields.remove(player.getUUID());
        PacketDistributor.sendToPlayer(player, new TimeStopFxPayload(false)); // turn the client effect off
        ChronoSupport.shimmer(level, field.center.add(0, 1, 0), 30, field.radius * 0.4);
        Fx.sound(level, field.center, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    private static void release(Field field) {
        for (Frozen f : field.frozen) ChronoSupport.release(f.target);
        for (Projectile p : field.projectiles) ChronoSupport.releaseProjectile(p);
    }

    @Override
    public void onDimensionChange(ServerPlayer player, ServerLevel from) {
        Field field = fields.get(player.getUUID());
        if (field != null) {
            // Effects play at the field's center in the old level.
            end(player, field, from); // the held mobs are in the old dimension anyway
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Releases quietly: no sound, no particles, and no feat check, unlike end().
        Field field = fields.remove(player.getUUID());
        if (field != null) {
            release(field);
            // Turn the client effect off too, or it would stay on.
            PacketDistributor.sendToPlayer(player, new TimeStopFxPayload(false));
        }
        super.clearPlayer(player);
    }

    private static List<Projectile> projectilesAround(ServerLevel level, Vec3 center, double radius) {
        // The box is the cheap query; the distance test trims it to a sphere. A speed above 0.01
        // blocks per tick keeps resting arrows and similar projectiles out.
        return level.getEntitiesOfClass(Projectile.class,
                new AABB(center, center).inflate(radius),
                p -> p.isAlive()
                        && p.getDeltaMovement().lengthSqr() > 1.0e-4
                        && p.distanceToSqr(center) <= radius * radius);
    }

    private static void ring(ServerLevel level, Vec3 center, double radius) {
        // At least 48 points; larger rings get 6 per block of radius, so a radius of 9 gives 54.
        int points = Math.max(48, (int) (radius * 6));
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points;
            Vec3 p = center.add(Math.cos(a) * radius, 0.2, Math.sin(a) * radius);
            Fx.burst(level, ParticleTypes.END_ROD, p, 1, 0, 0);
        }
    }

    private static final class Frozen {
        private final LivingEntity target;

        /** True when held by the team time lock rather than frozen as a foe. */
        private final boolean ally;
        private final Vec3 anchor;

        private Frozen(LivingEntity target, Vec3 anchor, boolean ally) {
            this.target = target;
            this.anchor = anchor;
            this.ally = ally;
        }
    }

    private static final class Field {
        private int ticksLeft;
        private int kills;

        private final Vec3 center;
        private final double radius;
        private final List<Frozen> frozen = new ArrayList<>();
        /**
         * Mirrors frozen for constant-time membership checks. Every removal from frozen must also
         * remove the id here.
         */
        private final Set<Integer> ids = new HashSet<>();
        private final List<Projectile> projectiles = new ArrayList<>();
        private final Set<Integer> projIds = new HashSet<>();

        private Field(int ticksLeft, Vec3 center, double radius) {
            this.ticksLeft = ticksLeft;
            this.center = center;
            this.radius = radius;
        }

        private void freeze(LivingEntity target) {
            freeze(target, false);
        }

        private void freeze(LivingEntity target, boolean ally) {
            ChronoSupport.freeze(target);
            // Each target keeps its own anchor, where it stood when frozen, not the field's
            // center.
            frozen.add(new Frozen(target, target.position(), ally));
            ids.add(target.getId());
        }

        private void freezeProjectile(Projectile p) {
            ChronoSupport.freezeProjectile(p);
            projectiles.add(p);
            projIds.add(p.getId());
        }
    }
}
