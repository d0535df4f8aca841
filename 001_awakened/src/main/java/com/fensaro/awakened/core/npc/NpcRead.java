/*
 * Records what a caster observes about its target: update runs each tick and reset clears
 * everything. Each state change stamps its tick in a matching Since field. The tick accessors
 * subtract from now, using the later of that stamp and seenSince, so time spent out of sight is
 * not counted. While the target is out of sight, update only clears seen; the other fields keep
 * their last values and now stops advancing.
 */
package com.fensaro.awakened.core.npc;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** What the caster recently saw the player doing, with how long it has been. */
public final class NpcRead {

    /** Closing speed, blocks per tick, that reads as a rush. */
    private static final double RUSH_SPEED = 0.17;

    /** Past this, a fast approach is just crossing the room. */
    private static final double RUSH_RANGE = 12.0;

    /** Below this horizontal speed, the target is not moving at all. */
    private static final double STILL_SPEED = 0.04;

    /**
     * The tick of the last in-sight update, or of the last reset.
     */
    private int now;

    public enum Use { NONE, AIM, CHARGE, CONSUME, BLOCK, OTHER }

    private Use use = Use.NONE;

    private int useSince;

    private boolean shieldUp;

    private int shieldSince;

    private boolean airborne;

    private int airSince;

    // Sentinel well before tick 0, so "never" reads as long ago.
    private int landedAt = Integer.MIN_VALUE / 2;

    /**
     * Halving MIN_VALUE keeps now - swungAt from overflowing while now stays below 2^30.
     */
    private int swungAt = Integer.MIN_VALUE / 2;

    private int stillSince;

    private boolean committed;

    private int committedSince;

    private double closing;

    /**
     * Starting at MAX_VALUE keeps rushing false until the first sighting; whiffed gets the same
     * from swungAt's sentinel.
     */
    private double distance = Double.MAX_VALUE;

    private float health = 1f;

    private boolean sprinting;

    private boolean hasShield;

    private boolean seen;

    /** Tick the target came back into sight; ages count from no earlier than this. */
    private int seenSince;

    /**
     * useSince, shieldSince, airSince and committedSince are left alone, because they are only
     * read while the flag that reset clears is set.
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
        health = 1f;
        sprinting = false;
        hasShield = false;
        seen = false;
        seenSince = tick;
    }

    void update(int tick, LivingEntity self, LivingEntity target, Vec3 velocity, boolean inSight) {
        if (!inSight) {
            seen = false;
            // Returns before now is updated, so ages freeze while the target is unseen.
            return;
        }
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
        // A shield counts as held whether it is raised or carried in either hand.
        hasShield = blocking || isShield(target.getMainHandItem().getUseAnimation().name())
                || isShield(target.getOffhandItem().getUseAnimation().name());

        // Standing in water, on a ladder, or riding all count as grounded.
        boolean air = !target.onGround() && !target.isInWater()
                && !target.onClimbable() && !target.isPassenger();
        if (air != airborne) {
            if (!air) landedAt = tick;
            else airSince = tick;
            airborne = air;
        }
        // Only swingTime 0 or 1 stamps the swing, so one long swing isn't restamped every tick.
        if (target.swinging && target.swingTime <= 1) swungAt = tick;

        double flat = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        // Being airborne counts as moving, so a jump restarts the still count.
        if (flat > STILL_SPEED || airborne)
            stillSince = tick;

        // Closing speed: projection of target velocity onto the line to us.
        Vec3 in = self.position().subtract(target.position());
        double len = Math.sqrt(in.x * in.x + in.z * in.z);
        // A positive value means the target is approaching. For example, with the target at the
        // origin, self at x 10 and velocity x 0.2, the result is 0.2 * 10 / 10 = 0.2. Horizontal
        // gaps under 0.001 give 0 to avoid dividing by zero.
        closing = len < 0.001 ? 0 : (velocity.x * in.x + velocity.z * in.z) / len;
        distance = self.distanceTo(target);
        // The divisor is at least 1, so a zero max health cannot divide by zero.
        health = target.getHealth() / Math.max(1f, target.getMaxHealth());
        sprinting = target.isSprinting();

        // Committed: the target is locked into an action that can be punished.
        boolean c = consuming() || aiming() || airborne
                || stillTicks() >= 20 || whiffed(10);
        if (c != committed) {
            committed = c;
            committedSince = tick;
        }
    }

    private static Use useOf(LivingEntity target) {
        if (!target.isUsingItem()) return Use.NONE;
        // The switch matches on the enum constant name.
        String anim = target.getUseItem().getUseAnimation().name();
        return switch (anim) {
            case "EAT", "DRINK" -> Use.CONSUME;
            case "BOW", "CROSSBOW", "SPEAR" -> Use.AIM;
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

    /** Ticks the current active use has run. */
    public int useTicks() {
        // For example, if a use starts at tick 100, the target leaves sight and returns at 130,
        // and now is 140, this gives 10.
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

    public int shieldTicks() {
        return shieldUp ? now - Math.max(shieldSince, seenSince) : 0;
    }

    public boolean hasShield() {
        return hasShield;
    }

    public boolean airborne() {
        return airborne;
    }

    public int airTicks() {
        return airborne ? now - Math.max(airSince, seenSince) : 0;
    }

    public boolean landedWithin(int ticks) {
        // Stays false until the first landing, because of the sentinel.
        return !airborne && now - landedAt <= ticks;
    }

    public int swungAgo() {
        return now - swungAt;
    }

    public boolean swungWithin(int ticks) {
        return now - swungAt <= ticks;
    }

    /** A recent swing while out of melee reach. */
    public boolean whiffed(int ticks) {
        // A swing from farther than 3.5 counts as a miss.
        return swungWithin(ticks) && distance > 3.5;
    }

    public int stillTicks() {
        return now - Math.max(stillSince, seenSince);
    }

    public boolean seen() {
        return seen;
    }

    public double closing() {
        return seen ? closing : 0;
    }

    public boolean charging() {
        return use == Use.CHARGE;
    }

    public boolean rushing() {
        // A sprint or charge lowers the needed closing speed to just over 0.1. For example, at
        // distance 8, closing 0.12 counts as a rush only while sprinting.
        return seen && distance < RUSH_RANGE
                && (closing >= RUSH_SPEED || (sprinting || charging()) && closing > 0.1);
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
