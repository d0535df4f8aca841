package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.AdminScreen;
import com.fensaro.awakened.client.screen.CharacterScreen;
import com.fensaro.awakened.client.screen.CommandRulesScreen;
import com.fensaro.awakened.client.screen.RadialWheelScreen;
import com.fensaro.awakened.client.screen.ReaperAuraSliderScreen;
import com.fensaro.awakened.client.screen.SoulMenuScreen;
import com.fensaro.awakened.content.kineticcharger.MagnetPull;
import com.fensaro.awakened.content.shadow.ShadowSight;
import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.ExoVisual;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.net.AbilityFeedbackPayload;
import com.fensaro.awakened.core.net.ActivateAbilityPayload;
import com.fensaro.awakened.core.net.AeroFlightArmPayload;
import com.fensaro.awakened.core.net.AeroFlightTogglePayload;
import com.fensaro.awakened.core.net.ExoBoostPayload;
import com.fensaro.awakened.core.net.ExoDeployPayload;
import com.fensaro.awakened.core.net.ExoFlightPayload;
import com.fensaro.awakened.core.net.ExoVisorPayload;
import com.fensaro.awakened.core.net.GeoSeismicTogglePayload;
import com.fensaro.awakened.core.net.ReaperToggleAuraPayload;
import com.fensaro.awakened.core.net.ReleaseAbilityPayload;
import com.fensaro.awakened.core.net.SecondaryKeyPayload;
import com.fensaro.awakened.core.net.SetActiveSlotPayload;
import com.fensaro.awakened.core.net.VelocityGearPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-side key handling, run once per client tick. All state is static and is touched only from
 * the tick listener and the helpers it calls.
 */
public final class ClientInputHandler {
    private static boolean activateHeld;
    // Per-slot held state, and whether a quick-fired press still owes the server a release.
    private static final boolean[] slotHeld = new boolean[AwakenedKeybinds.SLOT_KEYS.length];
    private static final boolean[] slotFiring = new boolean[AwakenedKeybinds.SLOT_KEYS.length];
    // Edge-detects the vanilla attack key going down, to relay a melee click while Thunderfall is aiming.
    private static boolean attackHeld;

    // Reaper aura tap-vs-hold detection on the secondary key: below the threshold a tap toggles
    // the aura, at the threshold the aura slider opens.
    private static boolean reaperKeyHeld;
    private static int reaperHeldTicks;
    private static final int REAPER_HOLD_THRESHOLD = 6; // ~0.3s

    // Tap/hold trackers on the secondary key: Summoning (tap opens the soul menu, hold opens the
    // summon wheel) and powers that handle the secondary key themselves.
    private static final int SUMMON_HOLD_THRESHOLD = 6; // ~0.3s
    /**
     * Both trackers watch the secondary key, but the power-id chain in powerKeys ticks at most one
     * of them on any tick.
     */
    private static final KeyTapHold SUMMON_SOUL_KEY = new KeyTapHold(AwakenedKeybinds.SECONDARY_ABILITY,
            SUMMON_HOLD_THRESHOLD);
    private static final int SECONDARY_HOLD_THRESHOLD = 12; // ~0.6s
    private static final KeyTapHold SECONDARY_KEY = new KeyTapHold(AwakenedKeybinds.SECONDARY_ABILITY,
            SECONDARY_HOLD_THRESHOLD);

    // Velocity's secondary key as its gear toggle: tap = downshift one, hold past the threshold
    // = upshift, and holding on repeats the upshift at the repeat cadence.
    private static boolean velocityKeyHeld;
    private static int velocityHeldTicks;
    private static boolean velocityHoldFired;
    private static final int VELOCITY_HOLD_THRESHOLD = 10; // ~0.5s
    private static final int VELOCITY_REPEAT_TICKS = 6; // ~0.3s
    // Upshifts sent but not yet reflected in the chosen gear. VELOCITY_ACK_TICKS bounds how long
    // a repeated upshift waits for that change before it may send again.
    private static int velocityPendingUp;
    private static int velocityPendingTicks;
    /**
     * -1 matches what velocityAckTick reads with no player, so the first tick with a player counts
     * as a gear change and clears any pending upshift.
     */
    private static int velocityChosenSeen = -1;
    private static final int VELOCITY_ACK_TICKS = 10;

