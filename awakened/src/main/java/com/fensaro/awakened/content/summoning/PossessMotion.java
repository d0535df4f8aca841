package com.fensaro.awakened.content.summoning;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.phys.Vec3;

/**
 * Drives a possessed mob's body by hand, in the way that fits the kind of mob:
 *
 * <ul>
 *   <li>Land walkers step over blocks and fall with gravity.</li>
 *   <li>Swimmers move freely in water and crawl slowly out of it (fish and squid flop).</li>
 *   <li>Flyers move freely through the air, with a sprint burst.</li>
 *   <li>Striders move freely in lava.</li>
 *   <li>Creepers walk but never sprint.</li>
 * </ul>
 *
 * Walk speed is read from the mob's movement-speed attribute and scaled by a flat factor. Flyers read their
 * flying-speed attribute where they have one; several species use fixed flight or swim speeds.
 */
public final class PossessMotion {
    // ── Tunables ──

    /** Global multiplier on how fast possessed mobs walk. */
    private static final double SPEED_MULT = 1.0;
    /** Per-tick downward pull. */
    private static final double GRAVITY = 0.08;
    /** Per-tick drag. */
    private static final double DRAG = 0.98;
    /** Multiplier folded into flight speed derived from attributes. */
    private static final double FLIGHT_FEEL = 1.0;
    /** Speed multiplier while sprinting in free movement (flying or swimming). */
    private static final double SPRINT_FLY_MULT = 1.6;
    /** Upward velocity added while jump is held in free movement ({@code m/tick}). */
    private static final double FLY_ASCEND = 0.3;
    /** Factor applied to a chicken's fall speed. */
    private static final double FLUTTER_FALL = 0.6;
    /** Speed striders move at in lava ({@code m/tick}). */
    private static final double STRIDER_LAVA_SPEED = 0.1;
    /** Fish flop hop takeoff velocity when beached on land. */
    private static final double FLOP_HOP = 0.42;
    /** Fraction of swim speed a swimmer crawls at on land. */
    private static final double BEACHED_CRAWL = 0.35;
    /** Fixed walk speed of charge mounts ({@code m/tick}). */
    private static final double HORSE_SPEED = 0.34;
    /** Charge mount hop velocity with no charge. */
    private static final double HORSE_JUMP_MIN = 0.42;
    /** Charge mount hop velocity at full charge. */
    private static final double HORSE_JUMP_MAX = 0.9;
    /** Charge gained per tick while jump is held. */
    private static final double JUMP_CHARGE_RATE = 0.06;

    private PossessMotion() {
    }

    // Vertical velocity kept across ticks, per side and entity id.
    private static final Map<Integer, Double> VY_CLIENT = new ConcurrentHashMap<>();
    /**
     * Each side keeps its own maps, so client and server integrate separately and never overwrite
     * each other's values when both run in one process. Entries stay until clearVertical or
     * clearVerticalClient removes them.
     */
    private static final Map<Integer, Double> VY_SERVER = new ConcurrentHashMap<>();
    /** Client-side charge built up for a rideable's hop ({@code [0,1]} while jump is held on the ground). */
    private static final Map<Integer, Double> JUMP_CLIENT = new ConcurrentHashMap<>();
    /** The server's view of the same charge. */
    private static final Map<Integer, Double> JUMP_SERVER = new ConcurrentHashMap<>();

    /** Drops the stored vertical velocity and jump charge for a mob on its own side. */
    public static void clearVertical(final Mob mob) {
        // Only the maps for the mob's own side are cleared; the other side keeps its stored
        // values.
        final boolean client = mob.level().isClientSide();
        (client ? VY_CLIENT : VY_SERVER).remove(mob.getId());
        (client ? JUMP_CLIENT : JUMP_SERVER).remove(mob.getId());
    }

    /** Drops the client-side vertical velocity and jump charge by entity id. */
    public static void clearVerticalClient(final int entityId) {
        VY_CLIENT.remove(entityId);
        JUMP_CLIENT.remove(entityId);
    }

    /** True for the mounts that charge a hop instead of jumping straight away. */
    public static boolean isChargeMount(final Mob mob) {
        final EntityType<?> t = mob.getType();
        return t == EntityType.HORSE || t == EntityType.DONKEY || t == EntityType.MULE
            || t == EntityType.SKELETON_HORSE || t == EntityType.ZOMBIE_HORSE;
    }

