package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.core.AwId;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The kit roster: register character kits at mod construction; each kit gets its own
 * {@link PoweredNpc} entity type, and kits can be looked up by id.
 */
public final class NpcKits {

    /** The kits' entity types, in the awakened namespace. */
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "awakened");

    /**
     * Keeps insertion order, so all() and attribute registration follow the order kits were
     * registered in.
     */
    private static final Map<String, NpcKit> KITS = new LinkedHashMap<>();

    /**
     * Player-sized hitbox and eye height.
     */
    private static final float WIDTH = 0.6f, HEIGHT = 1.8f, EYE = 1.62f;

    private NpcKits() {}

    /** Register a kit; its type id is the kit id. Call during mod construction. */
    public static <K extends NpcKit> K register(K kit) {
        // Checked before anything reaches the deferred register, so a duplicate leaves no type
        // behind.
        if (KITS.containsKey(kit.id())) throw new IllegalStateException("Duplicate powered NPC kit: " + kit.id());
        String id = kit.id();
        // The factory captures this kit, so every entity of the type shares one kit instance.
        java.util.function.Supplier<EntityType<PoweredNpc>> type = TYPES.register(id, () -> EntityType.Builder
                .<PoweredNpc>of((t, level) -> new PoweredNpc(t, level, kit), MobCategory.MONSTER)
                .sized(WIDTH, HEIGHT).eyeHeight(EYE)
                .clientTrackingRange(10).updateInterval(2)
                .notInPeaceful()
                .build(ResourceKey.create(Registries.ENTITY_TYPE, AwId.of(id))));
        kit.bindType(type);
        KITS.put(id, kit);
        return kit;
    }

    /** Wire deferred registries + global listeners. Call using the mod event bus. */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        // registerAttributes walks KITS when the event fires, so every kit must be registered
        // before then.
        modBus.addListener(NpcKits::registerAttributes);
        NpcSpawner.register(NeoForge.EVENT_BUS);
    }

    private static void registerAttributes(EntityAttributeCreationEvent event) {
        for (NpcKit kit : KITS.values()) {
            event.put(kit.type().get(), kit.attributes().build());
        }
    }

    public static Collection<NpcKit> all() {
        // A read-only view, so later registrations still show up through it.
        return Collections.unmodifiableCollection(KITS.values());
    }

    @Nullable
    public static NpcKit byId(String id) {
        return KITS.get(id);
    }
}
