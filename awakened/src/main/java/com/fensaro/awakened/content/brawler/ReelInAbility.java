package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Reel-In — a hook cast at up to two living targets in front of the player. Once the hook
 * strikes home the catches are damaged, interrupted and dragged to the player's feet.
 */
public final class ReelInAbility extends BrawlerAbility {
    /**
     * Animation clip ids: the hook cast, the final yank once the reel ends, and the miss when
     * nothing is picked.
     */
    private static final String CLIP_HOOK = "brawler_reel_in";
    private static final String CLIP_YANK = "brawler_reel_yank";
    private static final String CLIP_WHIFF = "brawler_reel_whiff";

    /**
     * Most catches one grasp can take; it also sizes the picked and pull lists.
     */
    private static final int LIMIT = 2;
    /** Ticks the cast rises before the hook strikes home. */
    private static final int OUT = 5;
    /** Top reel speed, blocks/tick. */
    private static final double REEL = 1.0D;
    /** A catch is closed once within this many blocks of its drop point. */
    private static final double ARRIVE = 1.0D;
    /** Give up on a reel that hangs longer than this (stuck against a doorway). */
    private static final int STALL = 20;

    /**
     * A player has an entry only while a cast is in progress, which is what makes a second press
     * do nothing.
     */
    private final Map<UUID, Grasp> grasps = playerState();

    /** One active cast-and-hold: the rod is up while at least one catch is alive. */
    private static final class Grasp {
        /** Stamina paid on the press — the whole grasp is one act, so the cost lands once. */
        final float paid;
        /** The catches chosen on the press tick, held across the rise. */
        List<LivingEntity> locked;
        /** Whether the grab has been re-picked after the first catch was lost. */
        boolean repicked;
        /** Out-phase ticks, then reel ticks. */
        int ticks;
        /** Whether the hook has struck home and the reel has begun. */
        boolean closed;
        /**
         * Catches still on the line; once the hook has closed, the grasp ends the tick this list
         * is empty.
         */
        final List<Pull> pulls = new ArrayList<>(LIMIT);

        Grasp(float paid, List<LivingEntity> locked) {
            this.paid = paid;
            this.locked = locked;
        }
    }

    private static final class Pull {
        final LivingEntity target;
        /** Direction from the player where the catch is set down. */
        final Vec3 offset;
        final Mark was;
        int ticks;

        Pull(LivingEntity target, Vec3 offset, Mark was) {
            this.target = target;
            this.offset = offset;
            this.was = was;
        }
    }

    public ReelInAbility() {
        super("brawler_reel_in", 6.0F, 7);
    }

    @Override public AbilityScaling scalingInfo() { return AbilityScaling.of().damage(3.0D).build(); }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public float staminaCost(ServerPlayer player) { return pick(player).isEmpty() ? 0f : 6F; }

    @Override
    public String activationAnimation(ServerPlayer player) {
        // A press that picked nothing stores no grasp, so it shows the miss clip.
        return grasps.containsKey(player.getUUID()) ? CLIP_HOOK : CLIP_WHIFF;
    }

    @Override
    protected boolean press(ServerPlayer player) {
        // One hook at a time — a second press while reeling is ignored.
        if (grasps.containsKey(player.getUUID())) return false;
        List<LivingEntity> picked = pick(player);
        if (picked.isEmpty()) {
            BrawlerFx.whiff(player.level(), player);
            return true;
        }
        // The cost is recorded now so a hook that closes on nothing can pass the amount paid to
        // whiff.
        grasps.put(player.getUUID(), new Grasp(effectiveCost(player), picked));
        BrawlerFx.reelStart(player.level(), player);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Grasp g = grasps.get(player.getUUID());
        // Between casts, keep retracting the rod's visual.
        if (g == null) {
            BrawlerVisualState.tickRetract(player);
            return;
        }
        if (!g.closed) {
            // With OUT = 5, ticks 1 to 4 are the rise; the tick that reaches 5 closes the hook and
            // starts dragging in that same tick.
            if (++g.ticks < OUT) {
                hookOut(player, g, g.ticks);
                return;
            }
            g.closed = true;
            close(player, g);
        }
        drag(player, g);
        // This also ends a grasp whose close found nothing, or whose catches were all unliftable,
        // on the closing tick itself.
        if (g.pulls.isEmpty()) {
            grasps.remove(player.getUUID());
            BrawlerVisualState.retract(player);
            PowerService.stopAnimation(player);
            PowerService.playAnimation(player, CLIP_YANK);
        }
    }

    /** Extends the line toward the first held catch during the later part of the rise. */
    private void hookOut(ServerPlayer player, Grasp g, int tick) {
        // The line only shows from tick OUT - 3 (2) onward, and the arm-out effect fires once, at
        // exactly that tick.
        if (tick < OUT - 3) return;
        List<LivingEntity> held = committed(player, g);
        if (held.isEmpty()) return;
        BrawlerVisualState.extend(player, held.get(0));
        if (tick == OUT - 3) BrawlerFx.reelArmOut(player.level(), player);
    }