    /** The client-side hop charge currently held. {@code 0} while not charging. */
    public static double jumpCharge(final Mob mob) {
        // Reads the client map only, so on the server this returns the client's charge, which is
        // normally 0.
        return JUMP_CLIENT.getOrDefault(mob.getId(), 0.0);
    }

    /** Creepers walk but cannot sprint. */
    public static boolean isSprintable(final Mob mob) {
        // Same result as canSprint.
        return canSprint(mob);
    }

    /** Creepers walk but cannot sprint. */
    public static boolean canSprint(final Mob mob) {
        return !(mob instanceof Creeper);
    }

    /** Species that move freely through the air rather than fall under gravity. */
    public static boolean isFlyer(final Mob mob) {
        // step checks this before the lava and water cases, so a flyer in water still moves freely
        // at flight speed.
        return mob instanceof FlyingAnimal || mob instanceof Bat || mob instanceof Ghast || mob instanceof Phantom
            || mob instanceof Vex || mob instanceof Blaze
            || mob.getNavigation() instanceof FlyingPathNavigation
            || mob.getMoveControl() instanceof FlyingMoveControl;
    }

    /** Mobs that swim rather than walk. */
    public static boolean isSwimmer(final Mob mob) {
        return mob.getNavigation() instanceof WaterBoundPathNavigation
            || mob.getNavigation() instanceof AmphibiousPathNavigation
            || mob.getType() == EntityType.SQUID || mob.getType() == EntityType.GLOW_SQUID;
    }

    /** Mobs whose fall is slowed (chickens). */
    private static boolean flutters(final Mob mob) {
        return mob.getType() == EntityType.CHICKEN;
    }

    /** Mobs that flop and hop when beached on land. */
    private static boolean flopsWhenBeached(final Mob mob) {
        final EntityType<?> t = mob.getType();
        return t == EntityType.COD || t == EntityType.SALMON || t == EntityType.PUFFERFISH
            || t == EntityType.TROPICAL_FISH || t == EntityType.TADPOLE || t == EntityType.SQUID
            || t == EntityType.GLOW_SQUID;
    }

    /** Per-species flight speed. */
    private static double flightSpeed(final Mob mob) {
        final EntityType<?> type = mob.getType();
        if (type == EntityType.PHANTOM) {
            return 0.80;
        }
        if (type == EntityType.VEX) {
            return 0.45;
        }
        if (type == EntityType.BAT) {
            return 0.35;
        }
        if (type == EntityType.GHAST) {
            return 0.10;
        }
        if (type == EntityType.BLAZE) {
            return 0.06;
        }
        final AttributeInstance flying = mob.getAttribute(Attributes.FLYING_SPEED);
        if (flying != null) {
            // Example: a flying speed of 0.4 gives 0.4 * 0.2 = 0.08. Results are clamped to [0.06,
            // 1.0].
            return Mth.clamp(flying.getValue() * 0.2 * FLIGHT_FEEL, 0.06, 1.0);
        }
        // Without a flying-speed attribute, derive the flight speed from the walk speed.
        final AttributeInstance move = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        final double walk = move != null ? move.getValue() : 0.25;
        // Example: the 0.25 fallback gives 0.25 * 0.35 = 0.0875, within the [0.06, 0.6] clamp.
        return Mth.clamp(walk * 0.35 * FLIGHT_FEEL, 0.06, 0.6);
    }

    /** Swim speed per species. */
    private static double swimSpeed(final Mob mob) {
        final EntityType<?> type = mob.getType();
        if (type == EntityType.DOLPHIN) {
            return 0.22;
        }
        if (type == EntityType.GUARDIAN) {
            return 0.13;
        }
        if (type == EntityType.ELDER_GUARDIAN) {
            return 0.10;
        }
        if (type == EntityType.SQUID || type == EntityType.GLOW_SQUID) {
            return 0.12;
        }
        if (type == EntityType.AXOLOTL) {
            return 0.13;
        }
        if (type == EntityType.TURTLE) {
            return 0.07;
        }
        if (type == EntityType.TADPOLE) {
            return 0.08;
        }
        if (type == EntityType.COD || type == EntityType.TROPICAL_FISH) {
            return 0.07;
        }
        if (type == EntityType.SALMON) {
            return 0.08;
        }
        if (type == EntityType.PUFFERFISH) {
            return 0.06;
        }
        final AttributeInstance move = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        final double walk = move != null ? move.getValue() : 0.7;
        // Example: the 0.7 fallback gives 0.7 * 0.18 = 0.126, within the [0.05, 0.25] clamp.
        return Mth.clamp(walk * 0.18, 0.05, 0.25);
    }

