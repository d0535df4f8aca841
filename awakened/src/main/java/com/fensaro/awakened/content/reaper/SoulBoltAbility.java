package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Soul Bolt / Soul Barrage. Release:
 * <ul>
 *   <li>Quick tap → one homing wisp flung forward.</li>
 *   <li>Hold → wisps are conjured in a line in front of the reaper (more with more souls) and
 *       aimed-at creatures are selected; on release every affordable wisp is loosed at the
 *       selected targets in turn, or along the gaze if none. Damage scales with the souls'
 *       offense multiplier.</li>
 * </ul>
 */
public final class SoulBoltAbility extends Ability {
    private static final int UNLOCK = 0;
    private static final float BOLT_COST = 8f;          // stamina for a single tapped bolt

    // ---- Wisp tuning ----
    private static final float BOLT_DAMAGE = 4f;        // single tapped bolt
    private static final float VOLLEY_DAMAGE = 2.5f;    // barrage wisp before the offense multiplier
    private static final float VOLLEY_COST = 3f;        // stamina per loosed wisp
    private static final double WISP_RADIUS = 0.35;
    private static final double BOLT_SPEED = 1.7;       // blocks/tick
    private static final double VOLLEY_SPEED = 1.6;
    private static final double HOME_RANGE = 28.0;      // how far the homing lock looks
    private static final double HOME_CONE = 16.0;       // aim slack for the homing lock
    private static final double BOLT_HOMING = 0.16;     // gradual curve toward the lock
    private static final double VOLLEY_HOMING = 0.08;
    private static final int BOLT_LIFE = 60;
    private static final int VOLLEY_LIFE = 44;

    // ---- Charging ----
    private static final double SPAWN_FORWARD = 1.35;   // line in front of the reaper
    private static final double SPAWN_FWD_VARY = 0.4;
    private static final double SPAWN_HALF_WIDTH = 1.5; // total span ~3 blocks
    private static final double SPAWN_VERT_LOW = -0.5;
    private static final double SPAWN_VERT_HIGH = 0.45; // vertical range relative to the eyes
    private static final double HOVER_BOB = 0.05;
    private static final int TAP_TICKS = 6;             // tap window before becoming a hold
    private static final int CHARGE_PER_WISP = 5;
    private static final int HOVER_RENDER_INTERVAL = 2; // hover sparks every other tick
    private static final double SELECT_RANGE = 32.0;
    private static final double SELECT_CONE = 7.0;
    private static final int MAX_TARGETS = 8;

    private final Map<UUID, Hold> holds = activeState();

    public SoulBoltAbility() {
        super("soul_bolt", BOLT_COST, UNLOCK);
    }

