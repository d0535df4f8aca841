/*
 * Keeps the powered NPC kits by id in registration order and gives each kit its own entity type.
 * Every kit must pass through register(kit) before register(modBus) attaches the DeferredRegister
 * to the mod bus. The attribute listener later builds each kit's attributes for its type.
 * register(modBus) also hooks NpcSpawner onto the game event bus and offers the kit ids as choices
 * for the kit weight key.
 */
package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.core.AwakenedConfigs;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NpcKits {

    private NpcKits() {
    }

    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "awakened");

    /**
     * Insertion order fixes the order of all() and of the attribute loop.
     */
    private static final Map<String, NpcKit> KITS = new LinkedHashMap<>();

    private static final float WIDTH = 0.6f;

    private static final float HEIGHT = 1.8f;

    private static final float EYE = 1.62f;

    public static <K extends NpcKit> K register(K kit) {
        // The check runs before TYPES.register, so a duplicate id never queues a second entity
        // type.
        if (KITS.containsKey(kit.id()))
            throw new IllegalStateException("Duplicate powered NPC kit: " + kit.id());
        String id = kit.id();
        // The factory captures this kit, so every PoweredNpc built from the type gets it. The
        // hitbox is 0.6 by 1.8 with eyes at 1.62.
        Supplier<EntityType<PoweredNpc>> type = TYPES.register(id, () -> EntityType.Builder
                .of((t, level) -> new PoweredNpc(t, level, kit), MobCategory.MONSTER)
                .sized(WIDTH, HEIGHT)
                .eyeHeight(EYE)
                .clientTrackingRange(10)
                .updateInterval(2)
                .build(id));
        kit.bindType(type);
        KITS.put(id, kit);
        return kit;
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        modBus.addListener(NpcKits::registerAttributes);
        NpcSpawner.register(NeoForge.EVENT_BUS);
        AwakenedConfigs.keyChoices(
                "npcs.kitWeights", source -> KITS.keySet().stream());
    }

    private static void registerAttributes(EntityAttributeCreationEvent event) {
        // kit.type().get() is resolved only here, because the entity types exist by attribute
        // creation.
        for (NpcKit kit : KITS.values())
            event.put(kit.type().get(), kit.attributes().build());
    }

    public static Collection<NpcKit> all() {
        // A read-only view that still reflects later registrations.
        return Collections.unmodifiableCollection(KITS.values());
    }

    @Nullable
    public static NpcKit byId(String id) {
        return KITS.get(id);
    }
}