    /** How hard this mob jumps, in blocks per tick: its jump-strength attribute, or {@code 0.42} without one. */
    public static double jumpVelocity(final Mob mob) {
        final AttributeInstance jump = mob.getAttribute(Attributes.JUMP_STRENGTH);
        return jump != null ? jump.getValue() : 0.42;
    }

    /** One tick of body physics: set facing and move. */
    public static void step(
        final Mob mob,
        final float yaw,
        final float pitch,
        final float forward,
        final float strafe,
        final boolean jump,
        final boolean sprint
    ) {
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
        mob.setYHeadRot(yaw);
        // Phantoms take the pitch with its sign flipped.
        mob.setXRot(mob instanceof Phantom ? -pitch : pitch);

        // Order matters: flyers first, then striders in lava, then anything fully under water or
        // swimmers in any water. A non-swimmer that is submerged also free-moves at its swim
        // speed.
        if (isFlyer(mob)) {
            freeMove(mob, yaw, pitch, forward, strafe, jump, flightSpeed(mob), sprint);
        } else if (mob.getType() == EntityType.STRIDER && mob.isInLava()) {
            freeMove(mob, yaw, pitch, forward, strafe, jump, STRIDER_LAVA_SPEED, sprint);
        } else if (mob.isUnderWater() || (isSwimmer(mob) && mob.isInWater())) {
            freeMove(mob, yaw, pitch, forward, strafe, jump, swimSpeed(mob), sprint);
        } else {
            groundStep(mob, yaw, forward, strafe, jump, sprint);
        }

        if (mob.level().isClientSide()) {
            // Limb animation is only updated on the client.
            mob.calculateEntityAnimation(false);
        }
    }

    /** Walker/beached: WASD onto the ground, gravity by hand, Space jumps or flops. */
    private static void groundStep(
        final Mob mob,
        final float yaw,
        final float forward,
        final float strafe,
        final boolean jump,
        final boolean sprint
    ) {
        final float yawRad = yaw * Mth.DEG_TO_RAD;
        final double sin = Mth.sin(yawRad);
        final double cos = Mth.cos(yawRad);
        // Yaw 0 with forward 1 gives (0, 0, 1). Yaw 90 with forward 1 gives (-1, 0, 0).
        Vec3 wish = new Vec3(strafe * cos - forward * sin, 0, forward * cos + strafe * sin);
        // Near-zero input is left unnormalized, so no input means no movement. Diagonal input such
        // as (1, 1) is cut to unit length so it is no faster than straight input.
        if (wish.lengthSqr() > 1.0e-4) {
            wish = wish.normalize();
        }
        // Sprinting needs forward input; backing up or strafing alone never sprints.
        mob.setSprinting(sprint && forward > 0.0F && canSprint(mob));
        // Charge mounts walk at a fixed speed; swimmers crawl on land at a fraction of their swim speed.
        final double speed = isChargeMount(mob)
            ? HORSE_SPEED
            : isSwimmer(mob) ? swimSpeed(mob) * BEACHED_CRAWL : mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * SPEED_MULT;
        final Vec3 horizontal = wish.scale(speed);

        // Advance gravity ourselves, on the side that moves the mob. verticalCollision means a block stopped our
        // fall.
        final Map<Integer, Double> vyMap = mob.level().isClientSide() ? VY_CLIENT : VY_SERVER;
        final boolean grounded = mob.onGround() || mob.verticalCollisionBelow;
        // The first tick with no stored value starts from the mob's current vertical motion. From
        // rest: (0 - 0.08) * 0.98 = -0.0784.
        double vy = vyMap.getOrDefault(mob.getId(), mob.getDeltaMovement().y) - GRAVITY;
        vy *= DRAG;
        if (isChargeMount(mob)) {
            vy = chargeJump(mob, grounded, jump, vy);
        } else if (grounded && flopsWhenBeached(mob)) {
            // A grounded flopper hops on every grounded tick, whether or not jump is held.
            vy = FLOP_HOP;
        } else if (grounded && jump) {
            vy = jumpVelocity(mob);
            // Flutterers fall slower
        } else if (vy < 0 && flutters(mob)) {
            // Only downward speed is scaled. Because it is applied every falling tick, the fall
            // settles well below normal speed.
            vy *= FLUTTER_FALL;
        }
        mob.setDeltaMovement(horizontal.x, vy, horizontal.z);
        mob.move(MoverType.SELF, mob.getDeltaMovement());
        // Any vertical collision, floor or ceiling, zeroes the stored speed. Without this a
        // ceiling hit would keep pushing upward.
        if (mob.verticalCollision) {
            vy = 0.0;
        }
        // Store vertical velocity for the *next* integration step.
        vyMap.put(mob.getId(), vy);
    }

