package com.fensaro.awakened.client;

import com.fensaro.awakened.content.spider.SpiderTrick;
import com.fensaro.awakened.core.net.SpiderTrickPayload;

import java.util.EnumSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side air-tricks: during an air run, <b>crouch presses</b> perform tricks chosen by the held
 * movement keys, each distinct trick banking a point. Landing, water, a hit, losing the spider power or
 * gliding ends the run; {@link #cashIn} turns the banked points into a boost.
 */
public final class SpiderTrickController
{
    /**
     * A set, so repeating a trick banks nothing more; points equal the number of distinct tricks.
     */
    private static final EnumSet<SpiderTrick> landed = EnumSet.noneOf(SpiderTrick.class);
    private static boolean running;
    private static SpiderTrick current;
    private static int currentTicks;
    private static int lastHurtTime;
    private static boolean sneakHeld;

    private SpiderTrickController() {}

    public static void register(IEventBus bus)
    {
        bus.addListener(SpiderTrickController::onClientTick);
    }

    static void beginAirRun()
    {
        LocalPlayer player = Minecraft.getInstance().player;
        reset();
        running = player != null;
        // Records the current hurt countdown, so only a new hit, raising hurtTime, ends the run.
        lastHurtTime = player != null ? player.hurtTime : 0;
    }

    /** Ends the run and returns the banked boost (0 if none was running). */
    static double cashIn()
    {
        int points = running ? landed.size() : 0;
        reset();
        return SpiderTrick.boost(points);
    }

    private static void reset()
    {
        running = false;
        landed.clear();
        current = null;
        currentTicks = 0;
    }

    private static void onClientTick(ClientTickEvent.Post event)
    {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Tracked even outside a run, so a key already held when the run starts is not taken as a
        // press.
        boolean sneak = player != null && mc.options.keyShift.isDown() && mc.screen == null;
        // With toggle crouch every change of the key state counts; otherwise only the press edge.
        boolean sneakPressed = mc.options.toggleCrouch().get() ? sneak != sneakHeld : sneak && !sneakHeld;
        sneakHeld = sneak;

        if (!running) return;
        // Landing, water, a hit, losing the power or gliding ends the run.
        if (player == null || endsRun(player)) { reset(); return; }
        // hurtTime counts down, so the baseline follows it every tick.
        lastHurtTime = player.hurtTime;

        // The trick window is a fixed rhythm; the trick banks when it closes.
        if (current != null && --currentTicks <= 0)
        {
            if (landed.add(current))
            {
                // Pitch rises 0.25 per distinct trick: 1.15 for the first, 1.4 for the second.
                player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 0.9F + 0.25F * landed.size());
            }
            current = null;
        }

        // One trick at a time; presses during an open window are ignored.
        if (sneakPressed && current == null && !SpiderSwingController.zipping() && !SpiderSwingController.striking()) startTrick(mc);
    }

    private static boolean endsRun(LocalPlayer player)
    {
        return player.onGround()
                || player.isInWater()
                || player.hurtTime > lastHurtTime
                || !"spider".equals(ClientPowerState.get().livePowerId())
                || SpiderSwingController.gliding();
    }

    /** Drops an in-flight trick window with no bonus. */
    static void cancelCurrent()
    {
        current = null;
        currentTicks = 0;
    }

    private static void startTrick(Minecraft mc)
    {
        int slot = SpiderSwingController.swingSlot(); // no swing slot → no trick
        if (slot < 0) return;
        SpiderTrick trick = SpiderTrick.fromInput(mc.options.keyUp.isDown(), mc.options.keyDown.isDown(),
                mc.options.keyLeft.isDown(), mc.options.keyRight.isDown());
        current = trick;
        currentTicks = 9; // ~0.45s window
        // Sent as the enum ordinal, so both sides need the same SpiderTrick order.
        SpiderSwingController.send(new SpiderTrickPayload(slot, trick.ordinal()));
    }
}
