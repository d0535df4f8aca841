package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.SpiderTypePayload;
import com.fensaro.awakened.core.power.AbilityFeedback;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Keeps the loaded web type server-authoritative and replicated.
 *
 * <p>The server holds {@link PowerData}; the client is told the loaded type over
 * {@link SpiderTypePayload}. Gauntlets are detected from Curios and folded into the unlock gate.
 */
public final class SpiderTypeSync {

    public static final String LOADED_TYPE = "spider.web_type";

    private SpiderTypeSync() {}

    public static WebType loaded(PowerData data) {
        return WebType.byKey(data.strVar(LOADED_TYPE, WebType.SPLAT.key()));
    }

    /** True if any Curios curio is a {@link WebGauntletsItem}. */
    public static boolean hasGauntlets(ServerPlayer player) {
        ICuriosItemHandler inv = CuriosApi.getCuriosInventoryOrNull(player);
        return inv != null && inv.findFirstCurio(s -> s.getItem() instanceof WebGauntletsItem).isPresent();
    }

    /** Wheel select. Rejects locked types with feedback; otherwise records the choice + re-syncs. */
    public static void handleSelect(ServerPlayer player, String typeKey) {
        if (player == null) {
            return;
        }
        PowerData data = PowerService.data(player);
        WebType type = WebType.byKey(typeKey);
        if (!type.isUnlocked(data, hasGauntlets(player))) {
            AbilityFeedback.fail(player, "awakened.spider.type_locked");
            return;
        }
        data.setStrVar(LOADED_TYPE, type.key());
        push(player);
    }

    /** Re-derives the client-facing state and ships it on {@link SpiderTypePayload}. */
    public static void push(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        boolean gauntlets = hasGauntlets(player);
        PacketDistributor.sendToPlayer(player, new SpiderTypePayload(loaded(data).key(), gauntlets));
        SpiderVisualState.setGauntlets(player, gauntlets);
    }
}