    /**
     * Hold jump on the ground to build the hop, release to burst. The burst is returned as the vertical velocity
     * instead of being written straight onto the mob, so each side computes it from its own charge.
     */
    private static double chargeJump(final Mob mob, final boolean grounded, final boolean jump, final double gravityVy) {
        final Map<Integer, Double> jumpMap = mob.level().isClientSide() ? JUMP_CLIENT : JUMP_SERVER;
        double charge = jumpMap.getOrDefault(mob.getId(), 0.0);
        double vy = gravityVy;
        // Leaving the ground drops any charge, so a hop can only start from the ground.
        if (!grounded) {
            charge = 0.0; // no half-charged leap off a ledge
        } else if (jump) {
            charge = Math.min(1.0, charge + JUMP_CHARGE_RATE); // ~17 ticks to full
        } else if (charge > 0.0) {
            // Scales from the base hop at no charge up to the maximum at full charge.
            vy = HORSE_JUMP_MIN + (HORSE_JUMP_MAX - HORSE_JUMP_MIN) * charge;
            charge = 0.0;
        }
        jumpMap.put(mob.getId(), charge);
        return vy;
    }

    /** Fly / swim: 3-D camera-aimed free movement. */
    private static void freeMove(
        final Mob mob,
        final float yaw,
        final float pitch,
        final float forward,
        final float strafe,
        final boolean jump,
        final double baseSpeed,
        final boolean sprint
    ) {
        final float yawRad = yaw * Mth.DEG_TO_RAD;
        final float pitchRad = pitch * Mth.DEG_TO_RAD;
        final double sinY = Mth.sin(yawRad);
        final double cosY = Mth.cos(yawRad);
        final double cosP = Mth.cos(pitchRad);
        final double sinP = Mth.sin(pitchRad);
        // Positive pitch looks down, so the vertical part is -sin(pitch). Pitch 90 gives (0, -1,
        // 0).
        final Vec3 look = new Vec3(-sinY * cosP, -sinP, cosY * cosP);
        final Vec3 right = new Vec3(cosY, 0, sinY);
        Vec3 wish = look.scale(forward).add(right.scale(strafe));
        if (wish.lengthSqr() > 1.0e-4) {
            wish = wish.normalize();
        }
        final double speed = baseSpeed * (sprint && canSprint(mob) ? SPRINT_FLY_MULT : 1.0);
        Vec3 vel = wish.scale(speed);
        // The ascent is added after speed scaling, so it is the same with or without sprint.
        // Descent comes only from pitching down.
        if (jump) {
            vel = vel.add(0, FLY_ASCEND, 0);
        }
        mob.setDeltaMovement(vel);
        // There is no gravity or carried momentum here. Velocity is replaced each tick, so
        // releasing input stops the mob at once.
        mob.move(MoverType.SELF, vel);
        // Resetting the fall distance each tick keeps a flight or swim from counting as a fall
        // when the mob lands.
        mob.resetFallDistance();
        clearVertical(mob); // ground physics starts fresh after free movement
    }
}
