package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.vfx.AbstractFxEntity;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.LoopSound;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The event horizon as an entity carrying its own clock and synced timeline, so every client replays
 * the same rise → hold → collapse. The server drives its sounds and despawns it once the phase is done.
 */
public final class EventHorizonEntity extends AbstractFxEntity {
    /** Collapse schedule: -1 while open; otherwise the age at which the collapse began. */
    private static final EntityDataAccessor<Integer> DATA_COLLAPSE_AT =
            SynchedEntityData.defineId(EventHorizonEntity.class, EntityDataSerializers.INT);
    private static final String KEY_RUMBLE = "graviton.horizon.rumble";
    private static final String KEY_WHINE = "graviton.horizon.whine";
    private static final float RUMBLE_VOLUME = 1f;
    private static final float WHINE_VOLUME = 1f;

    /** One-shot sound markers: the open swell and the collapse boom fire exactly once. */
    private boolean opened;
    private boolean boomed;
    private int born;
    private int sustainTicks;
    private float pullRadius = 16f;
    private float groundDrop = 4f;
    private float yaw;
    /** Disk orientation: plane tilt and roll, alongside yaw. */
    private float tilt;
    private float roll;
    private Vec3[] frame; // memo of diskFrame(yaw, tilt, roll) — rebuilt only on (re)config

    public EventHorizonEntity(EntityType<? extends EventHorizonEntity> type, Level level) {
        super(type, level);
    }

    /** Server-side setup at spawn; {@code lifetime} covers the full timeline, and
     *  {@link #collapseNow} trims it when the collapse is triggered early. */
    void configure(int bornGameTime, int sustainTicks, float pullRadius, float groundDrop,
                   float yaw, float tilt, float roll) {
        this.born = bornGameTime;
        this.sustainTicks = sustainTicks;
        this.pullRadius = pullRadius;
        this.groundDrop = groundDrop;
        this.yaw = yaw;
        this.tilt = tilt;
        this.roll = roll;
        this.frame = null; // rebuilt lazily from the config
        // This lifetime spans the whole rise, hold and collapse. collapseNow may shorten it.
        this.lifetime = EventHorizonVisuals.totalTicks(sustainTicks);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default of -1 marks the hole as still open.
        builder.define(DATA_COLLAPSE_AT, -1);
    }

    public int sustainTicks() { return sustainTicks; }
    public float pullRadius() { return pullRadius; }
    public float groundDrop() { return groundDrop; }
    public float yaw() { return yaw; }

    /** The disk plane's frame (memoised per config): {e1, e2, normal}. */
    public Vec3[] diskFrame() {
        if (frame == null) frame = EventHorizonVisuals.diskFrame(yaw, tilt, roll);
        return frame;
    }

    /** The disk plane's unit normal, derived from {@link #diskFrame}. */
    public Vec3 diskNormal() { return diskFrame()[2]; } // 3rd entry = the plane's unit normal

    /** Starts the collapse now (server only, and only while the hole is still holding). */
    public void collapseNow() {
        // Only the server writes the synced collapse age; clients read it through phase().
        if (level().isClientSide()) return;
        var p = phase();
        if (!p.holding()) return; // already collapsing or gone
        // Schedule the collapse at the current age and trim the despawn to fit the collapse.
        int now = Math.max(20, (int) age(0));
        entityData.set(DATA_COLLAPSE_AT, now);
        // The despawn is set 34 ticks after the collapse starts, e.g. a collapse at age 50
        // despawns by age 84.
        lifetime = now + 16 + 18;
    }

    /** Age in ticks since the hole was born, plus the partial tick. */
    public float age(float partialTick) {
        // born holds the game time truncated to int, so the game time is truncated the same way
        // before subtracting.
        return (int) level().getGameTime() - born + partialTick;
    }

    public int collapseAt() {
        return entityData.get(DATA_COLLAPSE_AT);
    }

    public EventHorizonVisuals.Phase phase() {
        return phase(0f);
    }

