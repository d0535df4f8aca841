/*
 * Runs only on the server: each tick the orb ages, counts down its pickup delay, sinks while
 * airborne and, once the delay is over and its owner is online and alive, is pulled toward the
 * owner's mid-body. Inside banking distance it tries to add one soul of its type to the owner's
 * pool; it disappears if that works and backs off if the pool is full. Owner, soul type and
 * remaining delay survive saving. Nothing is synced, and its look comes from particles sent by the
 * server.
 */
package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.core.Fx;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A floating soul fragment dropped when a harvestable creature dies to a minion. It drifts, waits
 * out a short pickup delay, then gravitates to its owner and is banked into their soul pool. The
 * soul type is plain entity data.
 */
public final class SoulOrbEntity extends Entity {

    /**
     * Ticks that must pass before the orb can home or bank. A refused bank sets a shorter wait of
     * 8 ticks.
     */
    private static final int PICKUP_DELAY = 12;
    /**
     * Distances in blocks, measured from the orb to a point halfway up the player's bounding box.
     */
    private static final double HOME_RANGE = 7.0;
    private static final double BANK_DISTANCE = 1.1;
    /**
     * Compared with tickCount, so at 20 ticks a second an orb lasts 300 seconds.
     */
    private static final int MAX_AGE = 6000;
    private static final UUID NIL = new UUID(0L, 0L);

    private UUID owner = NIL;
    private String soulType = "";
    private int pickupDelay = PICKUP_DELAY;

    public SoulOrbEntity(EntityType<? extends SoulOrbEntity> type, Level level) {
        super(type, level);
    }

    public void configure(UUID owner, String soulType) {
        // Null inputs are replaced here, so later code never has to check owner or soulType for
        // null.
        this.owner = owner != null ? owner : NIL;
        this.soulType = soulType == null ? "" : soulType;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        // Tested before any movement, so an expired orb or one with no soul type set never moves
        // or banks.
        if (tickCount >= MAX_AGE || soulType.isEmpty()) {
            discard();
            return;
        }
        // Stops at zero and stays there until bank sets it again.
        if (pickupDelay > 0) {
            pickupDelay--;
        }

        Vec3 v = getDeltaMovement();
        if (!onGround()) {
            v = v.add(0, -0.03, 0); // gentle fall
        }

        ServerPlayer player = server.getServer().getPlayerList().getPlayer(owner);
        if (pickupDelay == 0 && player != null && player.isAlive()) {
            // Aims at the player's feet plus half their height rather than at the feet.
            Vec3 toPlayer = player.position().add(0, player.getBbHeight() * 0.5, 0).subtract(position());
            double dist = toPlayer.length();
            // The banking check comes before the pull, so an orb already close enough is banked
            // this tick and never moves.
            if (dist <= BANK_DISTANCE) {
                bank(server, player);
                return;
            }
            if (dist <= HOME_RANGE) {
                // The pull is a unit direction scaled to 0.18 at 7 blocks, 0.24 at 3.5 blocks and
                // about 0.28 at 1.1 blocks. The old velocity keeps 60% of its size and the pull is
                // added to it.
                Vec3 pull = toPlayer.scale(1.0 / Math.max(dist, 0.001)) // unit direction
                        .scale(0.18 + 0.12 * (1.0 - dist / HOME_RANGE)); // ramps up as it closes
                v = v.scale(0.6).add(pull);
            }
        }

        // A drag of 0.92 is applied every tick, to the pull as well, so the orb cannot speed up
        // without limit.
        setDeltaMovement(v.scale(0.92));
        move(MoverType.SELF, getDeltaMovement());

        if (tickCount % 2 == 0) {
            server.sendParticles(ParticleTypes.SCULK_SOUL, getX(), getY() + 0.2, getZ(), 1,
                    0.05, 0.05, 0.05, 0.0);
        }
        if (random.nextInt(6) == 0) {
            server.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.15, getZ(), 1,
                    0.05, 0.02, 0.05, 0.01);
        }
    }

    private void bank(ServerLevel server, ServerPlayer player) {
        // add returns how many souls were actually stored, capped by the owner's limit for this
        // type.
        int stored = SummonAttachments.souls(player).add(soulType, 1, SummonSouls.cap(player));
        // The orb stops and waits 8 ticks before it can home again, so it does not try to bank
        // every tick against a full pool.
        if (stored <= 0) { // pool full for this type — bounce off and try again later
            setDeltaMovement(Vec3.ZERO);
            pickupDelay = 8;
            return;
        }
        player.setData(SummonAttachments.SOULS, SummonAttachments.souls(player)); // touch → sync/persist
        Fx.sound(server, player.position(), (SoundEvent) SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.35F, 0.6F);
        server.sendParticles(ParticleTypes.SCULK_SOUL, player.getX(), player.getY() + player.getBbHeight() * 0.6,
                player.getZ(), 6, 0.2, 0.3, 0.2, 0.01);
        // Removed only after the sound and particles are sent at the player's position.
        discard();
    }

    /** Cannot be damaged. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synced data; particles are spawned server-side.
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        // Missing keys load as NIL, an empty type and a delay of 0. An orb saved with no type is
        // therefore discarded on its next tick, and one with no saved delay can home at once.
        owner = in.read("owner", UUIDUtil.CODEC).orElse(NIL);
        soulType = in.getStringOr("soulType", "");
        pickupDelay = in.getIntOr("pickupDelay", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        out.store("owner", UUIDUtil.CODEC, owner);
        out.putString("soulType", soulType);
        out.putInt("pickupDelay", pickupDelay);
    }
}