    private static final DoubleTap EXO_JUMP = new DoubleTap();
    private static final DoubleTap EXO_SPRINT = new DoubleTap();
    // Aerokinetic: double-tap Space toggles flight, gated client-side on arming and mastery 12.
    private static final DoubleTap AERO_SPACE = new DoubleTap();

    private ClientInputHandler() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ClientInputHandler::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        ClientPowerState state = ClientPowerState.get();
        state.clientTick();
        AwakenedAnimations.logLoadedOnce();
        Minecraft mc = Minecraft.getInstance();
        AbilityKeyInput.tick(mc);
        // With no player, every tracker is cleared so a key held into a world change cannot later
        // send a release or complete a tap.
        if (mc.player == null) {
            activateHeld = false;
            attackHeld = false;
            reaperKeyHeld = false;
            reaperHeldTicks = 0;
            velocityKeyHeld = false;
            velocityHeldTicks = 0;
            velocityHoldFired = false;
            SUMMON_SOUL_KEY.reset();
            SECONDARY_KEY.reset();
            EXO_JUMP.reset(false);
            EXO_SPRINT.reset(false);
            AERO_SPACE.reset(false);
            velocityPendingUp = 0;
            velocityPendingTicks = 0;
            velocityChosenSeen = -1;
            AbilityWheelInput.reset();
            AbilityKeyInput.reset();
            Arrays.fill(slotHeld, false);
            Arrays.fill(slotFiring, false);
            return;
        }
        // Possession and mech piloting take over the input; the other keys are drained.
        PossessCamera.clientTick();
        // Possession is checked before mech piloting and returns early, so only one of them owns
        // the input on a tick. The queued clicks are drained so they do not fire once control
        // returns.
        if (PossessCamera.handleInput()) {
            activateHeld = false;
            attackHeld = false;
            drainClicks();
            return;
        }
        StoneMechPilot.clientTick();
        if (StoneMechPilot.handleInput()) {
            activateHeld = false;
            attackHeld = false;
            drainClicks();
            return;
        }
        // activateHeld is kept here, so a key let go while frozen still sends its release on the
        // first unfrozen tick.
        if (ClientFreeze.isFrozen()) {
            drainClicks();
            return;
        }
        // The open-screen key works regardless of Awakened state.
        if (AwakenedKeybinds.OPEN_SCREEN.consumeClick() && mc.screen == null) {
            mc.setScreen(new CharacterScreen());
        }
        // Operator-gated console.
        if (AwakenedKeybinds.OPEN_ADMIN.consumeClick() && mc.screen == null && isOperator(mc)) {
            mc.setScreen(new AdminScreen());
        }
        // This runs before the awakened check. sealedPowerKeys shows feedback only for awakened
        // players.
        if (state.suppressed()) {
            // A suppressed player's power keys only produce feedback.
            sealedPowerKeys(mc, state);
        } else {
            powerKeys(mc, state);
        }

        if (!state.awakened()) {
            drainClicks();
            activateHeld = false;
            attackHeld = false;
            return;
        }

        Power power = PowerRegistry.get(state.powerId());
        int slotCount = power != null ? power.abilityCount() : 0;

        if (power != null && power.usesRadialActivate() && ClientConfig.ABILITY_WHEEL.get()) {
            // Powers using the radial activate open the ability wheel on the activate key.
            AbilityWheelInput.handle(mc, power);
            // Clearing the flag keeps activateKey from sending a stray release if the wheel
            // setting is later turned off while the key is up.
            activateHeld = false;
        } else {
            AbilityWheelInput.reset();
            activateKey(mc, state, power);
        }

        // Report a fresh attack press to the server while Thunderfall is aiming.
        boolean attackDown = mc.options.keyAttack.isDown() && mc.screen == null;
        if (attackDown && !attackHeld && state.thunderfallAiming()) {
            send(new ActivateAbilityPayload(state.activeSlot()));
        }
        // This is updated every tick, aiming or not. A press that started before aiming does not
        // count as fresh.
        attackHeld = attackDown;

        if (AwakenedKeybinds.COMBAT_MODE.consumeClick()) {
            boolean on = !ClientConfig.QUICK_KEY_MODE.get();
            ClientConfig.QUICK_KEY_MODE.set(on);
            mc.player.displayClientMessage(Component.translatable(on
                    ? "awakened.combat_mode.on" : "awakened.combat_mode.off"), true);
        }

