/*
 * Shadow power that bundles five abilities and layers darkness-driven behaviour onto the player's
 * ordinary play. Each passive tick refreshes Shadow Sight and advances the shadow zones on the
 * server. Every fifth tick it also stamps the current ShadowSlash tier onto a Shadow Blade in
 * either hand. Each hit the player lands adds a separate magic hit sized by darkness and blade
 * tier. A static flag keeps that extra hit from adding a bonus of its own. The meld ability is
 * kept to judge ambush kills, and awakening plays an effect and hands out a blade.
 */
package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PassiveToggle;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Shadow — built on darkness: the darker it is around you, the harder your strikes land.
 *  Carries the Shadow Blade and the Shadow Sight passive. */
public final class ShadowPower extends Power {

    /** Flat melee bonus at full darkness. */
    private static final float MELEE_DARK_BONUS = 4.0F;
    /** Per-tier flat melee bonus while wielding the Shadow Blade. */
    private static final float[] TIER_MELEE_BONUS = {0, 0, 3.0F, 6.0F, 10.0F};

    /** Reentrancy guard for the melee-splash hurt. */
    private static boolean applyingMelee = false;

    private final ShadowMeldAbility meld;

    public ShadowPower() {
        this(new ShadowMeldAbility());
    }

    /**
     * The same meld instance goes into both the ability list and the field, so onKill asks the
     * ability that actually tracks the player.
     */
    private ShadowPower(ShadowMeldAbility meld) {
        super("shadow", List.of(
                new ShadowBladeAbility(),
                new ShadowSqueezeAbility(),
                meld,
                new ShadowOrbAbility(),
                new DevourAbility()));
        this.meld = meld;
    }

    @Override public int themeColor() { return 0xFF8A4FFF; }
    @Override public int signatureSlot() { return 0; } // Shadow Blade is the signature ability

    @Override public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        ShadowSight.tick(player, data);
        var server = player.level().getServer();
        if (server != null) ShadowZones.tickAll(server);
        // Both hands are checked only every 5 ticks, so a blade's stored tier can trail the
        // darkness by up to 4 ticks.
        if (player.tickCount % 5 == 0) {
            updateBladeStage(player.getMainHandItem(), player);
            updateBladeStage(player.getOffhandItem(), player);
        }
    }

    private static void updateBladeStage(ItemStack stack, ServerPlayer player) {
        if (stack.is(AwakenedItems.SHADOW_BLADE.get()))
            ShadowBladeItem.setTier(stack, ShadowSlash.tier(player));
    }

    @Override public List<PassiveToggle> passiveToggles() { return List.of(ShadowSight.TOGGLE); }

    @Override public void onSuppressed(ServerPlayer player, PowerData data) { ShadowSight.clear(player); }

    @Override public void onReplaced(ServerPlayer player) { ShadowSight.clear(player); }

    @Override
    public void onDealDamage(ServerPlayer attacker, LivingEntity victim) {
        // The flag is static and shared by every player. It is set only around the bonus hit
        // below, so if that hit comes back through onDealDamage it stops here instead of stacking
        // another bonus.
        if (applyingMelee) return;
        float bonus = ShadowDark.scale(attacker, 0F, MELEE_DARK_BONUS);
        // Extra bonus while wielding the Shadow Blade, by its current tier.
        if (attacker.getMainHandItem().is(AwakenedItems.SHADOW_BLADE.get()))
            bonus += TIER_MELEE_BONUS[ShadowSlash.tier(attacker)];
        // A tier-1 blade adds 0 from the table, so its bonus rests wholly on the darkness term. A
        // tier-3 blade in the main hand adds 6.0 on top of it.
        if (bonus <= 0.05F) return;
        applyingMelee = true;
        try {
            Dmg.hurt(victim, Dmg.serverLevel(attacker),
                    Dmg.by(attacker, DamageTypes.MAGIC),
                    MasteryScaling.scaledDamage(bonus, attacker, "ShadowMeleeBonus"));
        } finally {
            // Reset in finally so that a throwing hurt call cannot leave bonus hits switched off
            // for everyone.
            applyingMelee = false;
        }
    }

    @Override
    public void onKill(ServerPlayer killer, LivingEntity victim) {
        // The ambush feat needs both a recent exit from Shadow Meld and a victim that counts as
        // defeated by this killer.
        if (meld.leftShadowRecently(killer) && Foes.defeatedBy(victim, killer))
            QuestSystem.feat(killer, "shadow_ambush");
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 center = player.position().add(0, 1.0, 0);
        ShadowFx.awaken(level, center, player.position().add(0, 0.1, 0));
        // Hand out the Shadow Blade if the player doesn't already carry one.
        if (ShadowBladeItem.powerExists() && !hasShadowBlade(player)) {
            var blade = ShadowBladeItem.stack();
            // When the inventory is full, add returns false and the blade is dropped at the player
            // instead.
            if (!player.getInventory().add(blade)) player.drop(blade, false);
        }
    }

    private static boolean hasShadowBlade(ServerPlayer player) {
        return player.getInventory().hasAnyOf(java.util.Set.of(AwakenedItems.SHADOW_BLADE.get()));
    }
}
