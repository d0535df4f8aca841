/*
 * Defines the shadow power. It registers five abilities and also keeps Shadow Meld as a field, so
 * a kill can ask whether the killer has just left shadow. Each passive tick keeps Shadow Sight
 * running and ticks every shadow zone on the server. Every fifth tick it also rewrites the tier
 * stored on a Shadow Blade held in either hand, using ShadowSlash.tier. Melee hits add a
 * magic-damage bonus built from darkness and blade tier, and a static flag guards that bonus
 * against nested calls. Awakening plays the effect and gives the player a blade if they have none.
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
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

/**
 * Shadow. The Shadow Blade signature, Shadow Squeeze, Shadow Meld, Shadow Orb
 * and Devour, plus the darkness-scaled melee bonus and Shadow Sight passive.
 */
public final class ShadowPower extends Power {

    /** Extra melee in the dark, scaled by darkness in {@link #onDealDamage}. */
    private static final float MELEE_DARK_BONUS = 4.0F;

    /** Flat melee bonus by blade tier, added while the Shadow Blade is in the main hand. */
    private static final float[] TIER_MELEE_BONUS = {0f, 0f, 3f, 6f, 10f};

    /**
     * Static, so every instance shares it. It is true only while onDealDamage is applying its own
     * bonus hit.
     */
    private static boolean applyingMelee;
    private final ShadowMeldAbility meld;

    public ShadowPower() {
        this(new ShadowMeldAbility());
    }

    /**
     * The same meld instance goes into the ability list and into the field, so onKill queries the
     * ability the player actually uses.
     */
    private ShadowPower(ShadowMeldAbility meld) {
        super("shadow", java.util.List.of(
                new ShadowBladeAbility(),
                new ShadowSqueezeAbility(),
                meld,
                new ShadowOrbAbility(),
                new DevourAbility()
        ));
        this.meld = meld;
    }

    @Override
    public int themeColor() {
        return 0xFF8A4FFF;
    }

    @Override
    public java.util.List<String> extraBalanceKeys() {
        return java.util.List.of("ShadowMeleeBonus");
    }

    @Override
    public int signatureSlot() {
        return 0;
    }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        ShadowSight.tick(player, data);
        MinecraftServer server = player.level().getServer();
        if (server != null) {
            ShadowZones.tickAll(server);
        }
        // Keep any held blade's tier in step with mastery/darkness.
        if (player.tickCount % 5 == 0) {
            updateBladeStage(player.getMainHandItem(), player);
            updateBladeStage(player.getOffhandItem(), player);
        }
    }

    private static void updateBladeStage(ItemStack stack, ServerPlayer player) {
        if (stack.is(AwakenedItems.SHADOW_BLADE.get())) {
            ShadowBladeItem.setTier(stack, ShadowSlash.tier(player));
        }
    }

    @Override
    public java.util.List<com.fensaro.awakened.core.power.PassiveToggle> passiveToggles() {
        return java.util.List.of(ShadowSight.TOGGLE);
    }

    @Override
    public void onSuppressed(ServerPlayer player, PowerData data) {
        ShadowSight.clear(player);
    }

    @Override
    public void onReplaced(ServerPlayer player) {
        ShadowSight.clear(player);
    }

    @Override
    public void onDealDamage(ServerPlayer attacker, LivingEntity victim) {
        // Any onDealDamage call made while the bonus hit below is in progress returns here, so the
        // bonus never stacks on itself.
        if (applyingMelee) {
            return;
        }
        // Example: a darkness bonus of 2 plus tier 3's 6 makes 8 before mastery scaling. At tier 1
        // or 2 the blade adds 0, so a swing in the light can total 0 and is skipped below.
        float bonus = ShadowDark.scale(attacker, 0f, MELEE_DARK_BONUS);
        if (attacker.getMainHandItem().is(AwakenedItems.SHADOW_BLADE.get())) {
            bonus += TIER_MELEE_BONUS[ShadowSlash.tier(attacker)];
        }
        if (bonus <= 0.05f) {
            return;
        }
        applyingMelee = true;
        // The finally block resets the flag even if the hurt call throws, so later hits are not
        // blocked for good.
        try {
            Dmg.hurt(victim, Dmg.serverLevel(attacker), Dmg.by(attacker, DamageTypes.MAGIC),
                    MasteryScaling.scaledDamage(bonus, attacker, "ShadowMeleeBonus"));
        } finally {
            applyingMelee = false;
        }
    }

    @Override
    public void onKill(ServerPlayer killer, LivingEntity victim) {
        // The ambush feat needs both a recent exit from Shadow Meld and a victim counted as
        // defeated by this killer.
        if (meld.leftShadowRecently(killer) && Foes.defeatedBy(victim, killer)) {
            QuestSystem.feat(killer, "shadow_ambush");
        }
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 center = player.position().add(0, 1, 0);
        ShadowFx.awaken(level, center, player.position().add(0, 0.1, 0));
        // Only one blade is given because the inventory is checked first. When the inventory is
        // full, add returns false and the blade is dropped into the world from the player instead
        // of being lost.
        if (ShadowBladeItem.powerExists() && !hasShadowBlade(player)) {
            ItemStack blade = ShadowBladeItem.stack();
            if (!player.getInventory().add(blade)) {
                player.drop(blade, false);
            }
        }
    }

    private static boolean hasShadowBlade(ServerPlayer player) {
        return player.getInventory().hasAnyOf(Set.of(AwakenedItems.SHADOW_BLADE.get()));
    }
}
