package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Time Shift — hold to move the level's day/night clock:
 * <ul>
 *   <li>hold to <b>hasten</b> time (sneak when starting to <b>rewind</b> it instead);</li>
 *   <li>the speed ramps the longer you hold, up to {@link #MAX_RATE} ticks per tick, then scaled
 *       by mastery;</li>
 *   <li>it <b>drains stamina every tick</b> for as long as it runs, via
 *       {@link StaminaSystem#drainSustained};</li>
 *   <li>release — or running out of stamina — to end it.</li>
 * </ul>
 *
 * <p>{@link #staminaCost} returns 0, so the usual up-front debit is skipped; instead
 * {@link #UPFRONT_COST} is taken once in {@link #activate}, and at least that much stamina is
 * needed to start.</p>
 */
public final class TimeShiftAbility extends Ability {

    private static final float UPFRONT_COST = 2.0F;
    private static final float DRAIN_PER_TICK = 0.12F;
    private static final long START_RATE = 16L;
    private static final long ACCEL = 4L;
    private static final long MAX_RATE = 1000L;

    /** How often, in ticks, to sync the caster's stamina to the client while running. */
    private static final int SYNC_INTERVAL = 5;

    /**
     * A caster is running a shift exactly while an entry exists here.
     */
    private final Map<UUID, Shift> shifts = new ConcurrentHashMap<>();

    public TimeShiftAbility() {
        super("time_shift", UPFRONT_COST, 0);
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        // The up-front cost is charged in activate() instead, once per run.
        return 0F;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Re-activation while running neither charges nor restarts the ramp.
        if (shifts.containsKey(player.getUUID())) return true; // already running — hold, not re-press
        // Charge the up-front cost once per run; starting needs at least that much stamina.
        PowerData d = PowerService.data(player);
        // Infinite stamina skips both the check and the debit.
        if (!d.infiniteStamina() && d.stamina() < UPFRONT_COST) {
            return fail(player, "awakened.feedback.no_stamina");
        }
        if (!d.infiniteStamina()) d.setStamina(d.stamina() - UPFRONT_COST);
        // The direction is fixed at start; sneaking later does not flip a running shift.
        boolean rewind = player.isShiftKeyDown();
        shifts.put(player.getUUID(), new Shift(rewind ? -1 : 1));
        Fx.sound(player.level(), player.position(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                0.6f, rewind ? 0.5f : 1.4f);
        player.displayClientMessage(Component.translatable(rewind
                ? "awakened.chronokinetic.time_rewind"
                : "awakened.chronokinetic.time_hasten").withStyle(ChatFormatting.GOLD), true);
        PowerService.sync(player);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Shift shift = shifts.get(player.getUUID());
        if (shift == null) return;
        ServerLevel level = player.level();
        // Ramps 4 ticks per held tick from 16: 16 on the first tick, 416 after 100, and capped at
        // 1000 from heldTicks 246 on.
        long rate = Math.min(MAX_RATE, START_RATE + shift.heldTicks * ACCEL);
        // Mastery scales the whole (already held-time-ramped) rate.
        rate = Math.max(1, Math.round(MasteryScaling.scaled(rate, player)));
        // setDayTime() doesn't replicate to clients on its own, so send the new time to every
        // player in the level each tick.
        level.setDayTime(Math.max(0L, level.getDayTime() + rate * shift.dir));
        // Incremented after use, so the first tick runs at START_RATE.
        shift.heldTicks++;
        // Built after setDayTime so the packet carries the updated time.
        net.minecraft.network.protocol.game.ClientboundSetTimePacket timePacket =
                new net.minecraft.network.protocol.game.ClientboundSetTimePacket(
                        level.getGameTime(), level.getDayTime(), true);
        for (ServerPlayer viewer : level.players()) viewer.connection.send(timePacket);

        PowerData d = PowerService.data(player);
        // With infinite stamina the shift runs until release, with no drain and no periodic sync.
        if (d.infiniteStamina()) return;
        // Flat drain for the whole run, unlike the ramping speed above.
        float remaining = com.fensaro.awakened.core.stamina.StaminaSystem
                .drainSustained(d, level.getGameTime(), DRAIN_PER_TICK);
        // Ends as soon as stamina reaches zero; end() sends the final sync.
        if (remaining <= 0F) {
            end(player);
            return;
        }
        // Syncs only every fifth tick of the caster's clock while stamina drains.
        if (player.tickCount % SYNC_INTERVAL == 0) PowerService.sync(player);
    }

    @Override
    public void onRelease(ServerPlayer player) {
        end(player);
    }

    private void end(ServerPlayer player) {
        // A shift already ended, for example by running out of stamina before release, returns
        // here, so the sound and sync happen once.
        if (shifts.remove(player.getUUID()) == null) return;
        Fx.sound(player.level(), player.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.5f, 1f);
        PowerService.sync(player); // final stamina value for the HUD
    }

    private static final class Shift {
        /**
         * +1 hastens and -1 rewinds; the rate is multiplied by this.
         */
        private final int dir;
        private int heldTicks;

        private Shift(int dir) {
            this.dir = dir;
        }
    }
}
