package com.fensaro.awakened.core.npc;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * What a caster reads about its target while the target stays in sight: what
 * they are doing with the item in their hands, whether they are shielding,
 * airborne, standing still or swinging, and how fast they are closing in.
 * Each signal records the tick it last changed, so durations are measured
 * from that change.
 */
public final class NpcRead {
    /** Blocks per tick of closing speed that counts as a rush. */
    private static final double RUSH_SPEED = 0.17;
    /** Beyond this, closing fast is just arriving fast, which reads as nothing. */
    private static final double RUSH_RANGE = 12;
    /** Below this they are not walking anywhere. */
    private static final double STILL_SPEED = 0.04;

    /** What a target is doing with the item in their hands. */
    public enum Use {
        NONE,
        /** Drawing a bow, crossbow or trident. */
        AIM,
        /** Winding up a spear. */
        CHARGE,
        /** Eating or drinking. */
        CONSUME,
        BLOCK,
        OTHER
    }

    private int now;

    private Use use = Use.NONE;
    private int useSince;
    private boolean shieldUp;
    private int shieldSince;
    private boolean airborne;
    private int airSince;
    /**
     * Set far in the past but halved, so now - landedAt stays positive and cannot overflow int.
     * For example, at now = 1000 it is 1073742824, so landedWithin and swungWithin start out
     * false.
     */
    private int landedAt = Integer.MIN_VALUE / 2;
    private int swungAt = Integer.MIN_VALUE / 2;
    private int stillSince;
    private boolean committed;
    private int committedSince;
    private double closing;
    private double distance = Double.MAX_VALUE;
    private float health = 1;
    private boolean sprinting;
    private boolean hasShield;
    private boolean seen;
    private int seenSince;

    /**
     * The *Since fields for use, shield, air and commitment are left as they are. Every duration
     * clamps to seenSince, which is set here, and reports 0 while its signal is off.
     */
    void reset(int tick) {
        now = tick;
        use = Use.NONE;
        shieldUp = false;
        airborne = false;
        landedAt = Integer.MIN_VALUE / 2;
        swungAt = Integer.MIN_VALUE / 2;
        stillSince = tick;
        committed = false;
        closing = 0;
        distance = Double.MAX_VALUE;
        health = 1;
        sprinting = false;
        hasShield = false;
        seen = false;
        seenSince = tick;
    }

    /** Refreshes the read; while the target is out of sight it is only marked unseen. */
    void update(int tick, LivingEntity self, LivingEntity target, Vec3 velocity, boolean inSight) {
        // Out of sight, every other signal keeps its last value and now stops advancing, so all
        // durations freeze until the target is seen again.
        if (!inSight) {
            seen = false;
            return;
        }
        // Regaining sight restarts the clock. Anything that began while unseen is timed from this
        // tick, not from when it really began.
        if (!seen) {
            seen = true;
            seenSince = tick;
        }
        now = tick;

        Use u = useOf(target);
        if (u != use) {
            use = u;
            useSince = tick;
        }
        boolean blocking = target.isBlocking();
        if (blocking != shieldUp) {
            shieldUp = blocking;
            shieldSince = tick;
        }
        hasShield = blocking || isShield(target.getMainHandItem().getUseAnimation().name())
                || isShield(target.getOffhandItem().getUseAnimation().name());

        // Water, ladders and riding count as grounded, so none of them starts air time or records
        // a landing.
        boolean air = !target.onGround() && !target.isInWater() && !target.onClimbable()
                && !target.isPassenger();
        if (air != airborne) {
            if (!air) {
                landedAt = tick;
            } else {
                airSince = tick;
            }
            airborne = air;
        }

        // Only a swing that has just started counts as a new attack.
        if (target.swinging && target.swingTime <= 1) {
            swungAt = tick;
        }

        double flat = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        // Being airborne keeps resetting stillness, so jumping in place never counts as standing
        // still.
        if (flat > STILL_SPEED || airborne) {
            stillSince = tick;
        }
        Vec3 in = self.position().subtract(target.position());
        double len = Math.sqrt(in.x * in.x + in.z * in.z);
        // The target's horizontal velocity projected onto the direction from the target to the
        // caster. For example, a target moving 0.2 blocks per tick straight toward the caster
        // gives 0.2, and moving straight away gives -0.2. The length guard avoids dividing by
        // nearly zero when the two stand on top of each other.
        closing = len < 0.001 ? 0 : (velocity.x * in.x + velocity.z * in.z) / len;
        distance = self.distanceTo(target);
        // Clamping the divisor to at least 1 prevents a zero max health from dividing by zero.
        health = target.getHealth() / Math.max(1, target.getMaxHealth());
        sprinting = target.isSprinting();

        // Is this person tied up in something they cannot quickly break out of.
        boolean c = consuming() || aiming() || airborne || stillTicks() >= 20 || whiffed(10);
        if (c != committed) {
            committed = c;
            committedSince = tick;
        }
    }

