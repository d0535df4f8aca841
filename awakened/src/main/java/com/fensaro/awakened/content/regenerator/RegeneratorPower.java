/*
 * Bundles the five Regenerator abilities into one power and runs its passive upkeep on every
 * passive tick: it advances all active bleeds on the server, heals the player slowly while hurt,
 * and keeps the adamantium attribute bonuses in place. Outgoing damage feeds bleed through
 * onDealDamage whenever the hit comes from an ability or a bare-handed attack. Suppression and
 * replacement both strip the attribute bonuses; suppression also ends the frenzy trance. The power
 * also supplies its two crafting recipes and the effects shown on awakening.
 */
package com.fensaro.awakened.content.regenerator;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.CraftRecipe;
import com.fensaro.awakened.core.power.Power;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * The Regenerator.
 *
 * <ul>
 *   <li><b>Regeneration</b> — 1 health every 40 ticks while hurt.</li>
 *   <li><b>Slashed Wounds</b> — ability hits and empty-handed attacks
 *       apply bleed.</li>
 *   <li><b>Adamantium Bonding</b> — attribute bonuses kept up while the
 *       power is active.</li>
 * </ul>
 */
public final class RegeneratorPower extends Power {

    /** Passive regeneration interval (ticks). */
    private static final int REGEN_INTERVAL = 40;
    private static final int BLEED_PER_HIT = 1;

    public RegeneratorPower() {
        super("regenerator", List.of(
                new ClawStrikeAbility(),
                new PredatorPounceAbility(),
                new RendAbility(),
                new PinAbility(),
                new FrenzyAbility()));
    }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        final MinecraftServer server = player.level().getServer();
        // Bleeds are advanced for the whole server, not just this player; the null check skips the
        // call when the level has no server attached.
        if (server != null) Bleed.tickAll(server);

        super.passiveTick(player, data);
        // The modulo fires on one tick in forty: tickCount 80 heals 1, tickCount 81 does not. The
        // health check skips the heal at full health.
        if (player.tickCount % REGEN_INTERVAL == 0 && player.getHealth() < player.getMaxHealth()) {
            player.heal(1.0f);
        }
        // Runs every passive tick, so bonuses lost for any reason are put back; clearAttributes in
        // the two hooks below is what removes them.
        AdamantiumBonding.ensureAttributes(player, data);
    }

    @Override
    public void onSuppressed(ServerPlayer player, PowerData data) {
        AdamantiumBonding.clearAttributes(player);
        FrenzyAbility.endTrance(player);
    }

    @Override
    public void onReplaced(ServerPlayer player) {
        AdamantiumBonding.clearAttributes(player);
    }

    @Override
    public void onDealDamage(ServerPlayer attacker, LivingEntity victim, DamageSource source) {
        // Bleed damage passes through this hook too; returning early keeps each bleed tick from
        // stacking more bleed on the same victim.
        if (Bleed.isApplyingTick()) return;
        // Claw abilities bleed because Dmg.inAbilityHit() tags them; a basic
        // empty-handed attack bleeds too. Never with an item in hand.
        if (Dmg.inAbilityHit() || isClawSwing(attacker, source)) {
            // Each qualifying hit adds one bleed, so a multi-target ability hit bleeds every
            // victim it damages.
            Bleed.apply(attacker, victim, BLEED_PER_HIT);
        }
    }

    /** A vanilla empty-handed player attack. */
    private static boolean isClawSwing(ServerPlayer attacker, DamageSource source) {
        // All three must hold: the damage type must be a player attack, the attacker must be the
        // direct entity rather than a projectile, and the main hand must be empty.
        return source.is(DamageTypes.PLAYER_ATTACK)
                && source.getDirectEntity() == attacker
                && attacker.getMainHandItem().isEmpty();
    }

    @Override
    public int themeColor() {
        return 0xFFE5495B;
    }

    @Override
    public int signatureSlot() {
        return 0;
    }

    /** Smelt adamantium ingots, then craft the infusion tank. */
    @Override
    public List<CraftRecipe> recipes() {
        // The smelted adamantium ingot is the centre ingredient of the shaped tank recipe, which
        // is a row of three iron ingots above and below a glass–adamantium–glass middle row.
        return List.of(
                CraftRecipe.smelting((ItemLike) AwakenedItems.ADAMANTIUM_INGOT.get(),
                        (ItemLike) AwakenedItems.RAW_ADAMANTIUM.get()),
                CraftRecipe.shaped((ItemLike) AwakenedItems.INFUSION_TANK.get(),
                        List.of("III", "GAG", "III"),
                        Map.of('I', Items.IRON_INGOT,
                                'G', Items.GLASS,
                                'A', (ItemLike) AwakenedItems.ADAMANTIUM_INGOT.get())));
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        final ServerLevel level = player.level();
        Fx.burst(level, ParticleTypes.CRIT, player.position().add(0, 1.0, 0), 50, 0.8, 0.3);
        Fx.sound(level, player.position(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.0f, 1.1f);
        // Passing false sends the hint to chat rather than the action bar, so it stays readable
        // after the burst and roar.
        player.displayClientMessage(
                Component.translatable("awakened.regenerator.hint").withStyle(ChatFormatting.RED), false);
    }
}