    @Override public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }
    // Stamina is charged on release: per bolt in fireBolt, per wisp in fireVolley.
    @Override public float staminaCost(ServerPlayer player) { return 0f; }
    // No generic activation swing — the hold plays "barrage", the release "barrage_release",
    // and a tapped bolt plays "soul_bolt".
    @Override public String activationAnimation(ServerPlayer player) { return null; }

    @Override
    public boolean activate(ServerPlayer player) {
        // Only one hold per player. A second activation while one is open fails.
        if (holds.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        holds.put(player.getUUID(), new Hold());
        ReaperFx.boltCast(player.level(), AimUtil.handPosition(player));
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Hold hold = holds.get(player.getUUID());
        if (hold == null) return;
        hold.ticks++;
        // ticks is bumped first, so ticks 1–5 are the tap window and tick 6 turns it into a hold.
        if (hold.ticks < TAP_TICKS) return;   // still within the tap window
        if (!hold.charging) {
            hold.charging = true;
            PowerService.playAnimation(player, "barrage");
        }
        // Conjure wisps as the charge builds (max by soul count).
        int want = wispCount(hold.ticks, ReaperAttachments.souls(player).souls());
        // Slots are only ever appended during a hold. Existing wisps keep their lanes, and the
        // list index is the seed.
        while (hold.slots.size() < want) {
            Slot slot = newSlot(player.getRandom(), hold.slots.size());
            hold.slots.add(slot);
            ReaperFx.barrageSpark(player.level(), slotPos(player, slot, hold.ticks));
        }
        // Point at things to lock the volley onto them.
        if (hold.targets.size() < MAX_TARGETS) {
            LivingEntity aimed = AimUtil.aimedLivingSoft(player, SELECT_RANGE, SELECT_CONE,
                    e -> e != player && e.isAlive());
            if (aimed != null && hold.targets.add(aimed.getId())) ReaperFx.targetSelect(player.level(), aimed);
        }
        if (hold.ticks % HOVER_RENDER_INTERVAL == 0) {
            for (Slot slot : hold.slots) ReaperFx.barrageHover(player.level(), slotPos(player, slot, hold.ticks));
            for (int id : hold.targets) {
                // Stored ids can go stale. Only entities still present and alive get marked.
                if (player.level().getEntity(id) instanceof LivingEntity e && e.isAlive()) {
                    ReaperFx.targetMark(player.level(), e);
                }
            }
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        Hold hold = holds.remove(player.getUUID());
        if (hold == null) return;
        if (!hold.charging) {
            fireBolt(player);                 // quick tap → a single wisp
        } else {
            fireVolley(player, hold);         // charged — loose every conjured wisp
            PowerService.stopAnimation(player);
        }
    }

    /** Tap: one homing wisp flung forward, with the "soul_bolt" pose. */
    private void fireBolt(ServerPlayer player) {
        // A tap pays its cost here. Without enough stamina nothing is fired.
        if (!charge(player, BOLT_COST)) { fail(player, "awakened.feedback.no_stamina"); return; }
        ServerLevel level = player.level();
        Vec3 origin = AimUtil.handPosition(player);
        long souls = ReaperAttachments.souls(player).souls();
        float damage = MasteryScaling.scaledDamage(BOLT_DAMAGE, player, balanceKey(),
                (float) ReaperScaling.offense(souls) - 1f);
        LivingEntity target = AimUtil.aimedLivingSoft(player, HOME_RANGE, HOME_CONE, e -> e != player);
        launchWisp(player, level, origin, lookDir(player), damage, BOLT_SPEED, BOLT_HOMING, target, BOLT_LIFE);
        ReaperFx.boltCast(level, origin);
        PowerService.playAnimation(player, "soul_bolt");
    }

    /**
     * Charged release: loose as many conjured wisps as stamina affords, each from its slot
     * toward the selected targets in turn, or along the gaze if there are none.
     */
    private void fireVolley(ServerPlayer player, Hold hold) {
        int count = hold.slots.size();
        if (count == 0) return;
        PowerData data = PowerService.data(player);
        // Whole wisps only, e.g. 10 stamina and 7 wisps → 3 loosed. Infinite stamina looses all of
        // them.
        int afford = data.infiniteStamina() ? count : Math.min(count, (int) (data.stamina() / VOLLEY_COST));
        if (afford <= 0) {
            fail(player, "awakened.feedback.no_stamina");
            PowerService.stopAnimation(player);
            return;
        }
        // Charged once for exactly the loosed wisps. Unaffordable slots vanish with the hold.
        charge(player, VOLLEY_COST * afford);
        ServerLevel level = player.level();
        long souls = ReaperAttachments.souls(player).souls();
        float damage = MasteryScaling.scaledDamage(VOLLEY_DAMAGE, player, balanceKey(),
                (float) ReaperScaling.offense(souls) - 1f);
        Vec3 look = lookDir(player);
        // Resolve the selected targets once; fall back to the gaze if nothing is selected/alive.
        List<LivingEntity> targets = resolveTargets(player, hold);
        for (int i = 0; i < afford; i++) {
            // The first `afford` slots fire, in the order they were conjured.
            Vec3 origin = slotPos(player, hold.slots.get(i), hold.ticks);
            // Round robin over the targets, e.g. 5 wisps and targets A, B → A, B, A, B, A.
            LivingEntity tgt = targets.isEmpty() ? null : targets.get(i % targets.size());
            // Starts aimed at the target's centre; homing then keeps it on course.
            Vec3 dir = tgt != null ? tgt.getBoundingBox().getCenter().subtract(origin).normalize() : look;
            launchWisp(player, level, origin, dir, damage, VOLLEY_SPEED, VOLLEY_HOMING, tgt, VOLLEY_LIFE);
        }
        ReaperFx.barrageVolley(level, player.getEyePosition());
        PowerService.playAnimation(player, "barrage_release");
    }

    /** Spawn one wisp at an origin. With a target, its dir is used as an initial bias and it
     *  immediately homes onto the target; with no target it flies straight. */
    private void launchWisp(ServerPlayer player, ServerLevel level, Vec3 origin, Vec3 dir,
                            float damage, double speed, double homing, LivingEntity target, int life) {
        SoulBoltEntity wisp = new SoulBoltEntity(AwakenedEntities.SOUL_BOLT.get(), player, level);
        wisp.setPos(origin.x, origin.y, origin.z);
        wisp.configure(damage, WISP_RADIUS);
        wisp.setSpeed(speed);
        wisp.setMaxLife(life);
        if (target != null) wisp.setHoming(target, homing);
        // Sets the initial velocity to the same speed homing later holds, with no spread.
        wisp.shoot(dir.x, dir.y, dir.z, (float) speed, 0f);
        level.addFreshEntity(wisp);
    }

    /** Wisp count from the charge tick, up to the soul-tuned ceiling. */
    private static int wispCount(int ticks, long souls) {
        // One wisp at tick 6, then one more every 5 ticks, e.g. tick 26 → 1 + 20/5 = 5.
        int n = 1 + (ticks - TAP_TICKS) / CHARGE_PER_WISP;
        // maxWisps is at least 5, so the result is at least 1 whenever ticks ≥ TAP_TICKS.
        return Math.max(1, Math.min(maxWisps(souls), n));
    }

    /** Soul-scaled ceiling on the wisps a barrage can conjure: 5 at 0 souls, growing with the
     *  square root of souls, capped at 16 (~9.8k souls). */
    static int maxWisps(long souls) {
        // e.g. 900 souls → √900/9 = 3.33 → 5 + 3 = 8. The cap of 16 needs √souls ≥ 99.
        int n = 5 + (int) (Math.sqrt(souls) / 9.0);
        return Math.max(5, Math.min(16, n));
    }

    /** A wisp's lane: an offset (lat, vert, fwd) from the horizontal gaze it hovers at and flies from. */
    private record Slot(double lat, double vert, double fwd, double phase) {}

    private static Slot newSlot(RandomSource r, int seed) {
        double lat = (r.nextDouble() * 2 - 1) * SPAWN_HALF_WIDTH;   // one long line, left/right
        double vert = SPAWN_VERT_LOW + r.nextDouble() * (SPAWN_VERT_HIGH - SPAWN_VERT_LOW);
        double fwd = SPAWN_FORWARD + (r.nextDouble() * 2 - 1) * SPAWN_FWD_VARY;
        // Index-spread plus random phase keeps neighbouring wisps from bobbing in step.
        return new Slot(lat, vert, fwd, seed * 1.7 + r.nextDouble() * 6.28);
    }

    /** World position of a slot, oriented to the reaper's horizontal gaze (wisps track look). */
    private static Vec3 slotPos(ServerPlayer player, Slot slot, int ticks) {
        Vec3 look = lookDir(player);
        Vec3 fwd = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal direction, so +Z is used instead of
        // normalizing a near-zero vector.
        fwd = fwd.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : fwd.normalize();
        Vec3 right = new Vec3(fwd.z, 0, -fwd.x);   // horizontal right of the gaze
        // ±0.05 block, with a period of about 35 ticks (2π / 0.18).
        double bob = Math.sin((ticks + slot.phase) * 0.18) * HOVER_BOB;
        return player.getEyePosition()
                .add(fwd.scale(slot.fwd))
                .add(right.scale(slot.lat))
                .add(0, slot.vert + bob, 0);
    }

    /** Resolve the selected entity ids to live LivingEntities, falling back to whatever is aimed at. */
    private List<LivingEntity> resolveTargets(ServerPlayer player, Hold hold) {
        List<LivingEntity> targets = new ArrayList<>();
        for (int id : hold.targets) {
            if (player.level().getEntity(id) instanceof LivingEntity e && e.isAlive()) targets.add(e);
        }
        // With no live selection, the wider homing range and cone are used to find a single
        // target.
        if (targets.isEmpty()) {
            LivingEntity aimed = AimUtil.aimedLivingSoft(player, HOME_RANGE, HOME_CONE, e -> e != player);
            if (aimed != null) targets.add(aimed);
        }
        return targets;
    }

    private static Vec3 lookDir(ServerPlayer player) {
        return player.getLookAngle().normalize();
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The animation is only stopped if a hold was open. The Reaper's health and milestone
        // state are then cleared as well.
        if (holds.remove(player.getUUID()) != null) PowerService.stopAnimation(player);
        ReaperState.clear(player);
        super.clearPlayer(player);
    }

    /** Mutable per-cast state for one held fire. */
    private static final class Hold {
        private int ticks;
        private boolean charging;                                   // true once it became a hold, not a tap
        private final List<Slot> slots = new ArrayList<>();
        private final Set<Integer> targets = new LinkedHashSet<>();  // entity ids selected by aim
    }
}
