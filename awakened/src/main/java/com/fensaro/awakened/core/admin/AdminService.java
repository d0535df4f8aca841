/*
 * Runs one admin action for a server player after a null check and a gamemaster permission check.
 * A denied player gets a translated message and nothing else happens. Actions that edit the
 * player's power data (set, clear, stamina, mastery) fall out of the switch into a final power and
 * quest sync. Every other case returns early and skips that sync. Spawn cases build a fresh entity
 * in the player's level and pass it to spawnInFront. Only SET_POWER reads powerId.
 */
package com.fensaro.awakened.core.admin;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.ArbiterEntity;
import com.fensaro.awakened.content.entity.EnforcerEntity;
import com.fensaro.awakened.content.entity.OverseerEntity;
import com.fensaro.awakened.content.entity.StalkerEntity;
import com.fensaro.awakened.content.entity.SuppressorEntity;
import com.fensaro.awakened.content.entity.sentinel.SentinelEntity;
import com.fensaro.awakened.content.reaper.HauntControl;
import com.fensaro.awakened.content.reaper.ReaperAttachments;
import com.fensaro.awakened.content.regenerator.Bleed;
import com.fensaro.awakened.content.relic.RelicBeltItem;
import com.fensaro.awakened.content.relic.RelicItem;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.relic.RelicRegistry;
import com.fensaro.awakened.core.skill.SkillSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * Executes an {@link AdminAction} for a player, gated on the gamemaster permission; anyone else
 * only gets a denial message.
 */
public final class AdminService {
    private AdminService() {
    }

    public static void handle(ServerPlayer player, AdminAction action, String powerId, int intArg) {
        if (player == null || action == null) return;
        if (!isAllowed(player)) {
            player.displayClientMessage(Component.translatable("awakened.admin.denied"), false);
            return;
        }
        // Fetched once before the switch. The stamina and mastery cases change this object in
        // place and rely on the sync at the end to send the result.
        PowerData data = PowerService.data(player);
        switch (action) {
            case SET_POWER -> {
                // An unknown power id changes nothing, but control still reaches the sync below.
                if (PowerRegistry.get(powerId) != null) {
                    PowerService.setPower(player, powerId);
                    QuestSystem.resetForPowerChange(player);
                }
            }
            case REROLL -> {
                // Returns before the shared sync, unlike the other power-changing cases.
                PowerService.reroll(player);
                return;
            }
            case CLEAR -> PowerService.clearPower(player);
            case REFILL_STAMINA -> data.setStamina(StaminaSystem.max(player));
            case TOGGLE_INFINITE_STAMINA -> {
                // Turning the flag on also fills stamina to the maximum. Turning it off leaves the
                // current stamina as it is.
                boolean next = !data.infiniteStamina();
                data.setInfiniteStamina(next);
                if (next) data.setStamina(StaminaSystem.max(player));
            }
            case SET_MASTERY -> {
                if (data.hasPower()) {
                    // Negative levels clamp to 0. A player with no power is left unchanged but
                    // still synced.
                    data.currentMastery().set(Math.max(0, intArg), 0.0);
                }
            }
            case GRANT_XP -> {
                // Amounts below 1 are raised to 1, so an intArg of 0 or -5 grants 1.
                SkillSystem.award(player, Math.max(1, intArg));
                return;
            }
            case BLEED_SELF -> {
                Bleed.inflictSelf(player, Math.max(1, intArg));
                return;
            }
            case GRANT_SOULS -> {
                // Uses the same floor of 1 as the XP and bleed cases.
                ReaperAttachments.add(player, Math.max(1, intArg));
                return;
            }
            case RESET_SOULS -> {
                ReaperAttachments.set(player, 0L);
                return;
            }
            case HAUNT_SELF -> {
                // Previews the haunt on the admin themself.
                HauntControl.previewSelf(player);
                return;
            }
            case SPAWN_SUPPRESSOR -> {
                spawnInFront(player, new SuppressorEntity(AwakenedEntities.SUPPRESSOR.get(), player.level()));
                return;
            }
            case SPAWN_STALKER -> {
                spawnInFront(player, new StalkerEntity(AwakenedEntities.STALKER.get(), player.level()));
                return;
            }
            case SPAWN_ENFORCER -> {
                spawnInFront(player, new EnforcerEntity(AwakenedEntities.ENFORCER.get(), player.level()));
                return;
            }
            case SPAWN_OVERSEER -> {
                spawnInFront(player, new OverseerEntity(AwakenedEntities.OVERSEER.get(), player.level()));
                return;
            }
            case SPAWN_ARBITER -> {
                spawnInFront(player, new ArbiterEntity(AwakenedEntities.ARBITER.get(), player.level()));
                return;
            }
            case SPAWN_SENTINEL -> {
                spawnInFront(player, new SentinelEntity(AwakenedEntities.SENTINEL.get(), player.level()));
                return;
            }
            case GRANT_RELIC -> {
                java.util.List<String> ids = RelicRegistry.ids();
                if (ids.isEmpty()) return;
                // An intArg outside the relic list picks a random relic.
                int idx = intArg >= 0 && intArg < ids.size() ? intArg : player.getRandom().nextInt(ids.size());
                RelicItem.give(player, ids.get(idx));
                return;
            }
            case GRANT_BELT -> {
                // Gives a belt built from an empty relic list.
                RelicBeltItem.give(player, java.util.List.of());
                return;
            }
        }
        // Reached only by SET_POWER, CLEAR, the two stamina cases and SET_MASTERY.
        PowerService.sync(player);
        QuestSystem.sync(player);
    }

    // Spawns the entity four blocks ahead of the player, turned to face them.
    private static void spawnInFront(ServerPlayer player, net.minecraft.world.entity.Entity entity) {
        ServerLevel level = player.level();
        var look = player.getLookAngle();
        // Only the horizontal parts of the look vector are scaled, and the height stays at the
        // player's feet. At a pitch of 60 degrees those parts shrink to about half, so the entity
        // lands roughly 2 blocks away instead of 4.
        var pos = player.position().add(look.x * 4.0, 0.0, look.z * 4.0);
        // Adding 180 degrees to the player's yaw turns the entity back toward the player, and its
        // pitch is set level.
        entity.snapTo(pos.x, pos.y, pos.z, player.getYRot() + 180.0F, 0.0F);
        level.addFreshEntity(entity);
    }

    private static boolean isAllowed(ServerPlayer player) {
        // Checked before the data lookup, so a denied player's data is never touched.
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }
}