    /** The hole's current phase from its synced timeline. */
    public EventHorizonVisuals.Phase phase(float partialTick) {
        return EventHorizonVisuals.phase(age(partialTick), sustainTicks, collapseAt());
    }

    @Override public void tick() {
        baseTick();
        if (!(level() instanceof ServerLevel server)) return;
        var p = phase();
        sound(server, p);
        // Only the server discards; clients lose the entity through the normal removal.
        if (p.done()) discard(); // despawn once the collapse completes
    }

    /** Sound lifecycle from the synced phase: a one-shot open swell, a rumble loop that tracks the
     *  phase and fades through the collapse, a rising whine, and the one-shot collapse boom. */
    private void sound(ServerLevel server, EventHorizonVisuals.Phase p) {
        Vec3 at = position();
        // The flag lives only on this instance and is not saved, so the swell plays on its first
        // server tick.
        if (!opened) {
            opened = true;
            Fx.sound(server, at, AwakenedSounds.HORIZON_OPEN.get(), SoundSource.PLAYERS, RUMBLE_VOLUME, 1f);
        }
        if (p.holding() || p.collapse() < 1f) {
            // Example: fully open with sustain 1 gives volume 1.0 and pitch 1.0. The pitch climbs
            // toward 1.35 and the volume toward half as the collapse nears 1.
            float vol = RUMBLE_VOLUME * (0.35f + 0.65f * p.open()) * (0.8f + 0.2f * p.sustain());
            // tension builds through sustain and rises into the collapse
            float pitch = 0.9f + 0.1f * p.sustain() + 0.35f * p.collapse();
            LoopSound.keep(this, KEY_RUMBLE, AwakenedSounds.HORIZON_RUMBLE.get(),
                    SoundSource.PLAYERS, vol * (1f - 0.5f * p.collapse()), pitch);
        } else {
            LoopSound.stop(this, KEY_RUMBLE);
        }
        if (p.whine() > 0f && p.collapse() < 1f) {
            // the whine: louder and higher as it builds, quieter through the collapse
            float w = p.whine();
            // The whine's volume runs from 0.15 to 1.0 and its pitch from 0.6 to 1.8 as the whine
            // builds.
            LoopSound.keep(this, KEY_WHINE, AwakenedSounds.HORIZON_WHINE.get(),
                    SoundSource.PLAYERS, WHINE_VOLUME * (0.15f + 0.85f * w) * (1f - 0.6f * p.collapse()),
                    0.6f + 1.2f * w * w);
        } else if (p.collapse() >= 1f) {
            LoopSound.stop(this, KEY_WHINE);
        }
        // The boomed flag makes the collapse sound fire once, although collapse stays at 1 or
        // above until the despawn.
        if (p.collapse() >= 1f && !boomed) {
            boomed = true;
            Fx.sound(server, at, AwakenedSounds.HORIZON_COLLAPSE.get(), SoundSource.PLAYERS, 1f, 1f);
        }
    }

    @Override protected void writeExtraSpawnData(RegistryFriendlyByteBuf buf) {
        // The write order and types must match readExtraSpawnData exactly, or every later field is
        // misread.
        buf.writeInt(born);
        buf.writeVarInt(sustainTicks);
        buf.writeFloat(pullRadius);
        buf.writeFloat(groundDrop);
        buf.writeFloat(yaw);
        buf.writeFloat(tilt);
        buf.writeFloat(roll);
    }

    @Override protected void readExtraSpawnData(RegistryFriendlyByteBuf buf) {
        this.born = buf.readInt();
        this.sustainTicks = buf.readVarInt();
        this.pullRadius = buf.readFloat();
        this.groundDrop = buf.readFloat();
        this.yaw = buf.readFloat();
        this.tilt = buf.readFloat();
        this.roll = buf.readFloat();
        // The memoised frame is dropped so diskFrame rebuilds it from the orientation just
        // received.
        this.frame = null;
    }
}
