package com.fensaro.awakened.client;

import com.fensaro.awakened.client.render.VelocityFirstPersonCharge;
import com.fensaro.awakened.client.render.VelocityTunnelTubeRenderer;
import com.fensaro.awakened.content.velocity.Downstep;
import com.fensaro.awakened.content.velocity.SpeedTunnelAbility;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.PhaseState;
import com.fensaro.awakened.core.data.VelocityVisual;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side wiring for the Velocity power: the phase fog source, the run and bolt-hold animations and pose
 * modifiers, the Velocity client subsystems, and a per-tick update of the local player's phase, step-down, run pose,
 * HUD chime, wind sound and state sounds.
 */
public final class VelocityClient {

    /** The run cycle, held while running or riding. */
    public static final String RUN_CLIP = "velocity_run";
    /** Held while charging. */
    public static final String BOLT_HOLD_CLIP = "velocity_bolt_hold";

    /**
     * At most one wind sound is tracked at a time, so a new one is not started every tick of a
     * run.
     */
    private static VelocityWindSound wind;

    private VelocityClient() {
    }

    /**
     * The timeless subsystems refresh on the Pre tick or run on the Post tick, so the order of
     * their registration here does not decide the order they run in.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(VelocityClient::onClientTick);
        // Phase fog while phasing or running a speed tunnel, coloured by the player's palette.
        PhaseState.registerClientSource(p -> VelocityVisualState.of(p).phasing() || SpeedTunnelAbility.running(p),
                p -> VelocityPalette.of(p).fog());
        // The run cycle: while running or riding.
        AwakenedAnimations.holdLoop(AwId.of(RUN_CLIP), p -> VelocityVisualState.of(p).running() || riding(p));
        // The bolt-hold pose: while charging.
        AwakenedAnimations.holdLoop(AwId.of(BOLT_HOLD_CLIP), p -> VelocityVisualState.of(p).charging());
        // The run clip in the first person, handed to vanilla arms while armsOwnFirstPerson holds.
        AwakenedAnimations.vanillaFirstPerson(AwId.of(RUN_CLIP), VelocityClient::armsOwnFirstPerson);
        // Bone overrides applied after the animation.
        AwakenedAnimations.addPoseModifier(VelocityRunPose::bone);
        AwakenedAnimations.addPoseModifier(VelocityLaneRunPose::bone);
        VelocityFirstPersonCharge.register(gameBus);
        VelocitySoundSag.register(gameBus);
        // The timeless fields as this client knows them.
        TimelessFieldClient.register(gameBus);
        // The freeze shown on the bodies it froze.
        TimelessColdBodies.register(gameBus);
        // The timeless state's cues.
        TimelessSound.register(gameBus);
        VelocityTunnelClient.register(gameBus);
        VelocityLaneTransitClient.register(gameBus);
        VelocityTunnelTubeRenderer.register(gameBus);
    }

    /**
     * Whether this player's first-person arms are handed to the run clip: while tunnelling, charging or riding.
     */
    private static boolean armsOwnFirstPerson(Player player) {
        VelocityVisual vis = VelocityVisualState.of(player);
        return vis.tunnelling() || vis.charging() || riding(player);
    }

    private static boolean riding(Player player) {
        // Because && binds tighter than ||, the lane-transit check counts only for the local
        // player. Other players ride only by their synced transit flag.
        return VelocityVisualState.of(player).transit() || player == Minecraft.getInstance().player && VelocityLaneTransitClient.active();
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer local = mc.player;
        // tunnelPhase checks for a missing player itself, so it is called unconditionally.
        tunnelPhase(local);
        if (local != null) Downstep.stepDown(local);
        VelocityRunPose.tick(mc);
        VelocityHud.tickChime(local);

        // A wind sound that has stopped is dropped, and a new one started while the local player runs without one.
        if (wind != null && wind.isStopped()) wind = null;
        boolean running = local != null && VelocityVisualState.of(local).running();
        // The old sound is cleared only once it has stopped, so a new run starts a fresh wind
        // without two playing together.
        if (running && wind == null) {
            wind = new VelocityWindSound(local);
            mc.getSoundManager().play(wind);
        }

        VelocityStateSounds.tick(mc, local);
    }

    /**
     * Sets the local player's full phase exactly while they are tunnelling.
     */
    private static void tunnelPhase(LocalPlayer local) {
        // This is set every tick, so full phase turns off on the first tick after tunnelling ends.
        if (local != null) PhaseState.setClientFull(local.getId(), VelocityVisualState.of(local).tunnelling());
    }
}
