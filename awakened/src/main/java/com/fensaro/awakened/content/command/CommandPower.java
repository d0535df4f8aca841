package com.fensaro.awakened.content.command;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;

import java.util.Arrays;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The Command power: five rule slots, one {@link Ability} per slot, each with its own unlock level.
 *
 * <p>Rules run through {@link RuleEngine} from {@link #passiveTick} and the damage, kill and lifecycle hooks.
 */
public final class CommandPower extends Power
{
    public static final String ID = "command";

    public static final int THEME = 0xFFE8B84A;

    /**
     * Both tables are static, indexed by slot 0 to 4, and filled only when a CommandPower is
     * constructed.
     */
    private static final int[] SLOT_UNLOCK = new int[5];
    private static final int[] SLOT_WEDGE  = new int[5];

    public CommandPower()
    {
        super(ID, List.of(
                new RuleToggleAbility(0, 0),
                new RuleToggleAbility(1, 3),
                new RuleToggleAbility(2, 5),
                new RuleToggleAbility(3, 7),
                new RuleToggleAbility(4, 9)));
        // A slot with no matching ability keeps -1, so slotWedge reports no wedge for it.
        Arrays.fill(SLOT_WEDGE, -1);
        List<Ability> wedges = abilities();
        // The wedge for a slot is the ability's position in abilities(); abilities with a slot
        // index outside 0 to 4 are skipped.
        for (int i = 0; i < wedges.size(); i++)
            if (wedges.get(i) instanceof RuleToggleAbility r && r.slotIndex() >= 0 && r.slotIndex() < 5)
            {
                SLOT_UNLOCK[r.slotIndex()] = r.unlockLevel();
                SLOT_WEDGE[r.slotIndex()]  = i;
            }
    }

    public static boolean owns (ServerPlayer player) { return player != null && ID.equals(PowerService.data(player).powerId()); }

    /** The mastery level a slot needs; 0 for an out-of-range slot. */
    public static int slotUnlockLevel (int slot) { return slot >= 0 && slot < 5 ? SLOT_UNLOCK[slot] : 0; }

    /** How many rules may be on at once: the unlocked parallel slots, kept between one and three. */
    public static int maxOn (int masteryLevel)
    {
        // With the unlock levels set in the constructor, mastery 4 gives 1, mastery 5 gives 2 and
        // mastery 9 gives 3.
        int on = 0;
        for (int s : PARALLEL_SLOTS)
            if (masteryLevel >= slotUnlockLevel(s)) on++;
        return Math.max(1, Math.min(3, on));
    }

    /**
     * Only slots 0, 2 and 4 add room for rules that are on together; unlocking slots 1 and 3 never
     * raises maxOn.
     */
    private static final int[] PARALLEL_SLOTS = {0, 2, 4};

    /** The wedge a slot is bound to, from the power's own abilities; -1 if none. */
    public static int slotWedge (int slot) { return slot >= 0 && slot < 5 ? SLOT_WEDGE[slot] : -1; }

    @Override public int themeColor () { return THEME; }
    /**
     * The signature wedge is slot 0's ability; 0 when no ability is bound to slot 0.
     */
    @Override public int signatureSlot () { List<Ability> wedges = abilities(); for (int i = 0; i < wedges.size(); i++) if (wedges.get(i) instanceof RuleToggleAbility r && r.slotIndex() == 0) return i; return 0; }
    @Override public boolean rollable () { return true; }

    @Override
    public void passiveTick (ServerPlayer player, PowerData data)
    {
        // The base power's tick runs before the rules tick.
        super.passiveTick(player, data);
        RuleEngine.tick(player, data);
    }

    /** Stamina held by the rules that are on and by pending landings. */
    @Override
    public float lockedStamina (ServerPlayer player, PowerData data)
    { return CommandStamina.activeSum(player, CommandData.of(player)); }

    /** Which slots hold stamina, as digits. */
    @Override
    public String lockedStaminaLabel (Player viewer)
    { return viewer == null ? "" : CommandSentences.onSlotLabel(viewer); }

    /** What held stamina comes back, and when. */
    @Override
    public List<String> lockedStaminaReturnLabels (Player viewer)
    { return viewer == null ? List.of() : CommandSentences.returnLabels(viewer); }

    /** Whether any rule that is on is live on this client right now. */
    @Override
    public boolean lockedStaminaLive (Player viewer)
    { return viewer != null && CommandSentences.anyLive(viewer); }

    /** Whether the slot bound to this wedge is on. */
    @Override
    public boolean abilityLitOnClient (Player viewer, int wedge)
    {
        if (viewer == null) return false;
        // A wedge that no slot is bound to is never lit.
        for (int s = 0; s < 5; s++)
            if (SLOT_WEDGE[s] == wedge) return CommandData.of(viewer).slot(s).on();
        return false;
    }

    /** One line per rule that is on. */
    @Override
    public List<Component> staminaBarLines (Player viewer)
    { return viewer == null ? List.of() : CommandSentences.onSentences(viewer); }

    /** How many rule lines fit beside the stamina bar. */
    @Override
    public int staminaBarLineRoom (int masteryLevel)
    { return maxOn(masteryLevel); }

    @Override
    public void onDealDamage (ServerPlayer attacker, LivingEntity target)
    { RuleEngine.onDealDamage(attacker, target); }

    @Override
    public float onIncomingDamage (ServerPlayer player, DamageSource source, float amount)
    {
        // The amount is settled by the base power first and returned unchanged; the rules only
        // react to the hit.
        float out = super.onIncomingDamage(player, source, amount);
        RuleEngine.onIncomingDamage(player, source);
        return out;
    }

    @Override
    public void onDamageTaken (ServerPlayer player, DamageSource source, float amount)
    { RuleEngine.onDamageTaken(player, source, amount); }

    @Override
    public void onKill (ServerPlayer killer, LivingEntity victim)
    { RuleEngine.onKill(killer, victim); }

    /** Clears the caster's running rules and wipes every slot. */
    @Override public void onReplaced (ServerPlayer player) { RuleEngine.clearCaster(player); CommandData.write(player, CommandData.EMPTY); }

    /** Logging out ends the caster's running rules; the written slots stay. */
    @Override public void onLogout (ServerPlayer player) { RuleEngine.clearCaster(player); }

    /**
     * Death goes to the engine's caster-death handling, while logout and replacement clear the
     * caster outright.
     */
    @Override
    public void onDeath (ServerPlayer victim, DamageSource source)
    { RuleEngine.onCasterDeath(victim); }

    @Override
    public void onRespawn (ServerPlayer player, PowerData data)
    {
        // Take the still-held stamina out of the respawned bar again.
        CommandStamina.relock(player, data, CommandData.of(player));
    }

    /**
     * Suppression pauses the sealed rules, and lifting it resumes them with the current power
     * data.
     */
    @Override
    public void onSuppressed (ServerPlayer player, PowerData data)
    { SealedRules.pause(player); }

    @Override
    public void onUnsuppressed (ServerPlayer player, PowerData data)
    { SealedRules.resume(player, data); }
}
