package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.RadialWheelScreen;
import com.fensaro.awakened.content.spider.WebShotAbility;
import com.fensaro.awakened.content.spider.WebType;
import com.fensaro.awakened.core.net.SpiderSelectTypePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The spider's web-type radial over the shared wheel screen: one option per {@link WebType} with its per-shot
 * cost, locked below the type's mastery level or without the gauntlets it needs. A pick asks the server to load
 * that type.
 */
public final class SpiderWheel {

    private SpiderWheel() {}

    /** Builds a fresh wheel snapshot from the client's power state. */
    public static RadialWheelScreen create() {
        ClientPowerState state = ClientPowerState.get();
        int mastery = state.masteryLevel();
        boolean gauntlets = SpiderClientState.hasGauntlets();
        WebType loaded = WebType.byKey(SpiderClientState.loadedType());
        List<RadialWheelScreen.RadialOption> options = new ArrayList<>();
        for (WebType type : WebType.values()) {
            boolean lowLevel = mastery < type.unlockLevel();
            boolean locked = lowLevel || type.gauntletGated() && !gauntlets;
            float cost = WebShotAbility.perShotCost(type);
            // The level hint wins when both the level and the gauntlets are missing.
            Component hint = !locked ? null : lowLevel ? Component.literal("Lv " + type.unlockLevel())
                    : Component.translatable("awakened.spider.type_locked");
            // payloadIndex is the ordinal, which onSelect maps back through byOrdinal.
            options.add(new RadialWheelScreen.RadialOption(null, type.themeColor(), type.displayName(), locked, hint,
                    type == loaded, type.ordinal(), Component.literal(formatCost(cost)),
                    state.infiniteStamina() || state.stamina() >= cost, new ItemStack(type.icon())));
        }
        return new RadialWheelScreen(Component.translatable("awakened.spider_wheel.title"), options,
                index -> ClientPacketDistributor.sendToServer(new SpiderSelectTypePayload(WebType.byOrdinal(index).key())),
                AwakenedKeybinds.SECONDARY_ABILITY);
    }

    /** A stamina cost for display: whole costs without decimals ("15"), others to one place ("7.5"). */
    public static String formatCost(float cost) {
        return cost == (int) cost ? String.valueOf((int) cost) : String.format(Locale.ROOT, "%.1f", cost);
    }
}
