/*
 * Carries a full snapshot of one player's power state in a single packet. The of factory reads the
 * stored fields from PowerData and takes the values PowerData doesn't hold as arguments. The
 * stream codec wraps the hand-written encode and decode pair, which must read fields in exactly
 * the order they were written. Per-slot cooldowns are sent as one count followed by interleaved
 * remaining/length pairs and are split back into two parallel arrays.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Snapshot of a player's power state: stamina, mastery, active slot, resource values and the
 * per-slot cooldowns (remaining and full length, written pairwise).
 */
public record SyncPowerDataPayload(String powerId, boolean awakened, float stamina, float staminaMax,
                                   int activeSlot, int masteryLevel, float masteryProgress,
                                   boolean infiniteStamina, float resourceFraction, int resourceTier,
                                   float resourceMark, float staminaBonus, float abilityPower,
                                   int resourceCooldownSeconds, float staminaLocked,
                                   int[] cooldownLeft, int[] cooldownLength)
        implements CustomPacketPayload {

    public static final Type<SyncPowerDataPayload> TYPE = new Type<>(AwId.of("sync_power_data"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncPowerDataPayload> STREAM_CODEC =
            StreamCodec.of(SyncPowerDataPayload::encode, SyncPowerDataPayload::decode);

    /**
     * Writes the fields in a fixed order that decode mirrors one-for-one. If a field is added,
     * moved or changed in type on only one side, every later field is misread.
     */
    private static void encode(RegistryFriendlyByteBuf buf, SyncPowerDataPayload p) {
        buf.writeUtf(p.powerId);
        buf.writeBoolean(p.awakened);
        buf.writeFloat(p.stamina);
        buf.writeFloat(p.staminaMax);
        buf.writeVarInt(p.activeSlot);
        buf.writeVarInt(p.masteryLevel);
        buf.writeFloat(p.masteryProgress);
        buf.writeBoolean(p.infiniteStamina);
        buf.writeFloat(p.resourceFraction);
        buf.writeVarInt(p.resourceTier);
        buf.writeFloat(p.resourceMark);
        buf.writeFloat(p.staminaBonus);
        buf.writeFloat(p.abilityPower);
        buf.writeVarInt(p.resourceCooldownSeconds);
        buf.writeFloat(p.staminaLocked);
        // Only cooldownLeft's length is sent. cooldownLength is indexed by the same loop, so it
        // needs at least as many entries as cooldownLeft, and any extra entries are dropped. For
        // example, left {40, 0} and lengths {100, 60} are written as 2, 40, 100, 0, 60.
        buf.writeVarInt(p.cooldownLeft.length);
        for (int i = 0; i < p.cooldownLeft.length; i++) {
            buf.writeVarInt(p.cooldownLeft[i]);
            buf.writeVarInt(p.cooldownLength[i]);
        }
    }

    /**
     * Reads the fields back in the order encode wrote them and builds a fresh record with new
     * arrays.
     */
    private static SyncPowerDataPayload decode(RegistryFriendlyByteBuf buf) {
        String powerId = buf.readUtf();
        boolean awakened = buf.readBoolean();
        float stamina = buf.readFloat();
        float staminaMax = buf.readFloat();
        int activeSlot = buf.readVarInt();
        int masteryLevel = buf.readVarInt();
        float masteryProgress = buf.readFloat();
        boolean infiniteStamina = buf.readBoolean();
        float resourceFraction = buf.readFloat();
        int resourceTier = buf.readVarInt();
        float resourceMark = buf.readFloat();
        float staminaBonus = buf.readFloat();
        float abilityPower = buf.readFloat();
        int resourceCooldownSeconds = buf.readVarInt();
        float staminaLocked = buf.readFloat();
        // Both arrays are sized from this one count, so a decoded payload always has cooldown
        // arrays of equal length, even if the sender's arrays differed.
        int slots = buf.readVarInt();
        int[] cooldownLeft = new int[slots];
        int[] cooldownLength = new int[slots];
        for (int i = 0; i < slots; i++) {
            cooldownLeft[i] = buf.readVarInt();
            cooldownLength[i] = buf.readVarInt();
        }
        // Arguments follow the record's component order, which is the same as the wire order.
        return new SyncPowerDataPayload(powerId, awakened, stamina, staminaMax, activeSlot,
                masteryLevel, masteryProgress, infiniteStamina, resourceFraction, resourceTier,
                resourceMark, staminaBonus, abilityPower, resourceCooldownSeconds, staminaLocked,
                cooldownLeft, cooldownLength);
    }

    /** Build from a {@link PowerData}; values not stored in it are passed in. Mastery progress is 0
     * when the player has no power. */
    public static SyncPowerDataPayload of(PowerData data, float staminaMax,
                                          float resourceFraction, int resourceTier, float resourceMark,
                                          float staminaBonus, float abilityPower,
                                          int resourceCooldownSeconds, float staminaLocked,
                                          int[] cooldownLeft, int[] cooldownLength) {
        // Mastery progress is narrowed from the value returned by currentMastery().progress() to a
        // float, and it is read only when hasPower() is true. Otherwise 0 is sent.
        return new SyncPowerDataPayload(data.powerId(), data.awakened(), data.stamina(), staminaMax,
                data.activeSlot(), data.masteryLevel(),
                data.hasPower() ? (float) data.currentMastery().progress() : 0f,
                data.infiniteStamina(), resourceFraction, resourceTier, resourceMark, staminaBonus,
                abilityPower, resourceCooldownSeconds, staminaLocked, cooldownLeft, cooldownLength);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