    /** Everything still held and close enough to wind in for this grasp. */
    private List<LivingEntity> committed(ServerPlayer player, Grasp g) {
        // If the first catch can no longer be held, the grab is re-picked once so a catch
        // lost mid-cast does not leave the whole grasp with nothing to pull.
        if (!g.locked.isEmpty() && !holdable(player, g.locked.get(0)) && !g.repicked) {
            // Set before re-picking so this happens at most once per grasp, even if the new pick
            // is also empty.
            g.repicked = true;
            g.locked = pick(player);
        }
        List<LivingEntity> held = new ArrayList<>(g.locked.size());
        for (LivingEntity t : g.locked) if (holdable(player, t)) held.add(t);
        return held;
    }

    private static boolean holdable(ServerPlayer player, LivingEntity target) {
        if (!target.isAlive() || target.isRemoved()) return false;
        if (target.level() != player.level() || !Harm.allowed(player, target)) return false;
        // Leash from the eye to the box centre, compared squared to skip a square root. For a
        // 0.6-wide target it is 11.3 blocks, longer than the pick range so drift during the rise
        // does not drop it.
        double leash = 11.0D + target.getBbWidth() * 0.5D;
        return target.getBoundingBox().getCenter().distanceToSqr(player.getEyePosition()) <= leash * leash;
    }

