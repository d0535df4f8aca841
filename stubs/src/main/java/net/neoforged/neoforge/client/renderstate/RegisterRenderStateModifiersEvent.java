package net.neoforged.neoforge.client.renderstate;

import com.google.common.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's RegisterRenderStateModifiersEvent: the modifiers are kept, each for the renderers of its class, and run after a renderer extracts its render state. */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    private record Modifier(Class<?> renderer, BiConsumer<Object, Object> modifier) {}

    private static final List<Modifier> MODIFIERS = new ArrayList<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(TypeToken<? extends EntityRenderer<? extends E, ? extends S>> type, BiConsumer<E, S> modifier) {
        MODIFIERS.add(new Modifier(type.getRawType(), (BiConsumer) modifier));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(Class<? extends EntityRenderer<? extends E, ? extends S>> type, BiConsumer<E, S> modifier) {
        MODIFIERS.add(new Modifier(type, (BiConsumer) modifier));
    }

    /** Runs the modifiers registered for the renderer's class (or a class it extends) on the state it extracted from the entity. */
    public static void modify(EntityRenderer<?, ?> renderer, Entity entity, EntityRenderState state) {
        for (Modifier m : MODIFIERS) if (m.renderer().isInstance(renderer)) m.modifier().accept(entity, state);
    }
}
