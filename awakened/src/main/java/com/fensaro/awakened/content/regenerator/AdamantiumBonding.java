package com.fensaro.awakened.content.regenerator;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.AwakenScreenFxPayload;
import com.fensaro.awakened.core.quest.QuestSystem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Adamantium bonding ladder: each granted layer of Adamantium is written into four transient
 * attribute modifiers (armor, toughness, knockback resistance, melee attack damage).
 *
 * <p>Coating is stored as a banked var; older saves that kept it as a plain var are folded
 * into the bank by {@link #ensureAttributes}.
 */
public final class AdamantiumBonding {
    private AdamantiumBonding() {
    }

    /** Max bonded layers. Each grants 2 Armor / 1 Toughness / 0.1 knockback resistance / +1 attack. */
    public static final int MAX_COATING = 5;

    private static final double ARMOR_PER_TIER = 2.0D;
    private static final double TOUGHNESS_PER_TIER = 1.0D;
    private static final double KNOCKBACK_PER_TIER = 0.1D;
    private static final double ATTACK_PER_TIER = 1.0D;

    /**
     * The same key names both the banked var and the legacy plain var, so coating() can read
     * either one.
     */
    private static final String COAT_KEY = "adm_coat";

    private static final Identifier ARMOR_ID = id("adamantium_armor");
    private static final Identifier TOUGHNESS_ID = id("adamantium_toughness");
    private static final Identifier KNOCKBACK_ID = id("adamantium_knockback");
    private static final Identifier ATTACK_ID = id("adamantium_attack");

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("awakened", path);
    }

    /** Current coating layers: the larger of the banked value and any legacy plain var. */
    public static int coating(PowerData data) {
        // Rounding lets a fractional legacy value count, e.g. banked 3 and plain 4.4 give 4. With
        // neither set this is 0.
        return Math.round(Math.max(data.bankedVar(COAT_KEY, 0f), data.var(COAT_KEY, 0f)));
    }

    public static boolean isMaxed(PowerData data) {
        return coating(data) >= MAX_COATING;
    }

    /**
     * Fuses one more layer: bumps the banked count, applies the attributes, plays the binding
     * feedback (silver flash via {@link AwakenScreenFxPayload}).
     */
    public static int grantCoating(ServerPlayer player, PowerData data) {
        // Capped at MAX_COATING, so a grant at 5 stays at 5 but still plays the full feedback and
        // quest feat.
        int coat = Math.min(MAX_COATING, coating(data) + 1);
        data.setBankedVar(COAT_KEY, coat);
        data.removeVar(COAT_KEY); // only the banked value is kept
        // Must run after the bank is written and the plain var dropped, because it rereads
        // coating() rather than using coat.
        applyAttributes(player, data);
        QuestSystem.feat(player, "regen_bonded");

        ServerLevel world = player.level();
        Fx.burst(world, ParticleTypes.TOTEM_OF_UNDYING, player.position().add(0, 1, 0), 30, 0.6, 0.2);
        Fx.burst(world, ParticleTypes.ENCHANT, player.position().add(0, 1.2, 0), 50, 0.8, 0.4);
        Fx.sound(world, player.position(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1f, 0.9f);
        Fx.sound(world, player.position(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1f);

        // Silver whiteout pulse
        PacketDistributor.sendToPlayer(player, new AwakenScreenFxPayload(0xB8C6D4, 45));
        // Fade in 5, stay 45, fade out 15 ticks. Sent before the title text so the text shows with
        // these timings.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 45, 15));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("awakened.adamantium.title").withStyle(ChatFormatting.WHITE)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("awakened.adamantium.subtitle", coat)));
        player.displayClientMessage(Component.translatable("awakened.adamantium.bonded", coat), true);

        // Pushes the new banked count to the client once the attributes are already set.
        PowerService.sync(player);
        return coat;
    }

    /** Writes the coating into the four modifiers. */
    public static void applyAttributes(ServerPlayer player, PowerData data) {
        applyTier(player, coating(data));
    }

    public static void clearAttributes(ServerPlayer player) {
        applyTier(player, 0);
    }

    /**
     * Tier 0 detaches all four modifiers. Tier 3 gives +6 armor, +3 toughness, +0.3 knockback
     * resistance and +3 attack.
     */
    private static void applyTier(ServerPlayer player, int tier) {
        setModifier(player, Attributes.ARMOR, ARMOR_ID, ARMOR_PER_TIER * tier);
        setModifier(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID, TOUGHNESS_PER_TIER * tier);
        setModifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID, KNOCKBACK_PER_TIER * tier);
        setModifier(player, Attributes.ATTACK_DAMAGE, ATTACK_ID, ATTACK_PER_TIER * tier);
    }

    /**
     * Keeps the attributes in sync with the banked coating: folds legacy plain-var layers into
     * the bank, and re-applies the modifiers when their presence doesn't match the coating.
     */
    public static void ensureAttributes(ServerPlayer player, PowerData data) {
        if (data.hasVar(COAT_KEY)) {
            // coating() is read before removeVar, so the plain layers are still counted when they
            // are banked.
            data.setBankedVar(COAT_KEY, coating(data)); // legacy save: bank the old layers
            data.removeVar(COAT_KEY);
        }
        var armor = player.getAttribute(Attributes.ARMOR);
        if (armor == null) {
            return;
        }
        // Transient modifiers are not saved, so this re-adds them after a reload. The armor
        // modifier stands in for all four, and only its presence is compared, so changing an
        // attached coating needs applyAttributes, as grantCoating does.
        boolean attached = armor.getModifier(ARMOR_ID) != null;
        boolean shouldBeOn = coating(data) > 0;
        if (shouldBeOn != attached) {
            applyAttributes(player, data);
        }
    }

    private static void setModifier(ServerPlayer player, Holder<Attribute> attribute,
                                    Identifier id, double amount) {
        var instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // Removing first makes a re-apply replace the old amount instead of colliding with the
        // same id.
        instance.removeModifier(id);
        // Zero adds nothing, which leaves the armor modifier absent when coating is 0, as
        // ensureAttributes expects.
        if (amount > 0D) {
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