    private void close(ServerPlayer player, Grasp g) {
        ServerLevel level = player.level();
        List<LivingEntity> caught = committed(player, g);
        if (caught.isEmpty()) {
            whiff(player, g.paid);
            return;
        }
        // The rod holds the first catch the instant the hook bites.
        BrawlerVisualState.hold(player, caught.get(0));
        List<LivingEntity> landed = new ArrayList<>(caught.size());
        boolean transition = false;
        for (int i = 0; i < caught.size(); i++) {
            LivingEntity target = caught.get(i);
            Mark was = Marks.current(target);
            float bonus = MarkBonus.of(MarkBonus.REEL_IN, was, Marks.flavour(target));
            // One transition among the catches is enough to raise the combo level.
            transition |= Marks.consumeTransition(player, target, id());
            float d = MasteryScaling.scaledDamage(3.0F, player, balanceKey(),
                    new float[]{bonus, BrawlerCombo.bonusFraction(player)});
            // Only catches the damage went through count as landed; interrupting and releasing the
            // mark happen either way.
            if (Dmg.hurtThrough(target, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), d)) landed.add(target);
            interrupt(target);
            Marks.release(target); // moving again — the old mark no longer applies
            if (BrawlerTargets.unliftable(target)) {
                // An unliftable target is not dragged; it is marked where it stands.
                arrive(player, new Pull(target, Vec3.ZERO, was));
            } else {
                // Twenty ticks, the same span as STALL, the longest a pull runs before it is
                // closed.
                BrawlerHitStop.moving(target, 20);
                // Each catch is set down beside the last so two arriving at once never stack.
                g.pulls.add(new Pull(target, dropOffset(player, i, caught.size()), was));
            }
        }
        BrawlerFx.reelHook(level, player, caught);
        if (landed.isEmpty()) return; // no hit landed
        // The first landed catch is the main hit and the rest are extras; the combo level is 3
        // after a transition and 2 otherwise.
        BrawlerCombo.abilityHit(player, landed.get(0),
                landed.subList(1, landed.size()), transition ? 3 : 2, -1);
    }

    private void drag(ServerPlayer player, Grasp g) {
        ServerLevel level = player.level();
        // The line strains while there is anything left at the hook.
        if (!g.pulls.isEmpty()) BrawlerFx.reelStrain(level, player, ++g.ticks);
        // Iteration owns the removal, so two arrivals in one tick can never corrupt the list.
        g.pulls.removeIf(p -> {
            LivingEntity t = p.target;
            // A catch that died, vanished or changed level simply drops off the line.
            if (!t.isAlive() || t.isRemoved() || t.level() != level) return true;
            // Recomputed every tick so the drop point follows the player while they move.
            Vec3 goal = player.position().add(p.offset.scale(1.8D));
            Vec3 to = goal.subtract(t.position());
            double d = to.length();
            // Because of short-circuiting, the stall counter only advances on ticks the catch is
            // still farther than ARRIVE.
            if (d <= ARRIVE || ++p.ticks >= STALL) {
                arrive(player, p);
                return true;
            }
            // d is above ARRIVE here, so the division cannot be by zero; each step is at most REEL
            // blocks and never overshoots the goal.
            Vec3 step = to.scale(Math.min(REEL, d) / d);
            // A non-airborne catch gets a touch of lift so the reel does not drag it across the floor.
            double lift = p.was == Mark.AIRBORNE ? 0.0D : 0.12D;
            Harm.setMotion(player, t, step.x, step.y + lift, step.z);
            // The drag is not a fall, so whatever height it crosses should not turn into fall
            // damage.
            t.resetFallDistance();
            BrawlerFx.reelTrail(level, player, t);
            return false;
        });
        // The rod tracks whatever is still being pulled.
        if (!g.pulls.isEmpty()) BrawlerVisualState.hold(player, g.pulls.get(0).target);
    }

    private void arrive(ServerPlayer player, Pull p) {
        // A mid-air haul lands them down; a grounded one leaves them pinned and hauled.
        boolean down = p.was == Mark.AIRBORNE;
        // Both branches last 44 ticks; only the mark and its flavour differ.
        Marks.apply(player, p.target, down ? Mark.GROUNDED : Mark.PINNED,
                down ? 44 : 44, down ? Mark.Flavour.NONE : Mark.Flavour.HAULED, id());
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The animation is stopped only if a cast was in progress.
        if (grasps.containsKey(player.getUUID())) PowerService.stopAnimation(player);
        BrawlerVisualState.clear(player);
        super.clearPlayer(player);
    }

    /** Stops what the catch was doing: item use, and for mobs navigation and aggression. */
    private static void interrupt(LivingEntity target) {
        target.stopUsingItem(); // a raised shield drops
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
            mob.setAggressive(false);
        }
    }

    /** Where a catch is set down: spread across the arc ahead, so two never share a spot. */
    private static Vec3 dropOffset(ServerPlayer player, int index, int count) {
        Vec3 flat = AimUtil.lookFlat(player);
        // With two catches this gives -14° and +14° around the look direction; a single catch sits
        // straight ahead.
        double spread = count <= 1 ? 0.0D : ((index - (count - 1) / 2.0D) * 28.0D);
        double a = Math.toRadians(spread);
        // This rotates about the vertical axis, which keeps the horizontal length, and height is
        // dropped.
        double x = flat.x * Math.cos(a) - flat.z * Math.sin(a);
        double z = flat.x * Math.sin(a) + flat.z * Math.cos(a);
        return new Vec3(x, 0.0D, z);
    }

    /**
     * The grab: the aimed catch first (or the one nearest the aim line), then at most one more
     * that sits clearly on the aim line.
     */
    private static List<LivingEntity> pick(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 eye = player.getEyePosition();
        // A catch must be harmable and leniently visible from the eye.
        Predicate<LivingEntity> ours = e -> Harm.allowed(player, e)
                && BrawlerTargets.lenientSight(player.level(), eye, e, 4.0D);

        // Everything within the throw inside the aim cone, ordered from nearest the aim line outward.
        List<LivingEntity> cone = new ArrayList<>();
        // Gathered within 10 blocks of the feet, then cut down to 8 blocks inside a 45° cone.
        for (LivingEntity e : AimUtil.livingAround(player, player.position(), 10.0D)) {
            if (BrawlerTargets.inCone(player, e, 8.0D, 45.0D) && ours.test(e)) cone.add(e);
        }
        // Sorted by descending cosine, so the entry nearest the aim line comes first.
        cone.sort(Comparator.comparingDouble(e -> -offAxis(eye, look, e)));

        // A direct ray hit within 8 blocks wins; otherwise the best-aligned cone entry stands in.
        LivingEntity aimed = AimUtil.aimedLivingEntity(player, 8.0D, ours);
        if (aimed == null && !cone.isEmpty()) aimed = cone.get(0);
        List<LivingEntity> picked = new ArrayList<>(LIMIT);
        if (aimed == null) return picked;
        picked.add(aimed);

        // Chain Pull: take a second thing ONLY if the cursor is really on it — a hook that
        // dragged someone you never meant would be a worse surprise than the one you did.
        double clearly = Math.cos(Math.toRadians(20.0D));
        for (LivingEntity e : cone) {
            if (picked.size() >= LIMIT) break;
            // The aimed catch is usually in the cone as well, so it is skipped by identity.
            if (e == aimed) continue;
            if (offAxis(eye, look, e) >= clearly) picked.add(e);
        }
        return picked;
    }

    /** Cosine of the angle between the aim and the catch — 1.0 is dead on the cursor. */
    private static double offAxis(Vec3 eye, Vec3 look, LivingEntity e) {
        Vec3 to = e.position().add(0.0D, e.getBbHeight() * 0.5D, 0.0D).subtract(eye);
        double len = to.length();
        // A target whose centre is at the eye counts as dead on rather than dividing by a
        // near-zero length.
        return len < 1.0E-4D ? 1.0D : to.scale(1.0D / len).dot(look);
    }
}
