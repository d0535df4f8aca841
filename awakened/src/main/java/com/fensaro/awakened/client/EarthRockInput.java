package com.fensaro.awakened.client;

import com.fensaro.awakened.content.earth.HoverRockEntity;
import com.fensaro.awakened.core.net.AbilityActionPayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Click claims for the geokinetic power's rock input:
 * <ul>
 *   <li>click with a live <em>steered</em> fissure → end the steer on the fault-line slot;</li>
 *   <li>click with one of the player's un-launched rocks within punch reach and roughly ahead → punch it
 *   on the rock-throw slot.</li>
 * </ul>
 */
public final class EarthRockInput {

    /** Ability-action slots. */
    private static final int ROCK_THROW_SLOT = 0;
    /**
     * These slot indices must match the power's ability slots on the server.
     */
    private static final int FAULT_LINE_SLOT = 2;

    /** Reach and horizontal aim tolerance for punching a parked rock. */
    private static final double PUNCH_DIST = 3.5;
    /**
     * A dot above 0.6 means the rock lies within about 53 degrees of the horizontal facing.
     */
    private static final double PUNCH_FLAT_DOT = 0.6;

    private EarthRockInput() {}

    public static void register() {
        ClickClaims.add(EarthRockInput::hasSteeredFissure, () -> send(FAULT_LINE_SLOT, AbilityActionPayload.DETONATE));
        ClickClaims.add(EarthRockInput::isPunchingRock, () -> send(ROCK_THROW_SLOT, AbilityActionPayload.FLING));
    }

    private static void send(int slot, int action) {
        ClientPacketDistributor.sendToServer(new AbilityActionPayload(slot, action));
    }

    /** True if a fault line is currently guided, so a click should end the steer. */
    private static boolean hasSteeredFissure() {
        ClientPowerState state = ClientPowerState.get();
        return state.awakened() && "geokinetic".equals(state.livePowerId()) && FaultSteerState.live();
    }

    /** True if one of the player's parked (un-launched) rocks is within punch reach and roughly ahead. */
    private static boolean isPunchingRock() {
        ClientPowerState state = ClientPowerState.get();
        if (!state.awakened() || !"geokinetic".equals(state.livePowerId())) return false;

        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return false;

        UUID uuid = mc.player.getUUID();
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getViewVector(1.0F);
        Vec3 flatLook = new Vec3(look.x, 0, look.z);
        // When looking nearly straight up or down there is no usable horizontal facing, so no rock
        // can count as ahead.
        if (flatLook.lengthSqr() < 1.0E-4) return false;
        flatLook = flatLook.normalize();

        // The extra block of inflation makes this a coarse prefilter. The exact reach is checked
        // from the eye below.
        AABB box = mc.player.getBoundingBox().inflate(PUNCH_DIST + 1.0);
        for (HoverRockEntity rock : mc.level.getEntitiesOfClass(HoverRockEntity.class, box,
                r -> !r.launched() && uuid.equals(r.ownerId()))) {
            Vec3 to = rock.position().subtract(eye);
            // The reach is the full 3D distance from the eye to the rock's position.
            if (to.length() > PUNCH_DIST) continue;
            Vec3 flatTo = new Vec3(to.x, 0, to.z);
            // A rock almost directly above or below the eye counts as ahead whatever the facing.
            if (flatTo.lengthSqr() < 1.0E-4 || flatTo.normalize().dot(flatLook) > PUNCH_FLAT_DOT) return true;
        }
        return false;
    }
}
