package com.fensaro.awakened.client;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.net.MeleeSwingPayload;
import com.fensaro.awakened.core.power.MeleeProfile;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Releases power melee profiles through the attack click. A profile is
 * consulted only while the local player is awakened, not suppressed, and the
 * active power returns one.
 *
 * The click is left to vanilla when:
 *
 *   1. an ability owns the click ({@link AbilityKeyInput#ownsClick});
 *   2. the profile requires an empty hand and the main hand holds an item;
 *   3. the crosshair is on a non-living entity;
 *   4. a block is being destroyed ({@code gameMode.isDestroying()});
 *   5. no target is acquired ({@link AimUtil#aimedLivingSoft}) within the
 *      profile's reach and cone;
 *   6. a block under the crosshair clearly stands in front of an off-centre target.
 *
 * Otherwise the click is cancelled, and unless the profile's cadence is still
 * running, the main hand swings, the attack strength ticker resets and a melee
 * swing is sent to the server.
 */
public final class PowerMeleeInput {

    /** A target within this angle of the look direction wins over a nearer block. */
    private static final double CENTRED_HALF_DEG = 12.0D;

    /// A block hit only takes precedence when it is at least this much nearer
    /// than the target's bounding-box centre.
    private static final double BLOCK_NEARER_BY = 0.5D;

    // client game time of the last swing sent by this handler
    private static long lastSwingTick = Long.MIN_VALUE;

    private PowerMeleeInput() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(PowerMeleeInput::onAttack);
    }

    private static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        // Only the attack key is handled here.
        if (!event.isAttack()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer self = mc.player;
        if (self == null || mc.level == null || self.isSpectator()) return;
        // An ability that owns the click always takes precedence over melee.
        if (AbilityKeyInput.ownsClick(mc)) return;

        MeleeProfile profile = profile(self);
        if (profile == null) return;
        if (profile.requiresEmptyHand() && !self.getMainHandItem().isEmpty()) return;
        // non-living entities under the crosshair stay vanilla's
        if (mc.hitResult instanceof EntityHitResult entityHit
                && !(entityHit.getEntity() instanceof LivingEntity)) return;
        if (mc.gameMode != null && mc.gameMode.isDestroying()) return;

        MeleeProfile.ClientAim aim = profile.clientAim();
        // Self, dead entities and spectators are never targets.
        LivingEntity target = AimUtil.aimedLivingSoft(self, mc.level, aim.reach(), aim.coneHalfDegrees(),
                candidate -> candidate != self && candidate.isAlive() && !candidate.isSpectator());
        if (target == null) return;
        if (aimingAtBlock(mc, self, target)) return;

        // every rule is decided: now take ownership of the click
        event.setCanceled(true);
        // Vanilla's swing is suppressed; the hand swings below only when the cadence allows.
        event.setSwingHand(false);
        long now = mc.level.getGameTime();
        long since = now - lastSwingTick;
        // Inside the cadence the click is still consumed, not handed to vanilla. The first swing
        // passes because now - Long.MIN_VALUE overflows to a negative value; a clock that went
        // backwards also passes.
        if (since >= 0 && since < aim.cadenceTicks()) return;
        lastSwingTick = now;

        self.swing(InteractionHand.MAIN_HAND);
        // reset the vanilla attack cooldown for this swing
        self.resetAttackStrengthTicker();
        send(MeleeSwingPayload.INSTANCE);
    }

    /** True when a block under the crosshair is clearly nearer than the target and the target is off-centre. */
    private static boolean aimingAtBlock(Minecraft mc, LocalPlayer self, LivingEntity target) {
        HitResult hit = mc.hitResult;
        // Only a block under the crosshair can block a melee target.
        if (hit == null || hit.getType() != HitResult.Type.BLOCK) return false;
        Vec3 eye = self.getEyePosition();
        Vec3 toTarget = target.getBoundingBox().getCenter().subtract(eye);
        double targetDist = toTarget.length();
        // the block must be meaningfully nearer along the ray than the target's centre
        if (eye.distanceTo(hit.getLocation()) + BLOCK_NEARER_BY >= targetDist) return false;
        if (targetDist < 0.001D) return false;
        // angle between the look direction and the eye-to-centre direction
        double cos = toTarget.scale(1.0D / targetDist).dot(self.getLookAngle().normalize());
        // cos 12° ≈ 0.978. A target 12 degrees or more off the look direction counts as
        // off-centre, so the block wins.
        return cos <= Math.cos(Math.toRadians(CENTRED_HALF_DEG));
    }

    /** The active power's melee profile, or null when not awakened, suppressed, or the power has none. */
    private static MeleeProfile profile(LocalPlayer self) {
        ClientPowerState state = ClientPowerState.get();
        if (!state.awakened() || PowerSuppression.isSuppressed(self)) return null;
        Power power = PowerRegistry.get(state.powerId());
        return power == null ? null : power.meleeProfile(self);
    }

    private static void send(MeleeSwingPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
