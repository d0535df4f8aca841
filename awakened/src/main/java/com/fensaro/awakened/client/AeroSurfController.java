/*
 * Runs a per-tick state machine for the Gale Winds slot, moving from IDLE to PRESSED to SURFING. A
 * press while flying, grounded, or unable to surf sends an ordinary activation. A short airborne
 * tap dashes. A hold past TAP_TICKS while falling starts surfing with AeroSurfPayload(0). Release,
 * landing, displacement or the server dropping its gliding flag ends the surf with payload 1,
 * unless the server ended it itself. While surfing or force-gliding, the client writes the
 * player's velocity each tick itself.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.aero.GaleControl;
import com.fensaro.awakened.content.aero.GaleWindsAbility;
import com.fensaro.awakened.core.net.ActivateAbilityPayload;
import com.fensaro.awakened.core.net.AeroSurfPayload;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class AeroSurfController {
    /**
     * A press released within 4 ticks counts as a tap; a hold lasting longer than that may turn
     * into surfing.
     */
    private static final int TAP_TICKS = 4;
    /**
     * Surfing ends only after 4 grounded ticks in a row, so brief ground contact does not stop it.
     */
    private static final int LAND_TICKS = 4;
    /**
     * For the first 10 ticks of a surf, a false server gliding flag is ignored, since the server's
     * echo may not have arrived yet.
     */
    private static final int SERVER_ECHO_TICKS = 10;

    private enum State {
        IDLE,
        PRESSED,
        SURFING
    }

    private static State state = State.IDLE;
    private static int pressTicks;
    /**
     * This records whether the player was airborne at press time; only an airborne press can
     * become a dash.
     */
    private static boolean dashEligible;
    private static int groundedTicks;
    private static int surfTicks;

    private AeroSurfController() {
    }

    /**
     * Also true while the server forces gliding, so the FOV effect applies then too.
     */
    public static boolean ridingLocal() {
        return state == State.SURFING || AeroClientState.forcedGliding();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            // With no player, the shared aero flags are cleared along with the local state.
            AeroClientState.reset();
            reset();
            return;
        }
        if (!player.isAlive()) {
            reset();
            return;
        }

        ClientPowerState st = ClientPowerState.get();
        boolean aero = st.awakened() && "aerokinetic".equals(st.powerId());
        int galeSlot = aero ? galeSlot(st) : -1;
        // Gale input counts only while the gale slot is the slot driving the ability keys.
        boolean galeActive = galeSlot >= 0 && galeSlot == AbilityKeyInput.drivingSlot();
        boolean down = AbilityKeyInput.heldFor(galeSlot);

        // Forced gliding is steered here even outside the state machine, unless the player is
        // displaced.
        if (aero && state != State.SURFING && AeroClientState.forcedGliding() && !displaced(player)) {
            drive(player);
        }

        // If the gale slot stops driving, a running surf is told to stop before the state resets.
        if (!galeActive) {
            if (state == State.SURFING) {
                send(new AeroSurfPayload(1));
            }
            reset();
            return;
        }

        switch (state) {
            case IDLE -> {
                if (AbilityKeyInput.pressedFor(galeSlot)) {
                    onPress(player, st, galeSlot);
                }
            }
            case PRESSED -> tickPressed(player, st, down);
            case SURFING -> tickSurfing(player, down);
        }
    }

    private static void onPress(LocalPlayer player, ClientPowerState st, int galeSlot) {
        boolean flying = AeroClientState.flying();
        boolean airborne = !player.onGround();
        // Surfing needs mastery 5 and no active flight.
        boolean canSurf = !flying && st.masteryLevel() >= 5;

        // An airborne press that can surf sends nothing yet. A grounded press that can surf both
        // activates and enters PRESSED.
        if (flying || !airborne || !canSurf) {
            send(new ActivateAbilityPayload(galeSlot));
        }
        if (canSurf) {
            state = State.PRESSED;
            pressTicks = 0;
            dashEligible = airborne;
        }
    }

    private static void tickPressed(LocalPlayer player, ClientPowerState st, boolean down) {
        pressTicks++;

        // On release, a quick press that started airborne and is still airborne and not flying
        // becomes a dash.
        if (!down) {
            if (dashEligible && pressTicks <= TAP_TICKS && !player.onGround() && !AeroClientState.flying()) {
                dash(player, st);
            }
            state = State.IDLE;
            return;
        }

        if (AeroClientState.flying()) {
            state = State.IDLE;
            return;
        }
        // Surfing starts only after the tap window, while airborne and not rising.
        if (pressTicks > TAP_TICKS && !player.onGround() && player.getDeltaMovement().y <= 0.0) {
            state = State.SURFING;
            surfTicks = 0;
            groundedTicks = 0;
            send(new AeroSurfPayload(0));
        }
    }

    private static void tickSurfing(LocalPlayer player, boolean down) {
        surfTicks++;
        groundedTicks = player.onGround() ? groundedTicks + 1 : 0;
        boolean landed = groundedTicks >= LAND_TICKS;
        boolean serverEnded = surfTicks > SERVER_ECHO_TICKS && !AeroClientState.gliding();

        if (!down || landed || serverEnded || displaced(player)) {
            // When the server already ended the surf, no stop payload is sent back.
            if (!serverEnded) {
                send(new AeroSurfPayload(1));
            }
            state = State.IDLE;
            return;
        }

        drive(player);
    }

    /**
     * Flight, riding or water takes the player out of surf control. Shared by both driving paths.
     */
    private static boolean displaced(LocalPlayer player) {
        return AeroClientState.flying() || player.isPassenger() || player.isInWater() || player.getAbilities().flying;
    }

    private static void dash(LocalPlayer local, ClientPowerState st) {
        // The boost needs 10 stamina or infinite stamina, but payload 2 is sent either way.
        boolean affordable = st.infiniteStamina() || st.stamina() >= 10.0F;
        if (affordable) {
            Vec3 look = local.getLookAngle();
            // The player's look direction, scaled by 1.7, is added to the current velocity.
            local.setDeltaMovement(local.getDeltaMovement().add(look.scale(1.7)));
        }
        send(new AeroSurfPayload(2));
    }

    private static void drive(LocalPlayer player) {
        // Ability power adds to a base multiplier of 1, e.g. 0.3 gives 1.3.
        float speedMult = 1.0f + ClientPowerState.get().abilityPower();
        player.setDeltaMovement(GaleControl.surfVelocity(player.getDeltaMovement(), player.getLookAngle(), speedMult));
    }

    private static int galeSlot(ClientPowerState st) {
        Power power = PowerRegistry.get(st.powerId());
        if (power == null) {
            return -1;
        }
        for (int slot = 0; slot < power.abilityCount(); slot++) {
            // The first ability that is a GaleWindsAbility wins; -1 means the power has none.
            if (power.ability(slot) instanceof GaleWindsAbility) {
                return slot;
            }
        }
        return -1;
    }

    private static void reset() {
        state = State.IDLE;
        pressTicks = 0;
        dashEligible = false;
        groundedTicks = 0;
        surfTicks = 0;
    }

    private static void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
