package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.caster.PlayerCaster;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Backdraft: smother the surrounding fire, then release it as a detonating blast. */
public final class BackdraftAbility extends Ability {

    /**
     * Clip name, played as a held animation when the cast begins.
     */
    public static final String ANIMATION = "backdraft";

    private static final int UNLOCK = 10;

    /** Ticks the flames are starved before the blast. */
    public static final int STARVE_TICKS = 43;

    private static final int CLIP_RECOVER_TICKS = 11;

    /** How long after a cast the ability keeps owning the body, even past the
     * engine's own ending. */
    private static final int BODY_TICKS = 64;

    /**
     * A player has an entry only while the engine is running. It is removed when the engine's tick
     * returns false or the player is cleared.
     */
    private final Map<UUID, BackdraftEngine.Cast> casts = activeState();
    /** Body-tracking clock: {@code getGameTime()} from the moment of cast. */
    private final Map<UUID, Long> lastCast = playerState();
    /** Players whose held gesture animation is still open. */
    private final Map<UUID, Boolean> gestures = playerState();

    /**
     * Abilities that block a cast while any of them owns the body.
     */
    private final List<Ability> channels;

    public BackdraftAbility(List<Ability> channels) {
        super("backdraft", BackdraftEngine.COST, UNLOCK);
        this.channels = channels;
    }

    @Override
    public boolean ownsBody(ServerPlayer player) {
        if (isActive(player)) return true;
        // Keep owning the body for a while after the engine has finished, so
        // nothing barges into the settling pose.
        Long last = lastCast.get(player.getUUID());
        // Example: cast at game time 1000 means the body is owned through 1063. The engine itself
        // runs about 54 ticks (43 starve, 1 blast, 10 tail), so this holds the body for roughly
        // ten more.
        return last != null && player.level().getGameTime() < last + BODY_TICKS;
    }

    /** Held disposition, not a timed gesture. */
    @Override
    public String activationAnimation(ServerPlayer player) { return null; }

    @Override
    public boolean cancelsOnDimensionChange() { return true; }

    /** Only the blast damage scales. */
    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // One cast per player at a time; a second press while casting is refused.
        if (casts.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        for (Ability channel : channels) if (channel.ownsBody(player))
            return fail(player, "awakened.fail.busy");
        PlayerCaster caster = PlayerCaster.of(player);
        // begin() does not check for water itself, so this check must come first.
        if (!BackdraftEngine.hasAir(caster))
            return fail(player, "awakened.pyrokinetic.backdraft_no_air");
        casts.put(player.getUUID(), BackdraftEngine.begin(caster));
        // Starts the clock read by ownsBody and closeGesture. It outlives the cast entry, which
        // the engine end removes.
        lastCast.put(player.getUUID(), player.level().getGameTime());
        PowerService.playAnimation(player, ANIMATION, true);
        // Marks the held animation as open so closeGesture releases it exactly once.
        gestures.put(player.getUUID(), Boolean.TRUE);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        // Runs before the no-cast return, so the held animation is still released after the engine
        // has finished and the cast entry is gone.
        closeGesture(player);
        BackdraftEngine.Cast cast = casts.get(player.getUUID());
        if (cast == null) return;
        // Only the cast entry is dropped here; lastCast stays, so ownsBody keeps the body until
        // BODY_TICKS pass.
        if (!BackdraftEngine.tick(PlayerCaster.of(player), cast)) {
            casts.remove(player.getUUID());
            return;
        }
        // Report the blast on the tick it lands.
        BackdraftEngine.Blast blast = cast.takeBlast();
        // takeBlast clears the blast, so each blast is reported once.
        if (blast != null) reported(player, blast);
    }

    /** Announce the blast: flames snuffed and the bonus it carried on the
     * action bar. Hits feed mastery; three or more threats make the feat. */
    private static void reported(ServerPlayer player, BackdraftEngine.Blast blast) {
        // The bonus is already capped, so the rounded figure is at most 10. For example, 6 flames
        // snuffed gives min(12, 10) = 10.
        player.displayClientMessage(Component.translatable(
                "awakened.pyrokinetic.backdraft_fires", blast.snuffed(),
                Math.round(blast.bonus())), true);
        // Every body hit feeds mastery; only those counted as foes go toward the feat.
        MasterySystem.award(player, MasteryReason.HIT, blast.hit());
        int threats = 0;
        for (LivingEntity victim : blast.hit()) if (Foes.counts(player, victim)) threats++;
        if (threats >= 3) QuestSystem.feat(player, "pyro_backdraft_blast");
    }

    /** Release the held animation once the body window has played out. */
    private void closeGesture(ServerPlayer player) {
        UUID id = player.getUUID();
        Long last = lastCast.get(id);
        // The +1 releases one tick early. With a cast at 1000, it fires at 1063, the last tick
        // ownsBody still returns true.
        if (gestures.containsKey(id) && last != null
                && player.level().getGameTime() + 1L >= last + BODY_TICKS) {
            gestures.remove(id);
            PowerService.forgetHeldAnimation(player);
        }
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Both maps are emptied before branching, so neither entry survives the clear.
        boolean casting = casts.remove(player.getUUID()) != null;
        boolean gesturing = gestures.remove(player.getUUID()) != null;
        // A running cast stops its animation; a finished cast whose gesture is
        // still held only drops the held animation.
        if (casting) PowerService.stopAnimation(player);
        else if (gesturing) PowerService.forgetHeldAnimation(player);
        super.clearPlayer(player);
    }
}
