package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.client.entity.ClientMannequin;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's EntityRenderersEvent: entity renderer and model layer registration. */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        public final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();

        /**
         * This stub only stores each provider in the public renderers map. NeoForge's event hands
         * it to the game's entity renderer registry instead.
         */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            renderers.put(type, provider);
        }
    }

    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        public final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        /**
         * Layer suppliers stay in this event's public map here. NeoForge's event passes them on to
         * its client hooks instead.
         */
        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> supplier) {
            layers.put(location, supplier);
        }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
        private final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> players;
        private final Map<PlayerModelType, AvatarRenderer<ClientMannequin>> mannequins;
        private final EntityModelSet models;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?, ?>> renderers, Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> players,
                Map<PlayerModelType, AvatarRenderer<ClientMannequin>> mannequins, EntityModelSet models) {
            this.renderers = renderers;
            this.players = players;
            this.mannequins = mannequins;
            this.models = models;
        }

        public Set<PlayerModelType> getSkins() { return players.keySet(); }
        public AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(PlayerModelType skin) { return players.get(skin); }
        public AvatarRenderer<ClientMannequin> getMannequinRenderer(PlayerModelType skin) { return mannequins.get(skin); }
        public Set<EntityType<?>> getEntityTypes() { return renderers.keySet(); }
        public EntityModelSet getEntityModels() { return models; }

        @SuppressWarnings("unchecked")
        public <T extends Entity, R extends EntityRenderer<T, ?>> R getRenderer(EntityType<? extends T> type) { return (R) renderers.get(type); }
    }
}