    private static Use useOf(LivingEntity target) {
        if (!target.isUsingItem()) {
            return Use.NONE;
        }
        String anim = target.getUseItem().getUseAnimation().name();
        return switch (anim) {
            case "BOW", "CROSSBOW", "TRIDENT" -> Use.AIM;
            case "SPEAR" -> Use.CHARGE;
            case "EAT", "DRINK" -> Use.CONSUME;
            case "BLOCK" -> Use.BLOCK;
            default -> Use.OTHER;
        };
    }

    private static boolean isShield(String anim) {
        return anim.equals("BLOCK");
    }

    public Use use() {
        return use;
    }

    /** How long the current use has held, counted no earlier than when sight was gained. */
    public int useTicks() {
        // For example, a use that began at tick 100 with sight regained at 150 reads 10 at tick
        // 160.
        return use == Use.NONE ? 0 : now - Math.max(useSince, seenSince);
    }

    public boolean aiming() {
        return use == Use.AIM;
    }

    public boolean consuming() {
        return use == Use.CONSUME;
    }

    public boolean shielded() {
        return shieldUp;
    }

    /** How long the shield has been up, or 0 if it is down. */
    public int shieldTicks() {
        return shieldUp ? now - Math.max(shieldSince, seenSince) : 0;
    }

    /** Blocking, or holding something shield-shaped in either hand. */
    public boolean hasShield() {
        return hasShield;
    }

    public boolean airborne() {
        return airborne;
    }

    public int airTicks() {
        return airborne ? now - Math.max(airSince, seenSince) : 0;
    }

    /** Touched down within the given number of ticks. */
    public boolean landedWithin(int ticks) {
        // False for the whole time they are in the air, however recently they last touched down.
        return !airborne && now - landedAt <= ticks;
    }

    /** Ticks since a fresh swing began, or a large number if they have not attacked. */
    public int swungAgo() {
        return now - swungAt;
    }

    public boolean swungWithin(int ticks) {
        return now - swungAt <= ticks;
    }

    /** Swung recently while out of melee reach. */
    public boolean whiffed(int ticks) {
        // 3.5 blocks is the melee reach used to tell a whiff from a real attack.
        return swungWithin(ticks) && distance > 3.5;
    }

    public int stillTicks() {
        return now - Math.max(stillSince, seenSince);
    }

    /** False while the target is out of sight. */
    public boolean seen() {
        return seen;
    }

    /** Blocks per tick toward the caster. Positive is them coming in. */
    public double closing() {
        return seen ? closing : 0;
    }

    /** Winding up a spear. */
    public boolean charging() {
        return use == Use.CHARGE;
    }

    /** Driving toward us, or sprinting or charging in at a lower speed. */
    public boolean rushing() {
        // A plain 0.17 blocks per tick is enough. Sprinting or spear charging lowers the bar to
        // anything above 0.1. Both only count within 12 blocks.
        return seen && distance < RUSH_RANGE
                && (closing >= RUSH_SPEED || ((sprinting || charging()) && closing > 0.1));
    }

    public boolean sprinting() {
        return sprinting;
    }

    public float healthFraction() {
        return health;
    }

    public boolean committed() {
        return committed;
    }

    public int committedTicks() {
        return committed ? now - Math.max(committedSince, seenSince) : 0;
    }
}
