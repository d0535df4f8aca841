package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.SpiderForceStopPayload;
import com.fensaro.awakened.core.net.SpiderZipPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Web Zip — a client-driven silk zip.
 *
 * <p>The client resolves the aim and drives the player's own motion; it sends one {@link SpiderZipPayload} per
 * action. The server pays the stamina cost, plays the animations, sets the tether visual and, for a ground zip,
 * suppresses fall damage for a short grace window.</p>
 *
 * <p><b>Yank:</b> aimed at a living entity or a dropped item within {@link #YANK_RANGE} blocks, the web pulls the
 * target toward the player. The pull speed depends on the target's size and health and scales with mastery, clamped
 * to a fixed band.</p>
 */
public final class WebZipAbility extends Ability {
    public static final String ID = "web_zip";
    private static final float COST = 15;
    private static final int UNLOCK = 5;
    // Ticks after a ground zip during which fall damage is cancelled while airborne.
    private static final int FALL_GRACE = 30;
    // Reach of the block ray-clip that places the tether anchor for a ground zip.
    private static final double ZIP_VISUAL_RANGE = 48;
    // Distance ahead of the eye at which the tether anchor sits for a launch zip.
    private static final double ZIP_VISUAL_AIR_DIST = 14.0;
    // Spider Yank — the pull. Speed = base * mastery / sqrt(mass), mass from size and max health, clamped to a band.
    private static final double YANK_RANGE = 48;
    private static final double YANK_BASE = 1.6;
    private static final double YANK_MIN = 0.5;   // lower clamp of the pull speed
    private static final double YANK_MAX = 3.2;   // upper clamp of the pull speed
    private static final double YANK_LIFT = 0.25; // extra upward velocity so the target clears the ground
    // Mastery multiplier: 1.0 plus this much per mastery level, capped at YANK_MASTERY_CAP.
    private static final double YANK_PER_LEVEL = 0.12;
    private static final double YANK_MASTERY_CAP = 2.0;  // maximum mastery multiplier
    private static final double YANK_ITEM_SPEED = 1.4;   // fixed pull speed for dropped items
    // Remaining fall-grace ticks per player.
    private final Map<UUID, Integer> fallGrace = playerState();

    public WebZipAbility() {
        super(ID, COST, UNLOCK);
    }

    public static float cost() {
        return COST;
    }

    /**
     * The client drives this ability, so the work arrives through handleClientZip rather than
     * through activate.
     */
    @Override
    public boolean clientDriven() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Ordinary activation never succeeds, because every zip action comes in as a payload.
        return false;
    }

    /**
     * Apply a client-declared zip action. {@link SpiderZipPayload#mode()} selects: {@code 0} = ground zip,
     * {@code 1} = launch zip, {@code 2} = the Spider Yank on {@link SpiderZipPayload#targetId()}, {@code 3} = start
     * the reel animation, {@code 4} = stop the animation and clear the tether.
     */
    public static void handleClientZip(ServerPlayer player, SpiderZipPayload payload) {
        // A null result means the slot does not resolve to this ability, and the payload is
        // dropped without feedback.
        WebZipAbility zip = SpiderClientFire.resolve(player, payload.slot(), WebZipAbility.class);
        if (zip == null) return;
        // Modes 3 and 4 only drive the animation and tether, so they neither check nor spend
        // stamina.
        if (payload.mode() == 3) {
            PowerService.playAnimation(player, "web_zip_pull");
        } else if (payload.mode() == 4) {
            PowerService.stopAnimation(player);
            SpiderVisualState.clearTether(player);
        } else if (payload.mode() == 2) {
            // The target is validated server-side.
            zip.handleYank(player, payload.targetId());
        } else {
            // Every mode other than 2, 3 and 4 runs a self-zip, and only mode 1 counts as a
            // launch, so any unrecognised mode is treated as a ground zip.
            zip.handleSelf(player, payload.mode() == 1);
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        PowerService.stopAnimation(player);
        SpiderVisualState.clearTether(player);
        super.clearPlayer(player);
    }

    /**
     * The self-zip: pay {@link #COST}, award mastery, play the animation and set the tether anchor. A ground zip
     * (not a launch) also arms the fall-damage grace. If the player can't afford it, the client is told to stop.
     */
    private void handleSelf(ServerPlayer player, boolean freeFall) {
        PowerData data = PowerService.data(player);
        if (!StaminaSystem.canAfford(data, COST)) {
            // The client has already started moving the player, so it has to be told to stop when
            // the cost can't be paid.
            PacketDistributor.sendToPlayer(player, SpiderForceStopPayload.INSTANCE);
            fail(player, "awakened.feedback.no_stamina");
            return;
        }
        // With infinite stamina nothing is deducted, but the spend time is still recorded below.
        if (!data.infiniteStamina()) data.setStamina(data.stamina() - COST);
        data.setLastSpendTime(player.level().getGameTime());
        MasterySystem.awardUse(player);
        PowerService.playAnimation(player, "web_zip");
        // Only a ground zip arms the grace, and each ground zip resets it to the full 30 ticks.
        if (!freeFall) fallGrace.put(player.getUUID(), FALL_GRACE);
        SpiderVisualState.setZip(player, false, zipAnchor(player, freeFall));
        PowerService.sync(player);
    }

    /**
     * The anchor is never null: a launch places it 14 blocks along the look vector, and a ground
     * zip uses the first block hit within 48 blocks or the ray's end if nothing is hit.
     */
    private static Vec3 zipAnchor(ServerPlayer player, boolean freeFall) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        if (freeFall) return eye.add(look.scale(ZIP_VISUAL_AIR_DIST));
        Vec3 end = eye.add(look.scale(ZIP_VISUAL_RANGE));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end;
    }

    /**
     * The <b>Spider Yank</b>: pull a living entity or dropped item within {@link #YANK_RANGE} toward the player.
     * Items get {@link #YANK_ITEM_SPEED}; living targets get {@link #yankSpeed}, plus {@link #YANK_LIFT} upward.
     * Costs {@link #COST} stamina.
     */
    private void handleYank(ServerPlayer player, int targetId) {
        ServerLevel level = player.level();
        Entity entity = level.getEntity(targetId);
        // Range is compared squared (48 * 48 = 2304) to avoid a square root.
        boolean valid = entity != null && entity.isAlive() && entity != player
                && (entity instanceof LivingEntity || entity instanceof ItemEntity)
                && Harm.allowed(player, entity) && player.distanceToSqr(entity) <= YANK_RANGE * YANK_RANGE;
        if (!valid) {
            fail(player, "awakened.spider.no_yank_target");
            return;
        }
        PowerData data = PowerService.data(player);
        // Stamina is checked only after the target is validated, so an invalid target costs
        // nothing.
        if (!StaminaSystem.canAfford(data, COST)) {
            fail(player, "awakened.feedback.no_stamina");
            return;
        }
        if (!data.infiniteStamina()) data.setStamina(data.stamina() - COST);
        data.setLastSpendTime(level.getGameTime());
        Vec3 from = entity.position();
        // The pull aims at 40% of the player's height, for example 0.72 above the feet for a
        // 1.8-tall player.
        Vec3 to = player.position().add(0, player.getBbHeight() * 0.4, 0);
        Vec3 toPlayer = to.subtract(from);
        Vec3 dir;
        // Closer than 0.01 blocks, the offset is too short to give a direction, so the target is
        // pushed opposite to the player's look instead.
        if (toPlayer.lengthSqr() < 1.0e-4) {
            dir = player.getLookAngle().scale(-1).normalize();
        } else {
            dir = toPlayer.normalize();
        }
        double speed;
        if (entity instanceof ItemEntity) {
            speed = YANK_ITEM_SPEED;
        } else {
            speed = yankSpeed((LivingEntity) entity, data.masteryLevel());
        }
        // The lift is added after scaling, so the resulting velocity can exceed YANK_MAX.
        entity.setDeltaMovement(dir.x * speed, dir.y * speed + YANK_LIFT, dir.z * speed);
        entity.hurtMarked = true;   // push the new motion to the client
        // Clears fall distance the target had already built up before the pull.
        entity.resetFallDistance();
        PowerService.playAnimation(player, "web_yank");
        SpiderFx.yankWeb(level, player, entity.getBoundingBox().getCenter());
        MasterySystem.awardUse(player);
        PowerService.sync(player);
    }

    /** The Yank pull speed: base times the mastery multiplier, divided by the square root of a mass derived from the
     *  target's bounding box and max health, clamped to [{@link #YANK_MIN}, {@link #YANK_MAX}]. */
    private static double yankSpeed(LivingEntity target, int masteryLevel) {
        // For example, a target 0.6 wide, 1.95 tall with 20 max health gives volume 0.702 and mass
        // 1.702; at mastery 0 the speed is 1.6 / 1.305, about 1.23.
        double volume = target.getBbWidth() * target.getBbWidth() * target.getBbHeight();
        // Mass is at least 1, so together with the mastery cap of 2.0 the speed is at most 1.6 *
        // 2.0 = 3.2 before clamping.
        double mass = Math.max(1.0, target.getMaxHealth() * 0.05 + volume);
        // At 0.12 per level the cap of 2.0 is reached from level 9 on (level 8 gives 1.96).
        double mastery = Math.min(YANK_MASTERY_CAP, 1.0 + masteryLevel * YANK_PER_LEVEL);
        double speed = (YANK_BASE * mastery) / Math.sqrt(mass);
        return Math.max(YANK_MIN, Math.min(YANK_MAX, speed));
    }

    @Override
    public void serverTick(ServerPlayer player) {
        tickFallGrace(player);
    }

    /**
     * Fall-damage grace: while airborne and ticks remain (up to {@link #FALL_GRACE}), reset the fall distance;
     * landing or running out ends the grace.
     */
    private void tickFallGrace(ServerPlayer player) {
        // The grace ends on the first tick the player is on the ground, including the first tick
        // after arming, and also when the count reaches zero.
        Integer left = fallGrace.get(player.getUUID());
        if (left == null) return;
        if (!player.onGround() && left > 0) {
            player.resetFallDistance();
            fallGrace.put(player.getUUID(), left - 1);
        } else {
            // Removing the entry ends the grace and keeps the map from holding finished players.
            fallGrace.remove(player.getUUID());
        }
    }
}