        // Both queues are always drained. If both keys were clicked in one tick, backward wins.
        int cycleDir = 0;
        while (AwakenedKeybinds.CYCLE.consumeClick()) cycleDir = 1;
        while (AwakenedKeybinds.CYCLE_BACK.consumeClick()) cycleDir = -1;
        if (cycleDir != 0 && slotCount > 0) {
            // For example, slot 0 stepping back with 4 slots gives floorMod(-1, 4) = 3. slotCount
            // > 0 is required because floorMod throws on a zero divisor.
            int next = Math.floorMod(state.activeSlot() + cycleDir, slotCount);
            send(new SetActiveSlotPayload(next));
        }

        slotKeys(mc, power, slotCount);
    }

    /** The secondary and power-specific keys, by power id. */
    private static void powerKeys(Minecraft mc, ClientPowerState state) {
        // Reaper, velocity and summoning are matched before handlesSecondaryKey, so their own key
        // handling wins over the registry flag.
        if ("reaper".equals(state.powerId())) {
            handleReaperAuraKey(mc);
        } else if ("velocity".equals(state.powerId())) {
            handleVelocityGearKey(mc);
        } else if ("summoning".equals(state.powerId())) {
            handleSummonSoulKey(mc);
        } else if (handlesSecondaryKey(state.powerId())) {
            // Tap and hold of the secondary key are both forwarded to the server, but a hold opens
            // the power's toggle wheel when it has one.
            Power power = PowerRegistry.get(state.powerId());
            SECONDARY_KEY.tick(mc, () -> sendSecondaryKey(mc, false), () -> {
                if (power.secondaryKeyWheel().isEmpty()) sendSecondaryKey(mc, true);
                else mc.setScreen(PassiveToggleWheel.create(power));
            });
        } else if (AwakenedKeybinds.SECONDARY_ABILITY.consumeClick() && mc.screen == null) {
            if ("command".equals(state.powerId())) {
                mc.setScreen(new CommandRulesScreen());
            } else if ("spider".equals(state.powerId())) {
                mc.setScreen(SpiderWheel.create());
            } else if ("geokinetic".equals(state.powerId())) {
                send(GeoSeismicTogglePayload.INSTANCE);
            } else if ("exosavant".equals(state.powerId())) {
                mc.setScreen(ExoWheel.create());
            } else if ("aerokinetic".equals(state.powerId())) {
                // The secondary key arms/disarms flight.
                send(AeroFlightArmPayload.INSTANCE);
            } else if ("shadow".equals(state.powerId())) {
                PassiveToggleClient.toggle(ShadowSight.TOGGLE);
            } else if ("kinetic_charger".equals(state.powerId())) {
                PassiveToggleClient.toggle(MagnetPull.TOGGLE);
            }
        }

        // The click is consumed before the power check, so the deploy key's clicks never pile up
        // for other powers. The same applies to the visor key.
        if (AwakenedKeybinds.EXO_DEPLOY.consumeClick() && mc.screen == null && "exosavant".equals(state.powerId())) {
            send(ExoDeployPayload.INSTANCE);
        }
        if (AwakenedKeybinds.EXO_VISOR.consumeClick() && mc.screen == null && "exosavant".equals(state.powerId())) {
            send(ExoVisorPayload.INSTANCE);
        }

        // Exosavant: double-tap jump toggles flight; double-tap sprint boosts while jet-flying.
        if ("exosavant".equals(state.powerId()) && mc.screen == null) {
            if (EXO_JUMP.update(mc.options.keyJump.isDown())) {
                send(ExoFlightPayload.INSTANCE);
            }
            ExoVisual vis = mc.player.getData(AwakenedAttachments.EXO_VISUAL);
            boolean sprintDown = mc.options.keySprint.isDown();
            if (vis.flying() && vis.jet()) {
                if (EXO_SPRINT.update(sprintDown, mc.options.toggleSprint().get())) {
                    send(ExoBoostPayload.INSTANCE);
                }
            } else {
                // only arm the double-tap while the jet can boost.
                EXO_SPRINT.reset(sprintDown);
            }
        } else {
            EXO_JUMP.reset(false);
            EXO_SPRINT.reset(false);
        }

        // Aerokinetic: double-tap Space toggles flight when armed, at mastery 12, and with no
        // other flight or elytra owning the input.
        boolean externalFlightOwnsInput = mc.player.getAbilities().mayfly && !AeroClientState.flying();
        if ("aerokinetic".equals(state.powerId()) && mc.screen == null && AeroClientState.armed()
                && state.masteryLevel() >= 12 && !externalFlightOwnsInput && !mc.player.isFallFlying()) {
            if (AERO_SPACE.update(mc.options.keyJump.isDown())) send(AeroFlightTogglePayload.INSTANCE);
        } else {
            AERO_SPACE.reset(false);
        }
    }

    /**
     * Swallows the power keys while suppressed, showing feedback on a press, and resets
     * all held-key state.
     */
    private static void sealedPowerKeys(Minecraft mc, ClientPowerState state) {
        // Every queue is drained, so no press made while suppressed is acted on after suppression
        // lifts. The trackers below are reset for the same reason.
        boolean pressed = false;
        while (AwakenedKeybinds.SECONDARY_ABILITY.consumeClick()) pressed = true;
        // The deploy and visor keys only count as a press for Exosavant.
        boolean exo = "exosavant".equals(state.powerId());
        while (AwakenedKeybinds.EXO_DEPLOY.consumeClick()) pressed |= exo;
        while (AwakenedKeybinds.EXO_VISOR.consumeClick()) pressed |= exo;
        if (pressed && mc.screen == null && state.awakened()) {
            ClientPowerState.onFeedback(new AbilityFeedbackPayload(3));
        }
        reaperKeyHeld = false;
        reaperHeldTicks = 0;
        velocityKeyHeld = false;
        velocityHeldTicks = 0;
        velocityHoldFired = false;
        SUMMON_SOUL_KEY.reset();
        SECONDARY_KEY.reset();
        EXO_JUMP.reset(false);
        EXO_SPRINT.reset(false);
        AERO_SPACE.reset(false);
    }

    /**
     * The dedicated activate key. An active ability with {@link Ability#clientDriven()}
     * sends nothing from here; everything else sends a press on key-down and a release
     * on key-up for the active slot.
     */
    private static void activateKey(Minecraft mc, ClientPowerState state, Power power) {
        // An open screen counts as key-up, so opening one mid-hold sends the release.
        boolean down = AwakenedKeybinds.ACTIVATE.isDown() && mc.screen == null;
        Ability active = power != null ? power.ability(state.activeSlot()) : null;
        boolean clientDriven = active != null && active.clientDriven();

        // activateHeld is still updated for client-driven abilities. The next press edge is
        // therefore measured from the real key state.
        if (!clientDriven) {
            if (down && !activateHeld) {
                sendPress(mc, active, state.activeSlot());
            } else if (!down && activateHeld) {
                send(new ReleaseAbilityPayload(state.activeSlot()));
            }
        }
        activateHeld = down;

        // Only isDown drives this key, so queued clicks are discarded.
        while (AwakenedKeybinds.ACTIVATE.consumeClick()) {
            // drained
        }
    }

    private static void slotKeys(Minecraft mc, Power power, int slotCount) {
        boolean quickFire = ClientConfig.QUICK_KEY_MODE.get();
        // Every slot key is handled, not just the first slotCount, so clicks on unused keys are
        // drained too.
        for (int slot = 0; slot < AwakenedKeybinds.SLOT_KEYS.length; slot++) {
            boolean clicked = false;
            // Drain the clicks every tick; a click still counts as a press while no screen is open.
            while (AwakenedKeybinds.SLOT_KEYS[slot].consumeClick()) {
                clicked = true;
            }
            boolean slotDown = AwakenedKeybinds.SLOT_KEYS[slot].isDown() && mc.screen == null;
            boolean usable = slot < slotCount;
            Ability slotAbility = usable && power != null ? power.ability(slot) : null;
            boolean slotClientDriven = slotAbility != null && slotAbility.clientDriven();
            // A click counts as a press for taps that went down and up between ticks, where isDown
            // is already false. The slotHeld check fires this once per hold. The slot is selected
            // even outside quick-fire mode.
            if ((slotDown || (clicked && mc.screen == null)) && !slotHeld[slot] && usable) {
                send(new SetActiveSlotPayload(slot));
                // slotFiring is set only when a press was sent, so a release is sent only for
                // those presses.
                if (quickFire && !slotClientDriven) {
                    sendPress(mc, slotAbility, slot);
                    slotFiring[slot] = true;
                } else if (quickFire && clicked && !slotDown) {
                    // a tap already released before this tick.
                    AbilityKeyInput.markTap(slot);
                }
            }
            if (!slotDown) {
                releaseSlotIfOwed(slot);
            }
            slotHeld[slot] = slotDown;
        }
    }

    /** Releases a slot's outstanding fire, if one is owed. */
    private static void releaseSlotIfOwed(int slot) {
        if (slotFiring[slot]) {
            slotFiring[slot] = false;
            send(new ReleaseAbilityPayload(slot));
        }
    }

    /** The press path: sneak-activate abilities send their sneak action while Shift is held. */
    static void sendPress(Minecraft mc, Ability ability, int slot) {
        if (ability != null && ability.usesSneakActivate() && mc.options.keyShift.isDown()) {
            send(new AbilityActionPayload(slot, AbilityActionPayload.SNEAK_ACTIVATE));
        } else {
            send(new ActivateAbilityPayload(slot));
        }
    }

    /**
     * Summoning's secondary key: tap opens the soul menu, hold opens the summon wheel,
     * or the soul menu when there is no wheel to show.
     */
    private static void handleSummonSoulKey(Minecraft mc) {
        SUMMON_SOUL_KEY.tick(mc, () -> openSoulMenu(mc), () -> {
            RadialWheelScreen wheel = SummonWheel.create();
            if (wheel == null) {
                openSoulMenu(mc);
            } else {
                mc.setScreen(wheel);
            }
        });
    }

    /** Whether the power handles the secondary key itself. */
    private static boolean handlesSecondaryKey(String powerId) {
        Power power = PowerRegistry.get(powerId);
        return power != null && power.handlesSecondaryKey();
    }

    private static void sendSecondaryKey(Minecraft mc, boolean held) {
        send(new SecondaryKeyPayload(SECONDARY_KEY.pressedWithShift(), held));
    }

    /** The live hold progress of the secondary key. */
    public static float secondaryHoldProgress() {
        return SECONDARY_KEY.heldProgress();
    }

    private static void openSoulMenu(Minecraft mc) {
        mc.setScreen(new SoulMenuScreen());
    }

    /**
     * Reaper's secondary key: a quick tap toggles the aura; holding it opens the aura slider
     * instead, and that hold's release does not toggle.
     */
    private static void handleReaperAuraKey(Minecraft mc) {
        // Opening the slider makes mc.screen non-null, so the next tick reads the key as up.
        // Because reaperHeldTicks is then 6, not below the threshold, that release does not toggle
        // the aura. Checking == fires the slider once per hold.
        boolean down = AwakenedKeybinds.SECONDARY_ABILITY.isDown() && mc.screen == null;
        if (down) {
            reaperHeldTicks++;
            if (reaperHeldTicks == REAPER_HOLD_THRESHOLD) {
                mc.setScreen(new ReaperAuraSliderScreen());
            }
        } else {
            // A release while a screen is open, or after reaching the threshold, does nothing.
            if (reaperKeyHeld && reaperHeldTicks < REAPER_HOLD_THRESHOLD && mc.screen == null) {
                send(ReaperToggleAuraPayload.INSTANCE);
            }
            reaperHeldTicks = 0;
        }
        reaperKeyHeld = down;
        // Keep the clicks drained so they don't pile up.
        while (AwakenedKeybinds.SECONDARY_ABILITY.consumeClick()) {
            // drained
        }
    }

    /**
     * Velocity's gear toggle on the secondary key. Tap-release downshifts, a hold past the
     * threshold upshifts, and while held it upshifts again every repeat interval as long as
     * the chosen gear is below the earned one and no upshift is still pending.
     */
    private static void handleVelocityGearKey(Minecraft mc) {
        // Pending upshifts are cleared or aged before the key is read, so the in-flight check uses
        // this tick's gear.
        velocityAckTick(mc);
        boolean down = AwakenedKeybinds.SECONDARY_ABILITY.isDown() && mc.screen == null;
        if (down) {
            velocityHeldTicks++;
            // With threshold 10 and repeat 6, the first upshift goes at held tick 10 (held = 0).
            // Repeats are tried at ticks 16, 22 and so on, and each one also needs a gear below
            // the earned one and no upshift in flight.
            int held = velocityHeldTicks - VELOCITY_HOLD_THRESHOLD;
            if (held == 0 && !velocityHoldFired) {
                velocityHoldFired = true;
                shiftGear(VelocityGearPayload.UP);
            } else if (velocityHoldFired && held > 0 && held % VELOCITY_REPEAT_TICKS == 0
                    && velocityGearBelowEarned(mc) && !velocityShiftInFlight()) {
                shiftGear(VelocityGearPayload.UP);
            }
        } else {
            // A release downshifts only if no hold upshift fired, so ending a hold never
            // downshifts. A release caused by a screen opening does not downshift either.
            if (velocityKeyHeld && !velocityHoldFired && mc.screen == null) {
                shiftGear(VelocityGearPayload.DOWN);
            }
            velocityHeldTicks = 0;
            velocityHoldFired = false;
        }
        velocityKeyHeld = down;
        while (AwakenedKeybinds.SECONDARY_ABILITY.consumeClick()) {
            // drained
        }
    }

    /** Sends one shift, counts a pending upshift and marks the gear hint as learned. */
    private static void shiftGear(VelocityGearPayload intent) {
        send(intent);
        // Only upshifts are counted, because the repeat gate only limits upshifts.
        if (intent == VelocityGearPayload.UP) {
            velocityPendingUp++;
            velocityPendingTicks = 0;
        }
        VelocityGearHint.learned();
    }

    /** Clears the pending upshifts once the chosen gear changes. */
    private static void velocityAckTick(Minecraft mc) {
        int chosen = mc.player == null ? -1 : VelocityVisualState.of(mc.player).chosen();
        // Any change to the chosen gear clears all pending upshifts, not just one.
        if (chosen != velocityChosenSeen) {
            velocityChosenSeen = chosen;
            velocityPendingUp = 0;
            velocityPendingTicks = 0;
        } else if (velocityPendingUp > 0) {
            velocityPendingTicks++;
        }
    }

    /** An upshift is awaiting its visual reply and the reply watchdog has not expired. */
    private static boolean velocityShiftInFlight() {
        // After 10 ticks with no change to the chosen gear, a pending upshift stops blocking the
        // repeat, so a hold can send again.
        return velocityPendingUp > 0 && velocityPendingTicks < VELOCITY_ACK_TICKS;
    }

    /** The chosen gear is still below the earned one. */
    private static boolean velocityGearBelowEarned(Minecraft mc) {
        if (mc.player == null) {
            return false;
        }
        VelocityVisual visual = VelocityVisualState.of(mc.player);
        return visual.chosen() < visual.earnedGear();
    }

    static void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }

    // Client-side permission check, only used to hide UI.
    public static boolean isOperator(Minecraft mc) {
        return mc.player != null && mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * This does not clear activateHeld or attackHeld; callers that need that do it themselves.
     */
    private static void drainClicks() {
        AbilityWheelInput.reset();
        AbilityKeyInput.reset();
        SUMMON_SOUL_KEY.reset();
        SECONDARY_KEY.reset();
        while (AwakenedKeybinds.ACTIVATE.consumeClick()) {
            // discard
        }
        while (AwakenedKeybinds.CYCLE.consumeClick()) {
            // discard
        }
        while (AwakenedKeybinds.CYCLE_BACK.consumeClick()) {
            // discard
        }
        while (AwakenedKeybinds.COMBAT_MODE.consumeClick()) {
            // discard
        }
        while (AwakenedKeybinds.EXO_DEPLOY.consumeClick()) {
            // discard
        }
        while (AwakenedKeybinds.EXO_VISOR.consumeClick()) {
            // discard
        }
        while (AwakenedKeybinds.SECONDARY_ABILITY.consumeClick()) {
            // discard
        }
        for (int slot = 0; slot < AwakenedKeybinds.SLOT_KEYS.length; slot++) {
            while (AwakenedKeybinds.SLOT_KEYS[slot].consumeClick()) {
                // discard
            }
            // Unlike slotKeys, an open screen does not count as key-up here. An owed release waits
            // for the physical key to come up.
            boolean down = AwakenedKeybinds.SLOT_KEYS[slot].isDown();
            if (!down) {
                // an owed release is still sent once the key is up.
                releaseSlotIfOwed(slot);
            }
            slotHeld[slot] = down;
        }
    }
}
