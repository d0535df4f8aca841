package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;

/** Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher: the renderer of each entity type, and the entity under the crosshair. */
public class EntityRenderDispatcher {
    public Entity crosshairPickEntity;
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers = new HashMap<>();

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRenderer<T, ?> renderer) {
        renderers.put(type, renderer);
    }

    public void registerPlayerRenderer(PlayerModelType model, AvatarRenderer<AbstractClientPlayer> renderer) {
        playerRenderers.put(model, renderer);
    }

    public AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(AbstractClientPlayer player) {
        // Picks by the UUID's default skin here, where Minecraft uses the player's actual skin
        // model.
        return playerRenderers.get(DefaultPlayerSkin.get(player.getUUID()).model());
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Looks only at the entity type here, unlike Minecraft, which sends players to their
        // avatar renderer.
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        return (EntityRenderer<?, ? super S>) renderers.get(state.entityType);
    }

    public <T extends Entity> EntityRenderState extractEntity(T entity, float partialTick) {
        return getRenderer(entity).createRenderState(entity, partialTick);
    }
}
