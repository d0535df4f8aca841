/*
 * Runs every live void field on the server. open spawns an anchor entity, adds a Field to the
 * shared FIELDS list, registers a zone under the anchor id and gathers at once. Each post-tick
 * Field.tick first keeps the field up or cracks it, then floats and prunes members until clear
 * runs at crackTick()+24, and releaseMobs at crackTick()+44; the field is dropped once both have
 * run. Bodies are stamped with the owning anchor id, so overlapping fields release only what they
 * own. Logout and server shutdown cut this sequence short.
 */
package com.fensaro.awakened.content.limitless.domain;

import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TeamTimeLock;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.rules.PvpRules;
import com.fensaro.awakened.core.voidview.VoidZones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Infinite Void's server-side engine. {@link #open} spawns a {@link VoidAnchorEntity} and starts
 * a {@link Field}. Each server tick ({@link #onServerTick}) every field:
 * <ol>
 *   <li><b>Gathers</b> living entities inside its radius: players enter, hostile mobs are caught,
 *       other non-player entities come along as allies.</li>
 *   <li><b>Holds</b> players whose hold is still running and applies the team time lock.</li>
 *   <li><b>Cracks</b> once the caster leaves, dies or the anchor's crack tick is reached.</li>
 *   <li><b>Clears</b> players and allies 24 ticks after the crack, and releases mobs 44 ticks after it.</li>
 * </ol>
 *
 * Synced state of a held body lives on the body ({@link VoidBody}); this class holds only what
 * must not outlive the effect.
 */
@EventBusSubscriber(modid = "awakened")
public final class VoidControl {

    /** Every live field, on every dimension. */
    private static final List<Field> FIELDS = new CopyOnWriteArrayList<>();
    /**
     * Message key handed to TeamTimeLock.tellHeld when an allied player first becomes team-held.
     */
    private static final String TEAM_HELD = "awakened.team.time_held_void";

    private VoidControl() {
    }

    /** The opening cast's centre: the caster's chest, mid-body. */
    private static Vec3 centreFor(final ServerPlayer caster) {
        // wouldOverlap and open both use this point, so the overlap check tests exactly where the
        // field will open: 1.2 blocks above the caster's feet.
        return caster.position().add(0.0, 1.2, 0.0);
    }

    /** True if another void zone in this dimension overlaps where this one would open. */
    public static boolean wouldOverlap(final ServerPlayer caster, final double radius) {
        // Passes the same false flag that open uses to register the zone and clear uses to remove
        // it.
        return VoidZones.overlaps(false, caster.level().dimension(), centreFor(caster), radius);
    }

    /**
     * No overlap test is made here. The anchor gets the centre, radius, the caster's yaw and
     * entity id, and the zone is keyed by the anchor id, which clear later uses to remove it. The
     * field is listed before gather runs, so anything caught on the cast tick already belongs to a
     * registered field.
     */
    public static void open(final ServerPlayer caster, final double radius) {
        final ServerLevel level = (ServerLevel) caster.level();
        final Vec3 centre = centreFor(caster);

        final VoidAnchorEntity anchor = VoidAnchorEntity.spawn(
                level, centre, radius, caster.getYRot(), caster.getId());
        final Field field = new Field(anchor, level, caster.getUUID(), centre, radius);
        FIELDS.add(field);
        VoidZones.put(false, anchor.getId(), new VoidZones.Zone(level.dimension(), centre, radius));
        field.gather(caster, level.getGameTime()); // catch what is already inside
        VoidFx.opened(level, centre);
    }

    /** This caster's field that has not cracked yet, if they are holding one. */
    @Nullable
    private static Field open(final UUID caster) {
        for (final Field field : FIELDS) {
            if (field.caster.equals(caster) && !field.crackLeft) {
                return field;
            }
        }
        return null;
    }

    public static boolean isUp(final ServerPlayer caster) {
        return open(caster.getUUID()) != null;
    }

    /** True while the caster's open field is still in its intro. */
    public static boolean inIntro(final ServerPlayer caster) {
        final Field field = open(caster.getUUID());
        // The intro is the first 44 ticks: with cast at 1000 this is true through 1043 and false
        // from 1044.
        return field != null && field.level.getGameTime() < field.cast + 44L;
    }

    /** Cracks the caster's open field, if any. */
    public static void endEarly(final UUID caster) {
        final Field field = open(caster);
        if (field != null) {
            field.crack();
        }
    }

    /** Is this body held by a void field right now? */
    public static boolean isHeld(final Entity body) {
        // With no field live this answers false without reading the body, so a held flag left on a
        // body is ignored once every field is gone.
        return !FIELDS.isEmpty() && VoidBody.of(body).held();
    }

    /**
     * Ticks since the intro of the caster's open field ended; 0 with no open field or while the
     * intro is still running.
     */
    public static long sinceIntro(final ServerPlayer caster) {
        final Field field = open(caster.getUUID());
        // With cast at 1000, a game time of 1050 gives 1050−1000−44 = 6, and 1030 gives max(0,
        // −14) = 0.
        return field == null ? 0L
                : Math.max(0L, field.level.getGameTime() - field.cast - 44L);
    }

    /** Has the caster's open field caught this entity as a mob or foe? (For {@link VoidRules#onDamaged}.) */
    public static boolean caughtBy(final ServerPlayer caster, final Entity victim) {
        final Field field = open(caster.getUUID());
        // Mobs are keyed by entity id and foes by UUID. Allies and non-foe players never count,
        // and neither does a field that has cracked.
        return field != null && (field.mobs.containsKey(victim.getId()) || field.foes.contains(victim.getUUID()));
    }

    // ---- Ticking ----------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        if (FIELDS.isEmpty()) {
            return;
        }
        // The copy-on-write list iterates a snapshot, so removing a field inside the loop is
        // allowed. A field leaves once tick reports both release stages done.
        for (final Field field : FIELDS) {
            if (field.tick(event.getServer())) {
                FIELDS.remove(field);
            }
        }
    }

    /** Releases a leaving player from every field. */
    @SubscribeEvent
    public static void onLoggedOut(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer leaver) {
            // Every field is told, cracked ones included, because a player can be listed by
            // several overlapping fields.
            for (final Field field : FIELDS) {
                field.loggedOut(leaver);
            }
        }
    }

    /** At shutdown every field is torn down, so nothing is saved held or frozen. */
    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        // Each field runs its remaining stages at once; the list is cleared only after all have
        // been torn down.
        for (final Field field : FIELDS) {
            field.tearDown(event.getServer());
        }
        FIELDS.clear();
    }

    // ---- One live field ---------------------------------------------------

    /** Where one caught player entered, and how they are held. */
    private static final class Inside {
        /**
         * Position at entry: the pin target while held, and where the player is put back on
         * release.
         */
        final Vec3 entry;
        /** Game time until which the player stays pinned. */
        long heldUntil;
        /** Held by the team time lock. */
        boolean teamHeld;
        /**
         * Mirrors the synced held flag, so setHeld writes the body only when the value changes.
         */
        boolean held;

        Inside(final Vec3 entry) {
            this.entry = entry;
        }
    }

    /**
     * State of one field: its anchor, caught bodies split into players, hostile mobs and allies,
     * and three one-way stage flags. crackLeft is set by crack, levelsRestored by clear and
     * gravityRestored by releaseMobs, and none is ever reset.
     */
    private static final class Field {

        final VoidAnchorEntity anchor;
        final ServerLevel level;
        final UUID caster;
        final Vec3 centre;
        final double radius;

        /** Game time the field opened; the intro keys off this. */
        final long cast;

        // Caught hostile mobs, and where each entered.
        final Map<Integer, LivingEntity> mobs = new HashMap<>();
        /**
         * Mobs are never dropped from these maps before releaseMobs, even if they leave the
         * sphere.
         */
        final Map<Integer, Vec3> mobEntry = new HashMap<>();

        /**
         * Caught non-hostile, non-player entities, and where each entered. Those allied with the
         * caster are frozen while the team time lock is engaged and thawed at the crack.
         */
        final Map<Integer, LivingEntity> allies = new HashMap<>();
        final Map<Integer, Vec3> allyEntry = new HashMap<>();
        /**
         * Ids currently frozen by this field; add and remove return values make each freeze pair
         * with exactly one release.
         */
        final Set<Integer> allyFrozen = new HashSet<>();

        final Map<UUID, Inside> players = new HashMap<>();
        /** Hostile players the field holds until it cracks. */
        final Set<UUID> foes = new HashSet<>();

        boolean crackLeft;
        boolean levelsRestored;
        boolean gravityRestored;

        Field(final VoidAnchorEntity anchor, final ServerLevel level, final UUID caster,
              final Vec3 centre, final double radius) {
            this.anchor = anchor;
            this.level = level;
            this.caster = caster;
            this.centre = centre;
            this.radius = radius;
            this.cast = level.getGameTime();
        }

        // A body descriptor stamped with this field's anchor id.
        VoidBody body(final boolean member, final boolean held, final boolean isCaster) {
            return new VoidBody(anchor.getId(), member, held, isCaster);
        }

        // Is `body` stamped with THIS field (or unstamped)? Fields can overlap, so each field must tear
        // down only the bodies it owns and leave another field's alone.
        boolean mine(final Entity body) {
            // A negative anchor id means the body is unstamped, and it counts as owned. A later
            // field's stamp makes this return false for the older field.
            final int a = VoidBody.of(body).anchor();
            return a < 0 || a == anchor.getId();
        }

        long crackTick() {
            // Read from the anchor on every call, so the clear and release deadlines follow the
            // anchor's current crack time.
            return anchor.castTick() + anchor.crackAt();
        }

        boolean inside(final Entity entity) {
            // Tests the point at half the body's height against a sphere, strictly inside. With
            // radius 10 the limit is 100 squared: a midpoint 9.9 away is in, one 10 away is out.
            // An entity on another level is never inside.
            return entity.level() == level && entity.position()
                    .add(0.0, entity.getBbHeight() * 0.5, 0.0).distanceToSqr(centre) < radius * radius;
        }

        /**
         * @return true once the field is fully done and should be forgotten
         */
        boolean tick(final MinecraftServer server) {
            // Stage order matters. Cracking is decided first, so a field cracking this tick still
            // floats and prunes its members on the same tick. Both deadlines count from
            // crackTick(): with crackTick 2000, clear runs at 2024, releaseMobs at 2044, and true
            // is returned on 2044.
            final long now = level.getGameTime();
            final ServerPlayer limitless = server.getPlayerList().getPlayer(caster);

            // The field stays up only while its caster is alive and inside it, before the crack tick.
            if (!crackLeft) {
                // A caster who is offline (null), dead, on another level or outside the sphere
                // cracks the field. So does reaching the crack tick or the anchor being removed.
                if (limitless != null && limitless.isAlive() && limitless.level() == level
                        && inside(limitless) && now < crackTick() && !anchor.isRemoved()) {
                    gather(limitless, now);
                    holdPlayers(limitless, now);
                    // The hum's volume grows with the time since the cast.
                    VoidFx.hum(anchor, now - cast);
                } else {
                    crack();
                }
            }

            if (!levelsRestored) {
                // Runs after the crack too, through the 24-tick wind-down, until clear sets
                // levelsRestored.
                floatMembers(server);
            }

            if (crackLeft && !levelsRestored && now >= crackTick() + 24L) {
                clear(server);
            }
            if (crackLeft && !gravityRestored && now >= crackTick() + 44L) {
                releaseMobs();
            }
            return levelsRestored && gravityRestored;
        }

        /**
         * Catches every living entity inside: players enter, hostiles are caught as mobs, and other
         * non-player entities come along as allies.
         */
        void gather(final ServerPlayer limitless, final long now) {
            // A cube around the centre is the coarse query; the predicate then keeps only living,
            // non-spectator bodies that pass the sphere test.
            final AABB box = new AABB(centre, centre).inflate(radius);
            final List<LivingEntity> inside = level.getEntitiesOfClass(
                    LivingEntity.class, box, living -> living.isAlive() && !living.isSpectator() && inside(living));
            // Hostility is judged relative to the caster. The ids are collected into a set for
            // constant-time lookups in the loop below.
            final List<LivingEntity> fighting = Harm.hostilesOnly(limitless, inside);
            final Set<Integer> hostile = new HashSet<>();
            for (final LivingEntity fighter : fighting) {
                hostile.add(fighter.getId());
            }

            for (final LivingEntity entity : inside) {
                if (entity instanceof final ServerPlayer player) {
                    // A player enters once per stay. floatMembers forgets those who leave, so
                    // re-entering creates a new Inside with a new entry point.
                    if (!players.containsKey(player.getUUID())) {
                        enter(player, limitless, hostile.contains(player.getId()), now);
                    }
                } else if (!mobs.containsKey(entity.getId()) && !allies.containsKey(entity.getId())) {
                    // The hostility test comes before the Player test, so the Player check only
                    // keeps non-server players out of the ally branch.
                    if (hostile.contains(entity.getId())) {
                        mobs.put(entity.getId(), entity);
                        mobEntry.put(entity.getId(), entity.position());
                        VoidBodies.catchMob(entity, centre, body(false, true, false));
                    } else if (!(entity instanceof Player)) {
                        allies.put(entity.getId(), entity);
                        allyEntry.put(entity.getId(), entity.position());
                        VoidBodies.enterAlly(entity, body(true, false, false));
                    }
                }
            }
        }

        void enter(final ServerPlayer player, final ServerPlayer limitless,
                   final boolean hostileObjectively, final long now) {
            final Inside inside = new Inside(player.position());
            // With cast at 1000, introEnd is 1044. A fightable hostile player becomes a foe held
            // until the crack (Long.MAX_VALUE). Other fightable players and the caster are held
            // until 1044. Creative players and those PvpRules shields get 0 and are never held by
            // time.
            final long introEnd = cast + 44L;
            // Hostile players that can be fought stay held; other fightable players and the caster
            // are held through the intro only, and creative or protected players not at all.
            final boolean engaged = !player.isCreative()
                    && !PvpRules.blocksControl(limitless, player);
            if (player != limitless && engaged) {
                if (hostileObjectively) {
                    foes.add(player.getUUID());
                    inside.heldUntil = Long.MAX_VALUE;
                } else {
                    inside.heldUntil = introEnd;
                }
            } else {
                inside.heldUntil = player == limitless ? introEnd : 0L;
            }
            players.put(player.getUUID(), inside);
            VoidBodies.enterPlayer(player);
            // Overwrites any earlier stamp. This is how a newer field takes ownership of a body
            // from an older one, whose mine() then returns false.
            VoidBody.set(player, body(true, false, player == limitless));
        }

        /**
         * Pins players whose hold is still running, and while held foes engage the team time lock,
         * holds or freezes the caster's allies inside.
         */
        void holdPlayers(final ServerPlayer limitless, final long now) {
            // Only foes still inside their hold and present on this level count as committed to
            // the team time lock.
            final List<ServerPlayer> committed = new ArrayList<>();
            for (final Map.Entry<UUID, Inside> entry : players.entrySet()) {
                if (foes.contains(entry.getKey()) && entry.getValue().heldUntil > now
                        && level.getPlayerByUUID(entry.getKey()) instanceof final ServerPlayer foe) {
                    committed.add(foe);
                }
            }
            final boolean engaged = TeamTimeLock.engaged(limitless, committed);
            for (final Map.Entry<UUID, Inside> entry : players.entrySet()) {
                // Players on another level are skipped here and handled by floatMembers.
                if (!(level.getPlayerByUUID(entry.getKey()) instanceof final ServerPlayer player)) {
                    continue;
                }
                final Inside inside = entry.getValue();
                final boolean teamHeld = engaged && player != limitless
                        && TeamTimeLock.allied(limitless, player);
                // tellHeld runs only on the tick a player becomes team-held, not on every tick
                // they stay held.
                if (teamHeld && !inside.teamHeld) {
                    TeamTimeLock.tellHeld(limitless, player, TEAM_HELD);
                }
                inside.teamHeld = teamHeld;
                // A player stays held while the timed hold runs or the team lock applies,
                // whichever lasts longer.
                setHeld(player, inside, inside.heldUntil > now || teamHeld);
            }
            for (final LivingEntity ally : allies.values()) {
                final boolean teamHeld = engaged && ally.isAlive()
                        && TeamTimeLock.allied(limitless, ally);
                // Freezing happens on the rising edge and thawing on the falling edge, so
                // TickFreeze gets one call per change. A dead ally is never team-held and is
                // thawed here.
                if (teamHeld && allyFrozen.add(ally.getId())) {
                    TickFreeze.freeze(ally);
                } else if (!teamHeld && allyFrozen.remove(ally.getId())) {
                    TickFreeze.release(ally);
                }
            }
        }

        /** Pins first, then updates the synced held flag only when it changes. */
        void setHeld(final ServerPlayer player, final Inside inside, final boolean held) {
            if (held) {
                // Pins on every held tick, not only when the flag changes, so the player is kept
                // at their entry point.
                VoidBodies.pin(player, inside.entry);
            }
            if (held != inside.held) {
                inside.held = held;
                VoidBody.set(player, VoidBody.of(player).withHeld(held));
            }
        }

        /** Keeps players inside afloat, and lets go of players and allies that left, died or went away. */
        void floatMembers(final MinecraftServer server) {
            final Iterator<Map.Entry<UUID, Inside>> playerIt = players.entrySet().iterator();
            while (playerIt.hasNext()) {
                final Map.Entry<UUID, Inside> entry = playerIt.next();
                final ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                // A present, living player on this level is floated while inside. Once outside
                // they are released at their entry point if this field owns them; otherwise they
                // are only forgotten. An offline, dead or away player is dropped by UUID when
                // offline or owned, and forgotten either way.
                if (player != null && player.level() == level && player.isAlive()) {
                    if (inside(player)) {
                        VoidBodies.floatPlayer(player);
                    } else if (mine(player)) {
                        VoidBodies.releasePlayer(player, entry.getValue().entry);
                        playerIt.remove();
                    } else {
                        playerIt.remove(); // another field owns their body; we don't release it
                    }
                } else {
                    if (player == null || mine(player)) {
                        VoidBodies.dropPlayer(entry.getKey(), player);
                    }
                    playerIt.remove();
                }
            }

            final Iterator<Map.Entry<Integer, LivingEntity>> allyIt = allies.entrySet().iterator();
            while (allyIt.hasNext()) {
                final LivingEntity ally = allyIt.next().getValue();
                // Dead, removed and outside allies are handled alike: thawed and, if owned, put
                // back.
                if (!ally.isAlive() || ally.isRemoved() || !inside(ally)) {
                    letAllyGo(ally);
                    allyIt.remove();
                }
            }
        }

        /** Thaws a frozen ally first, then releases it at its entry point if this field owns its body. */
        void letAllyGo(final LivingEntity ally) {
            if (allyFrozen.remove(ally.getId())) {
                TickFreeze.release(ally);
            }
            if (mine(ally)) {
                // Falls back to the ally's current position when no entry was recorded.
                VoidBodies.releaseAlly(ally, allyEntry.getOrDefault(ally.getId(), ally.position()));
            }
        }

        /** Releases a player who logs out while inside. */
        void loggedOut(final ServerPlayer leaver) {
            // Removing the player here also keeps later ticks and clear from dropping them again.
            final Inside inside = players.remove(leaver.getUUID());
            if (inside != null && mine(leaver)) {
                VoidBodies.releasePlayer(leaver, inside.entry);
            }
        }

        void crack() {
            // Runs once; the flag makes repeated calls from tick, endEarly and tearDown harmless.
            if (crackLeft) {
                return;
            }
            crackLeft = true;
            anchor.crackNow();
            for (final Map.Entry<UUID, Inside> entry : players.entrySet()) {
                entry.getValue().held = false;
                if (level.getPlayerByUUID(entry.getKey()) instanceof final ServerPlayer player && mine(player)) {
                    // Owned, present players are restamped as members that are neither held nor
                    // the caster. Clearing held on every Inside keeps setHeld's change test in
                    // step.
                    VoidBody.set(player, body(true, false, false));
                }
            }
            for (final int id : allyFrozen) {
                if (allies.get(id) != null) {
                    TickFreeze.release(allies.get(id));
                }
            }
            // Frozen allies are thawed and the set emptied, so letAllyGo at clear does not release
            // them a second time.
            allyFrozen.clear();
            VoidFx.closing(level, centre, anchor);
            // The caster is looked up server-wide, so the sync happens on any level as long as
            // they are online.
            if (level.getServer().getPlayerList().getPlayer(caster) instanceof final ServerPlayer limitless) {
                // Resync the caster's power state now that the field is down.
                PowerService.sync(limitless);
            }
        }

        void clear(final MinecraftServer server) {
            // Set first, so floatMembers stops from the next tick. Removing the zone ends the
            // VoidRules protections there.
            levelsRestored = true;
            VoidZones.remove(false, anchor.getId());
            VoidFx.closed(level, centre);
            for (final Map.Entry<UUID, Inside> entry : players.entrySet()) {
                final ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                // Ownership is tested only for online players; an offline one (null) goes straight
                // to dropPlayer by UUID.
                if (player != null && !mine(player)) { // another field took their body — not ours to release
                    continue;
                }
                if (player != null && player.level() == level && player.isAlive()) {
                    VoidBodies.releasePlayer(player, entry.getValue().entry);
                } else {
                    VoidBodies.dropPlayer(entry.getKey(), player);
                }
            }
            players.clear();
            for (final LivingEntity ally : allies.values()) {
                letAllyGo(ally);
            }
            allies.clear();
        }

        /** Mobs are released after players and allies, back at their entry points. */
        void releaseMobs() {
            // Runs 20 ticks after clear, so mobs are still caught while players and allies are
            // being released.
            gravityRestored = true;
            for (final LivingEntity mob : mobs.values()) {
                if (mine(mob)) {
                    VoidBodies.releaseMob(mob, mobEntry.getOrDefault(mob.getId(), mob.position()));
                } else {
                    // Another field owns this mob's body now; only thaw it.
                    TickFreeze.release(mob);
                }
            }
            mobs.clear();
        }

        /**
         * Runs whatever stages are left, in tick order, then discards the anchor. Only server
         * shutdown calls it.
         */
        void tearDown(final MinecraftServer server) {
            if (!crackLeft) {
                crack();
            }
            if (!levelsRestored) {
                clear(server);
            }
            if (!gravityRestored) {
                releaseMobs();
            }
            anchor.discard();
        }
    }
}
