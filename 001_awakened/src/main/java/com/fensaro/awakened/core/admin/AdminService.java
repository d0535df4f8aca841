/*
 * Applies operator debug actions to the requesting player. handle checks permission, then
 * dispatches on the AdminAction to the power, stamina, skill, reaper, relic and entity code. The
 * actions that change power, stamina or mastery state finish by pushing PowerService and
 * QuestSystem syncs to the client. Actions that hand off entirely to another system return early
 * and skip those syncs, and spawn actions place a new entity through spawnInFront.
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

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class AdminService {
    private AdminService() {}

    public static void handle(ServerPlayer player, AdminAction action, String powerId, int intArg) {
        // A null player or action is ignored silently, with no denial message.
        if (player == null || action == null) return;
        if (!isAllowed(player)) {
            player.displayClientMessage(Component.translatable("awakened.admin.denied"), false);
            return;
        }
        // Fetched once up front for the stamina and mastery cases; the other cases don't use it.
        PowerData data = PowerService.data(player);
        switch (action) {
            case SET_POWER -> {
                // An id the registry doesn't resolve does nothing here but still falls through to
                // the syncs below; quest progress is reset only when the power was actually set.
                if (PowerRegistry.get(powerId) != null) {
                    PowerService.setPower(player, powerId);
                    QuestSystem.resetForPowerChange(player);
                }
            }
            case REROLL -> { PowerService.reroll(player); return; }
            case CLEAR -> PowerService.clearPower(player);
            case REFILL_STAMINA -> data.setStamina(StaminaSystem.max(player));
            case TOGGLE_INFINITE_STAMINA -> {
                // Flips the flag; turning it on also refills to max, while turning it off leaves
                // the current stamina as it is.
                boolean on = !data.infiniteStamina();
                data.setInfiniteStamina(on);
                if (on) data.setStamina(StaminaSystem.max(player));
            }
            case SET_MASTERY -> {
                // Negative arguments clamp to 0; a player without a power is left unchanged,
                // though the syncs still run.
                if (data.hasPower()) data.currentMastery().set(Math.max(0, intArg), 0.0);
            }
            // These cases clamp to at least 1, so an argument of 0 or -3 still grants 1, and they
            // return without the syncs at the end.
            case GRANT_XP -> { SkillSystem.award(player, Math.max(1, intArg)); return; }
            case BLEED_SELF -> { Bleed.inflictSelf(player, Math.max(1, intArg)); return; }
            case GRANT_SOULS -> { ReaperAttachments.add(player, Math.max(1, intArg)); return; }
            case RESET_SOULS -> { ReaperAttachments.set(player, 0L); return; }
            case HAUNT_SELF -> { HauntControl.previewSelf(player); return; }
            case SPAWN_SUPPRESSOR -> { spawnInFront(player, new SuppressorEntity(AwakenedEntities.SUPPRESSOR.get(), player.serverLevel())); return; }
            case SPAWN_STALKER -> { spawnInFront(player, new StalkerEntity(AwakenedEntities.STALKER.get(), player.serverLevel())); return; }
            case SPAWN_ENFORCER -> { spawnInFront(player, new EnforcerEntity(AwakenedEntities.ENFORCER.get(), player.serverLevel())); return; }
            case SPAWN_OVERSEER -> { spawnInFront(player, new OverseerEntity(AwakenedEntities.OVERSEER.get(), player.serverLevel())); return; }
            case SPAWN_ARBITER -> { spawnInFront(player, new ArbiterEntity(AwakenedEntities.ARBITER.get(), player.serverLevel())); return; }
            case SPAWN_SENTINEL -> { spawnInFront(player, new SentinelEntity(AwakenedEntities.SENTINEL.get(), player.serverLevel())); return; }
            case GRANT_RELIC -> {
                List<String> ids = RelicRegistry.ids();
                if (!ids.isEmpty()) {
                    // An in-range argument picks that index and anything else picks a random one:
                    // with 5 relic ids, 2 gives ids[2], while -1 or 5 gives a random index from 0
                    // to 4. An empty registry grants nothing.
                    int idx = intArg >= 0 && intArg < ids.size() ? intArg : player.getRandom().nextInt(ids.size());
                    RelicItem.give(player, ids.get(idx));
                }
                return;
            }
            // Gives a belt with an empty relic list.
            case GRANT_BELT -> { RelicBeltItem.give(player, List.of()); return; }
        }
        // Reached only by SET_POWER, CLEAR, REFILL_STAMINA, TOGGLE_INFINITE_STAMINA and
        // SET_MASTERY; every other case returns earlier.
        PowerService.sync(player);
        QuestSystem.sync(player);
    }

    // Places the entity four blocks ahead of the player, turned to face them.
    private static void spawnInFront(ServerPlayer player, Entity entity) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        // The look vector's y is dropped, so the horizontal distance is 4 times the cosine of the
        // pitch: 4 blocks when looking level, 2 at 60 degrees, and almost none when looking
        // straight up. The height stays at the player's feet.
        Vec3 pos = player.position().add(look.x * 4.0, 0.0, look.z * 4.0);
        // Yaw is the player's plus 180 so the entity faces back toward them; pitch is level.
        entity.moveTo(pos.x, pos.y, pos.z, player.getYRot() + 180.0F, 0.0F);
        level.addFreshEntity(entity);
    }

    // Operator-only: the panel is a server authority, so gate it on vanilla's
    // op permission level.
    private static boolean isAllowed(ServerPlayer player) {
        return player.hasPermissions(2);
    }
}
