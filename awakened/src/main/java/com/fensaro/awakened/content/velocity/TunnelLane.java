package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.TeleportGuard;
import com.fensaro.awakened.core.TeleportUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One open speed-tunnel lane: two mouths that each ferry entities to the other.
 */
final class TunnelLane {

  /** Lifetime of a lane in ticks, about twenty seconds. */
  static final int LANE_TICKS = 400;

  /**
   * Trigger box half-extents around the wormhole centre, giving a box 1.8 wide and deep and 2.8
   * tall.
   */
  private static final double TRIGGER_HALF_WIDTH = 0.9;
  private static final double TRIGGER_HALF_HEIGHT = 1.4;
  /**
   * Arrivals aim 1.5 blocks out along the facing. The safe-spot search then looks within 2 blocks
   * and up to 3 blocks down.
   */
  private static final double ARRIVAL_OFFSET = 1.5;
  private static final double ARRIVAL_SEARCH_RADIUS = 2.0;
  private static final int ARRIVAL_MAX_DROP = 3;
  // Re-entry delay after landing, so an arrival is not ferried straight back.
  private static final int HOP_COOLDOWN_TICKS = 40;
  private static final float AMBIENT_VOLUME = 0.25F;
  private static final float AMBIENT_PITCH = 1.6F;
  private static final float ARRIVAL_VOLUME = 0.5F;
  private static final float ARRIVAL_PITCH = 1.6F;
  private static final int ARRIVAL_IFRAMES = 10;

  // Every open lane.
  private static final Set<TunnelLane> OPEN = ConcurrentHashMap.newKeySet();

  private final ServerLevel level;
  private final Mouth entry;
  private final Mouth exit;
  // Game time at which each entity's re-entry cooldown lapses.
  private final Map<UUID, Long> cooldowns = new HashMap<>();
  // Players currently in transit through this lane.
  private final Set<UUID> riding = ConcurrentHashMap.newKeySet();
  private int ticksLeft = LANE_TICKS;

  private TunnelLane(final ServerLevel level, final Mouth entry, final Mouth exit) {
    this.level = level;
    this.entry = entry;
    this.exit = exit;
  }

  /** Opens a lane between two mouths; anything already standing in either mouth is not ferried until it leaves. */
  static TunnelLane open(final ServerLevel level, final Vec3 entryFeet, final Vec3 entryFacing,
      final VfxEntity entryMouth, final Vec3 exitFeet, final Vec3 exitFacing, final VfxEntity exitMouth) {
    final Mouth in = new Mouth(level, entryFeet, entryFacing, entryMouth);
    final Mouth out = new Mouth(level, exitFeet, exitFacing, exitMouth);
    final TunnelLane lane = new TunnelLane(level, in, out);
    // Seeding happens before the lane is registered, so whatever already stands in a mouth needs
    // to step out and back in before it is ferried.
    lane.seed(in);
    lane.seed(out);
    OPEN.add(lane);
    return lane;
  }

  /** One tick of transit and the two mouths' standing hum. Returns false once the lane has expired. */
  boolean tick() {
    // Pre-decrement, so a fresh lane ferries on 399 calls and returns false on the 400th. The lane
    // does not close itself here.
    if (--this.ticksLeft <= 0) {
      return false;
    }
    final long now = this.level.getGameTime();
    // Lapsed cooldowns are pruned first, so an entity whose cooldown ends this tick can be taken
    // on this same tick.
    this.cooldowns.values().removeIf(lapse -> lapse <= now);
    // Entry ferries before exit. Anything landed by the first call is already in the exit's
    // occupants and cooldowns, so the second call does not send it back.
    this.ferry(this.entry, this.exit, now);
    this.ferry(this.exit, this.entry, now);
    LoopSound.keepAt(this.level, this.humKey("entry"), this.entry.centre(), SoundEvents.PORTAL_AMBIENT,
        SoundSource.PLAYERS, AMBIENT_VOLUME, AMBIENT_PITCH);
    LoopSound.keepAt(this.level, this.humKey("exit"), this.exit.centre(), SoundEvents.PORTAL_AMBIENT,
        SoundSource.PLAYERS, AMBIENT_VOLUME, AMBIENT_PITCH);
    return true;
  }

  /** Unique per lane instance, so each lane's hum is keyed separately. */
  private String humKey(final String end) {
    return "lane@" + Integer.toHexString(System.identityHashCode(this)) + ":" + end;
  }

  /** Closes the lane: stops the hum, delivers any riders still in transit and seals both mouths. */
  void close() {
    OPEN.remove(this);
    LoopSound.stopAt(this.level, this.humKey("entry"));
    LoopSound.stopAt(this.level, this.humKey("exit"));
    // The concurrent set lets this loop survive removals made while it runs, such as those from
    // the completion callback.
    for (final UUID id : this.riding) {
      // Riders who are no longer on the server come back null and are skipped.
      final ServerPlayer inside = this.level.getServer().getPlayerList().getPlayer(id);
      if (inside != null) {
        LaneTransit.deliver(inside);
      }
    }
    this.riding.clear();
    this.entry.seal();
    this.exit.seal();
    this.cooldowns.clear();
  }

  /** Forgets every open lane. */
  static void closeAll() {
    // This only empties the registry. It stops no hum and seals no mouth.
    OPEN.clear();
  }

