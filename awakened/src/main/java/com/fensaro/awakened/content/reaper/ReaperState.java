package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.AwakenScreenFxPayload;
import com.fensaro.awakened.core.net.SolarHealthFxPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Reaper lifecycle: applies and releases the soul-driven max health bonus, and fires a
 * cinematic when a new soul milestone is reached.
 */
public final class ReaperState {
    private static final String K_LAST_MS = "reaper_last_ms";
    private ReaperState() {}
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("awakened", path); }

    private static final Identifier HEALTH_ID = id("reaper_health");

    /** Max health last applied per player, so changes are applied as a delta and can be undone on release. */
    private static final Map<UUID, Integer> LAST_HP = new ConcurrentHashMap<>();

    /** Passive effect while the Reaper is equipped: apply the bonus and fire milestone cinematics. */
    public static void update(ServerPlayer player, PowerData data) {
        if (!player.isAlive()) return;
        long souls = ReaperAttachments.souls(player).souls();
        adjustMaxHealth(player, souls);
        detectMilestone(player, data, souls);
    }

    private static void adjustMaxHealth(ServerPlayer player, long souls) {
        // Rounds to the nearest even HP so the bonus is always whole hearts, e.g. 27.3 → 13.65 →
        // 14 → 28.
        int targetMaxHp = (int) (Math.round(ReaperScaling.maxHealthHp(souls) / 2.0) * 2L);
        // With no entry yet, the player is assumed to be at the base 20, so the first delta is the
        // whole bonus.
        int last = LAST_HP.getOrDefault(player.getUUID(), 20);
        if (targetMaxHp == last) return;
        int delta = targetMaxHp - last;
        // Sent before health moves so the client already treats the coming change as benign.
        notifyBenignHealth(player);
        // Read before the modifier changes so the delta is applied to the health the player
        // actually had.
        float before = player.getHealth();
        // The modifier holds only the part above the base 20. setModifier removes the old one
        // first, so repeated calls replace the bonus rather than stack it.
        setModifier(player, Attributes.MAX_HEALTH, HEALTH_ID, targetMaxHp - 20.0,
                AttributeModifier.Operation.ADD_VALUE);
        // Gained hearts arrive full and lost hearts are taken away, e.g. 24 → 28 adds 4 HP. The
        // floor of 1 means shrinking never kills.
        player.setHealth(Mth.clamp(before + delta, 1f, player.getMaxHealth()));
        LAST_HP.put(player.getUUID(), targetMaxHp);
    }

    /** Detect a newly reached soul milestone and fire the cinematic once. The last
     *  reported milestone index is persisted so a relog doesn't re-fire what already happened. */
    private static void detectMilestone(ServerPlayer player, PowerData data, long souls) {
        int current = ReaperScaling.milestoneIndex(souls);
        // Stored as a float var; -1 marks "no milestone recorded yet".
        int lastIdx = Math.round(data.var(K_LAST_MS, -1f));
        if (lastIdx < 0) { data.setVar(K_LAST_MS, current); return; } // first adoption: record silently
        if (current > lastIdx) {
            data.setVar(K_LAST_MS, current);
            fireMilestoneCinematic(player, current);
        } else if (current < lastIdx) {
            data.setVar(K_LAST_MS, current); // souls dropped — re-arm silently
        }
    }

    /** The milestone cinematic: an aqua title, a teal screen tint, the spectral ignition at the
     *  reaper's feet, and a low heartbeat. */
    private static void fireMilestoneCinematic(ServerPlayer player, int idx) {
        Component title = Component.translatable("awakened.reaper.milestone_title",
                Component.translatable(ReaperScaling.milestoneTitleKey(idx))).withStyle(ChatFormatting.AQUA);
        // Fade-in, stay and fade-out in ticks. The timing is sent before the text it applies to.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(8, 30, 22));
        player.connection.send(new ClientboundSetTitleTextPacket(title));
        PacketDistributor.sendToPlayer(player, new AwakenScreenFxPayload(0x5FC8E0, 30));
        ServerLevel level = player.level();
        Vec3 center = player.position().add(0, 1.0, 0);
        ReaperFx.milestoneIgnite(level, center, player.position().add(0, 0.1, 0));
        Fx.sound(level, player.position(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.3f, 0.5f);
    }

    /** Health magic must not look like damage or healing; tells the client to show it as benign. */
    private static void notifyBenignHealth(ServerPlayer player) {
        if (player.connection != null) PacketDistributor.sendToPlayer(player, new SolarHealthFxPayload());
    }

    private static void setModifier(ServerPlayer player, Holder<Attribute> attr, Identifier id,
            double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        // A zero bonus leaves no modifier on the attribute at all.
        if (Math.abs(amount) > 0.0001) inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    /** Cleanup on release / disconnect / swap: undo the max health bonus safely. */
    public static void clear(ServerPlayer player) {
        Integer last = LAST_HP.remove(player.getUUID());
        if (last != null && player.connection != null) {
            notifyBenignHealth(player);
        }
        AttributeInstance inst = player.getAttribute(Attributes.MAX_HEALTH);
        if (inst != null) {
            // Health is only paid back if a bonus was tracked, the modifier is still there and the
            // player is alive.
            boolean owed = last != null && inst.hasModifier(HEALTH_ID) && player.isAlive();
            // Read before removal, for the same reason as in adjustMaxHealth.
            float before = player.getHealth();
            inst.removeModifier(HEALTH_ID);
            if (owed) {
                // e.g. last 28 → 8 HP taken back, never below 1, so releasing can't kill.
                float lent = (float) (last - 20.0);
                player.setHealth(Mth.clamp(before - lent, 1f, player.getMaxHealth()));
            }
        }
        ReaperSouls.forget(player.getUUID());
        // Back to -1, so the next adoption records its milestone silently instead of firing a
        // cinematic.
        PowerService.data(player).setVar(K_LAST_MS, -1f);
    }
}
