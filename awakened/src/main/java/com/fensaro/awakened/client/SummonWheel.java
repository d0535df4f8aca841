package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.RadialWheelScreen;
import com.fensaro.awakened.content.summoning.SoulData;
import com.fensaro.awakened.content.summoning.SummonAttachments;
import com.fensaro.awakened.content.summoning.SummonSouls;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.net.SoulMenuPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The summon wheel's contents: its options and selection callback. Rendering is done by the shared
 * {@link RadialWheelScreen}. Slot counts are lab-tunable.
 */
public final class SummonWheel {
    private SummonWheel() {
    }

    /** Slot count, tunable in the lab. */
    private static final Lab.Value SLOTS =
            Lab.CLIENT.def("summon.wheel.slots", 5, 2, 8, 1);
    /** Number of recent-pick slots, tunable in the lab. */
    private static final Lab.Value RECENT_SLOTS =
            Lab.CLIENT.def("summon.wheel.recent_slots", 2, 0, 8, 1);

    /** Touches the lab values so they are registered early. */
    public static void preloadLabKeys() {
        SLOTS.key();
        RECENT_SLOTS.key();
    }

    public static RadialWheelScreen create() {
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            // Returns null with no local player or nothing to pick, so callers must handle null
            // and open no wheel.
            return null;
        }
        SoulData souls = SummonAttachments.souls(player);
        List<String> types = SummonSouls.quickPicks(souls, SLOTS.getI(), RECENT_SLOTS.getI());
        if (types.isEmpty()) {
            return null; // nothing to summon
        }
        // Each slot shows its stamina cost and is marked unaffordable when stamina is short.
        ClientPowerState state = ClientPowerState.get();
        // Stamina is read once, so affordability doesn't update while the wheel stays open.
        boolean infinite = state.infiniteStamina();
        float stamina = state.stamina();
        String active = souls.active();
        List<RadialWheelScreen.RadialOption> options = new ArrayList<>();
        for (String type : types) {
            int cost = SummonSouls.summonCost(type);
            // Infinite stamina makes every slot affordable. Otherwise a slot is affordable when
            // stamina is at least the cost, so an exact match counts.
            boolean affordable = infinite || stamina >= cost;
            // options.size() before the add equals this type's index in types, which select()
            // relies on.
            options.add(new RadialWheelScreen.RadialOption(null, COLOR,
                    SummonSouls.displayName(type), false, null, type.equals(active), options.size(),
                    Component.translatable("awakened.summon_wheel.cost", cost), affordable,
                    SoulIcons.of(type, souls.count(type))));
        }
        // The callback captures types as shown, so a pick refers to that list even if the souls
        // change meanwhile.
        return new RadialWheelScreen(Component.translatable("awakened.summon_wheel.title"), options,
                index -> select(types, index), AwakenedKeybinds.SECONDARY_ABILITY, -1);
    }

    /** The wheel's purple hue. */
    private static final int COLOR = 0xFF9B6BD6;

    /**
     * Indexes outside the list, such as a negative one, send nothing.
     */
    private static void select(List<String> types, int index) {
        if (index >= 0 && index < types.size()) {
            send(new SoulMenuPayload(0, types.get(index), 0));
        }
    }

    private static void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