  private void ferry(final Mouth from, final Mouth to, final long now) {
    // Only entities that newly stepped in, are not cooling down and are not already riding get taken.
    final List<LivingEntity> standing = this.level.getEntitiesOfClass(LivingEntity.class, from.volume(),
        LivingEntity::isAlive);
    // Occupants are rebuilt from this tick's scan. Stepping out and back in therefore counts as
    // newly entering.
    final Set<UUID> present = new HashSet<>();
    for (final LivingEntity traveller : standing) {
      final UUID id = traveller.getUUID();
      present.add(id);
      if (!from.occupants.contains(id) && !this.cooldowns.containsKey(id) && !LaneTransit.riding(traveller)) {
        this.take(traveller, from, to, now);
      }
    }
    from.occupants.clear();
    from.occupants.addAll(present);
  }

  /**
   * Players ride the lane through {@link LaneTransit} unless the crossing is guarded; other entities are teleported
   * straight to the arrival. Returns false when a player stays put.
   */
  private boolean take(final LivingEntity traveller, final Mouth from, final Mouth to, final long now) {
    final Vec3 dest = to.arrival(traveller);
    if (traveller instanceof ServerPlayer player) {
      // A refused player is still recorded as present. They are not retried until they leave the
      // mouth and re-enter.
      if (TeleportGuard.crosses(player, player.position(), dest)) {
        return false;
      }
      if (!LaneTransit.start(player, this.level, from.feet, dest, this::arrived)) {
        return false;
      }
      // Only added once the ride has actually started.
      this.riding.add(player.getUUID());
      VelocityFx.tunnelVanish(this.level, player, from.feet, from.facing);
      return true;
    }
    // Non-players move and land within this tick, with no transit.
    traveller.teleportTo(dest.x, dest.y, dest.z);
    this.land(traveller, to, now);
    return true;
  }

  /** Completion for a riding player: lands them at the nearer mouth, with the emerge effect if the ride completed. */
  private void arrived(final ServerPlayer player, final Vec3 at, final boolean completed) {
    // Removed before the alive check, so a dead rider does not stay in the set.
    this.riding.remove(player.getUUID());
    if (!player.isAlive()) {
      return;
    }
    // A ride that stops short still lands at whichever mouth is nearer. Ties go to the exit.
    final Mouth door = this.exitSideOf(at);
    if (completed) {
      VelocityFx.tunnelEmerge(this.level, player, door.feet, at, door.facing);
    }
    this.land(player, door, this.level.getGameTime());
  }

  /** The mouth nearer to the given position. */
  private Mouth exitSideOf(final Vec3 at) {
    return at.distanceToSqr(this.exit.feet) <= at.distanceToSqr(this.entry.feet) ? this.exit : this.entry;
  }

  /** The shared arrival: brief invulnerability, momentum turned along the mouth's facing, the thunder cue and a cooldown. */
  private void land(final LivingEntity traveller, final Mouth to, final long now) {
    // Keeps any longer invulnerability the traveller already has.
    traveller.invulnerableTime = Math.max(traveller.invulnerableTime, 10 + ARRIVAL_IFRAMES);
    // Horizontal speed is kept and turned along the facing. Vertical speed is dropped.
    traveller.setDeltaMovement(to.facing.scale(traveller.getDeltaMovement().horizontalDistance()));
    // Marks the entity so the changed velocity is sent to the client.
    traveller.hurtMarked = true;
    traveller.resetFallDistance();

    Fx.sound(this.level, traveller.position(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, ARRIVAL_VOLUME,
        ARRIVAL_PITCH);
    to.occupants.add(traveller.getUUID());
    // Example: landing at game time 1000 allows re-entry from 1040.
    this.cooldowns.put(traveller.getUUID(), now + HOP_COOLDOWN_TICKS);
  }

  /** Anything already standing in a mouth at open counts as inside, so it is not ferried immediately. */
  private void seed(final Mouth mouth) {
    for (final LivingEntity standing : this.level.getEntitiesOfClass(LivingEntity.class, mouth.volume(),
        LivingEntity::isAlive)) {
      mouth.occupants.add(standing.getUUID());
    }
  }

  /** One mouth: where it stands, its horizontal facing, its wormhole entity, and who is inside it. */
  private static final class Mouth {

    private final ServerLevel level;
    private final Vec3 feet;
    private final Vec3 facing;
    private final VfxEntity maw;
    private final Set<UUID> occupants = new HashSet<>();

    private Mouth(final ServerLevel level, final Vec3 feet, final Vec3 facing, final VfxEntity maw) {
      this.level = level;
      this.feet = feet;
      // The facing is flattened by zeroing y before it is normalised. A null facing is passed
      // through.
      this.facing = Vfx.safeDir(facing == null ? null : new Vec3(facing.x, 0.0, facing.z));
      this.maw = maw;
    }

    private Vec3 centre() {
      return VelocityFx.wormholeCentre(this.feet);
    }

    /** The trigger box around the mouth's centre. */
    private AABB volume() {
      final Vec3 c = this.centre();
      return new AABB(c, c).inflate(TRIGGER_HALF_WIDTH, TRIGGER_HALF_HEIGHT, TRIGGER_HALF_WIDTH);
    }

    private Vec3 arrival(final LivingEntity traveller) {
      final Vec3 raw = this.feet.add(this.facing.scale(ARRIVAL_OFFSET));
      // Stream in the landing area before searching it for a safe spot.
      TeleportUtil.streamIn(this.level, raw);
      final Vec3 grounded = TeleportUtil.nearestSafeSpot(traveller, raw, ARRIVAL_SEARCH_RADIUS, ARRIVAL_MAX_DROP);
      // Falls back to the mouth's own feet when no safe spot is found.
      return grounded != null ? grounded : this.feet;
    }

    private void seal() {
      VelocityFx.closeWormhole(this.level, this.maw);
      this.occupants.clear();
    }
  }
}
