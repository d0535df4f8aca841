package com.fensaro.awakened.client.graviton.move;

import com.fensaro.awakened.client.AbilityKeyInput;
import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.content.graviton.GravityWellMotion;
import com.fensaro.awakened.content.graviton.GravityWellPlanet;
import com.fensaro.awakened.content.graviton.GravityWellVisual;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.net.ActivateAbilityPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The gravity well on the local player, client-predicted: every tick it runs
 * {@link GravityWellMotion#step} locally and tells the server when the flight closes.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class GravityWellClient {
    /** Looping clip names declared in {@link #declareClips()}. */
    public static final String ANIM_DIVE = "gravity_well_dive";

    public static final String ANIM_HOVER = "gravity_well_hover";

    /** Ticks to wait for the server to sync an opening's planet before rolling one locally. */
    private static final int PLANET_WAIT = 8;

    /** Ticks after opening before the server's live flag is checked. */
    private static final int CONFIRM_TICKS = 10;

    /** Ticks after a flight ended during which the local visual state is still used. */
    private static final int LOCAL_AFTERGLOW = 40;

    /** Speed band of the FOV widening, blocks/tick, and its largest extra factor. */
    private static final double FOV_FROM = 0.4;
    private static final double FOV_FULL = 2.4;
    private static final float FOV_MAX = 0.12F;

    /** The active well point, or null when no flight runs. */
    private static Vec3 well;

    /** Ticks since the current well opened. */
    private static int age;

    /** Number of wells opened in a row while the previous one was still active. */
    private static int chain;

    /** True once the player reached the well. */
    private static boolean arrived;

    /** Locally predicted visual state. */
    private static GravityWellVisual visual = GravityWellVisual.NONE;

    /** Ticks since the last flight ended. */
    private static int sinceEnd = Integer.MAX_VALUE;

    /** The current target while flying toward the well; null otherwise. */
    private static GravityWellMotion.Target aim;

    /** Smoothed extra FOV factor. */
    private static float fov;

    /** Ticks left to wait for the synced planet of the current opening. */
    private static int awaitPlanet;

    /** The opens counter the synced visual must show for its planet to belong to the current opening. */
    private static int expectOpens;

    private GravityWellClient() {}

    /** Declares the gravity well animation clips. */
    public static void declareClips() {
        AwakenedAnimations.holdLoop(AwId.of(ANIM_DIVE), p -> {
            var v = GravityWellVisual.of(p);
            return v.live() && !v.arrived() && !p.onGround();
        });
        AwakenedAnimations.holdLoop(AwId.of(ANIM_HOVER), p -> {
            var v = GravityWellVisual.of(p);
            return v.live() && v.arrived() && !p.onGround();
        });
        AwakenedAnimations.vanillaFirstPerson(AwId.of(ANIM_DIVE), p -> false);
        AwakenedAnimations.vanillaFirstPerson(AwId.of(ANIM_HOVER), p -> false);
        AwakenedAnimations.vanillaFirstPerson(AwId.of("gravity_well_land"), p -> false);
    }

    /**
     * The visual state for a player: the local prediction for the local player during and shortly after
     * a flight, the synced state otherwise.
     */
    public static GravityWellVisual visualFor(Player p) {
        // The local prediction also covers LOCAL_AFTERGLOW ticks after a flight ends, so dive and
        // hover state stays consistent until the synced state has caught up. After that window the
        // synced state is used again.
        return p == Minecraft.getInstance().player && (well != null || sinceEnd < LOCAL_AFTERGLOW)
                ? visual
                : GravityWellVisual.of(p);
    }

    /** Where the current flight wants to arrive, or null (arrived, closed, or nothing found). */
    public static GravityWellMotion.Target aim() {
        return aim;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        // With no player the slot is -1, so the early return below also guards every later use of
        // p.
        int slot = p == null ? -1 : OwnAbilityKey.slot("gravity_well");
        // Cleared every tick and set again only while flying toward an unreached well, so a stale
        // target never outlives the flight.
        aim = null;
        if (slot < 0) { // no usable gravity well ability: drop any local flight
            if (well != null) end(1);
            // MAX_VALUE stands for "no recent flight", which keeps visualFor on the synced state.
            sinceEnd = Integer.MAX_VALUE;
            fov = 0F;
            return;
        }
        // Stops at MAX_VALUE so the counter never wraps negative, which would look like a flight
        // that just ended.
        if (sinceEnd < Integer.MAX_VALUE) sinceEnd++;
        // Runs before press, so the wait set by a press this tick is first checked on the next
        // tick.
        learnPlanet(p);
        if (AbilityKeyInput.pressedFor(slot)) press(p, slot);
        // Runs even without a well, so the FOV eases back to zero after a flight.
        tickFov(p);
        if (well == null) return;

        age++;
        boolean sneak = mc.options.keyShift.isDown() && mc.screen == null;
        boolean blocked = p.isInLava() || p.isPassenger() || p.isSpectator()
                || p.getAbilities().flying || p.isFallFlying();
        // Any of these ends the flight locally and tells the server. This includes landing after
        // having arrived.
        if (sneak || blocked || age > GravityWellMotion.LIFE.getI() || (arrived && p.onGround())) {
            close(p, slot);
            return;
        }
        // after the confirm window, stop once the server no longer reports the well
        if (age > CONFIRM_TICKS && !GravityWellMotion.serverLive(p)) {
            // The server already dropped the well, so it ends locally without sending a close.
            end(1);
            return;
        }
        if (!arrived && GravityWellMotion.arrived(p.position(), well)) {
            arrived = true;
            visual = visual.arrived(true);
        }
        Vec3 v = p.getDeltaMovement();
        // The predicted velocity replaces the player's own each tick while the well is active.
        p.setDeltaMovement(GravityWellMotion.step(p.position(), v, well, p.onGround(), p.isInWater(), arrived, chain));
        p.resetFallDistance(); // no fall damage from the flight
        if (!arrived) aim = GravityWellMotion.target(p).orElse(null);
    }

    /** Opens a well at the aimed target, or closes an arrived one. */
    private static void press(LocalPlayer p, int slot) {
        // A press while hovering at the well closes it instead of opening another.
        if (well != null && arrived) {
            close(p, slot);
            return;
        }
        var state = ClientPowerState.get();
        // This is only a local guess used for prediction. The server makes its own stamina check
        // on the activation payload.
        boolean affordable = state.infiniteStamina() || state.stamina() >= 7.0F;
        var target = GravityWellMotion.target(p);
        // the press always reaches the server, which decides for itself
        send(new ActivateAbilityPayload(slot));
        // When the press is unaffordable or has no target, it is sent but not predicted.
        if (!affordable || target.isEmpty()) return;
        if (p.isPassenger() || p.getAbilities().flying || p.isFallFlying()) return;
        chain = well != null ? chain + 1 : 0; // previous well still alive: this press chains
        well = target.get().point();
        visual = visual.opened(target.get(), chain, p.position(), -1);
        // If the previous opening's planet is still pending, the server counter may not show it
        // yet, so counting continues from the last expected value. Example: synced opens 3 gives
        // 4; a second press within the wait gives 5.
        expectOpens = GravityWellVisual.bump(
                awaitPlanet > 0 ? expectOpens : GravityWellVisual.of(p).opens());
        awaitPlanet = PLANET_WAIT;
        age = 0;
        arrived = false;
        // hop off the ground so the flight does not start in ground contact
        if (p.onGround()) {
            Vec3 v = p.getDeltaMovement();
            p.setDeltaMovement(v.x, Math.max(v.y, GravityWellMotion.HOP.get()), v.z);
        }
    }

    /**
     * Takes the planet from the synced state once it belongs to the current opening; rolls one locally
     * when the wait runs out.
     */
    private static void learnPlanet(LocalPlayer p) {
        if (awaitPlanet <= 0) return;
        var synced = GravityWellVisual.of(p);
        // A different opens count means the synced planet belongs to an older opening.
        if (synced.opens() != expectOpens || !GravityWellPlanet.known(synced.planet())) {
            // Once the wait runs out unanswered, a locally rolled planet is used instead.
            if (--awaitPlanet == 0)
                visual = visual.withPlanet(GravityWellPlanet.roll(p.getRandom(), -1));
            return;
        }
        visual = visual.withPlanet(synced.planet());
        awaitPlanet = 0;
    }

    /** Ends the flight locally and asks the server to close the well. */
    private static void close(LocalPlayer p, int slot) {
        // The end kind reflects the position at close time: 0 only if still at the well.
        end(GravityWellMotion.arrived(p.position(), well) ? 0 : 1);
        send(new AbilityActionPayload(slot, 110));
    }

    /** Ends the local flight; {@code kind} is 0 when it ended at the well, 1 otherwise. */
    private static void end(int kind) {
        well = null;
        visual = visual.ended(kind);
        sinceEnd = 0;
    }

    /** Eases the FOV widening toward a value that grows with flight speed. */
    private static void tickFov(LocalPlayer p) {
        float target = 0F;
        if (well != null && !arrived) {
            double speed = p.getDeltaMovement().length();
            // Example: speed 1.4 gives (1.4 - 0.4) / 2.0 = 0.5, so 0.06 extra. Speed 0.4 or less
            // gives 0; 2.4 or more gives the full 0.12.
            target = FOV_MAX * (float) Mth.clamp((speed - FOV_FROM) / (FOV_FULL - FOV_FROM), 0, 1);
        }
        // Moves a quarter of the way each tick. Example: from 0.12 to a target of 0 gives 0.09,
        // then 0.0675.
        fov += (target - fov) * 0.25F;
    }

    @SubscribeEvent
    public static void onComputeFov(ComputeFovModifierEvent event) {
        // Skips the tiny residue left by easing. Only the local player's FOV is widened.
        if (fov > 0.001F && event.getPlayer() == Minecraft.getInstance().player) {
            event.setNewFovModifier(event.getNewFovModifier() * (1F + fov));
        }
    }

    private static void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
