package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.scaler.ContainmentJarItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Draws the creature caught in a containment jar inside its glass.
 *
 * <p>The mob's render state is extracted once from a throwaway entity, built from the captured tag where there is
 * one and otherwise from the bare type. The entity is never added to the world; only the extracted state is kept,
 * cached per captive until the level changes.
 *
 * <p>The mob is scaled by its bounding box to fit the inside of the glass, and turned slightly toward the viewer.
 */
public final class JarCaptiveRenderer implements SpecialModelRenderer<JarCaptiveRenderer.Captive> {

    /** The inside of the glass, in item model units. */
    private static final float GLASS_FLOOR_Y = 0.13F;
    /**
     * The fit limits: the mob's box is scaled so its height fits 0.42 and its width 0.36.
     */
    private static final float GLASS_HEIGHT = 0.42F;
    private static final float GLASS_WIDTH = 0.36F;
    /**
     * Keeps tiny mobs from being blown up past 2.5 times.
     */
    private static final float MAX_FIT_SCALE = 2.5F;

    /** Turned toward the viewer, degrees. */
    private static final float FACING_DEGREES = -25.0F;

    /** A fixed camera state the captive is drawn with. */
    private static final CameraRenderState STATIC_CAMERA = new CameraRenderState();

    /** The captured state: the type to cache per, and the tag to rebuild a throwaway from (null = the bare type). */
    public record Captive(EntityType<?> type, CompoundTag tag) {}

    /** Extracted states by captive, kept across frames and cleared when the level changes. */
    private final Map<Captive, EntityRenderState> stateCache = new HashMap<>();
    /** The level the cache was built in, to drop it wholesale on world change. */
    private ClientLevel cacheLevel;

    @Override
    public Captive extractArgument(ItemStack stack) {
        CompoundTag tag = ContainmentJarItem.capturedEntityTag(stack);
        if (tag != null) {
            // A tag with no readable id finds no type, and so draws nothing.
            String id = tag.getString("id").orElse("");
            // An unknown type draws no mob at all.
            return EntityType.byString(id).map(type -> new Captive(type, tag)).orElse(null);
        }
        // A jarred player is shown as an armour stand.
        return ContainmentJarItem.jarredPlayerId(stack) != null ? new Captive(EntityType.ARMOR_STAND, null) : null;
    }

    @Override
    public void submit(Captive captive, ItemDisplayContext displayContext, PoseStack poseStack,
                       SubmitNodeCollector nodeCollector, int packedLight, int packedOverlay, boolean hasFoil, int outlineColor) {
        // No captive means an empty jar.
        if (captive == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        EntityRenderState state = captiveState(captive, minecraft);
        if (state == null) {
            return;
        }
        // The cached state is shared by every jar holding the same captive, so this jar's light is
        // written in on every draw.
        state.lightCoords = packedLight;

        // Example: a 1.8 tall, 0.6 wide mob gives min(0.233, 0.6) = 0.233; a 0.1 by 0.1 mob gives
        // 4.2 and 3.6, capped to 2.5.
        float fit = fitScale(state);
        poseStack.pushPose();
        // Move to the centre of the glass floor, turn, then scale, so the mob's feet rest on the
        // floor whatever the fit.
        poseStack.translate(0.5F, GLASS_FLOOR_Y, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(FACING_DEGREES));
        poseStack.scale(fit, fit, fit);
        minecraft.getEntityRenderDispatcher().getRenderer(state).submit(state, poseStack, nodeCollector, STATIC_CAMERA);
        poseStack.popPose();
    }

    /** Fits the mob's bounding box to the glass in both height and width, capped at {@link #MAX_FIT_SCALE}. */
    private static float fitScale(EntityRenderState state) {
        // The 0.05 floor keeps a zero-sized box from dividing by zero.
        float height = Math.max(state.boundingBoxHeight, 0.05F);
        float width = Math.max(state.boundingBoxWidth, 0.05F);
        return Math.min(MAX_FIT_SCALE, Math.min(GLASS_HEIGHT / height, GLASS_WIDTH / width));
    }

    private EntityRenderState captiveState(Captive captive, Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        if (level == null) {
            return null;
        }
        // Compared by identity; any new level object drops every cached state.
        if (cacheLevel != level) {
            stateCache.clear();
            cacheLevel = level;
        }
        // containsKey rather than a null check means a failed build is cached as null too, so it
        // is not retried on every frame.
        if (!stateCache.containsKey(captive)) {
            stateCache.put(captive, extractStaticState(captive, level, minecraft));
        }
        return stateCache.get(captive);
    }

    private static EntityRenderState extractStaticState(Captive captive, ClientLevel level, Minecraft minecraft) {
        try {
            // Build from the tag, then fall back to the bare type.
            Entity dummy = null;
            if (captive.tag() != null) {
                dummy = EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), captive.tag()),
                        level, EntitySpawnReason.LOAD).orElse(null);
            }
            if (dummy == null) {
                dummy = captive.type().create(level, EntitySpawnReason.LOAD);
            }
            if (dummy == null) {
                return null;
            }
            // Extracted at partial tick zero, since the throwaway entity is never ticked.
            EntityRenderState state = minecraft.getEntityRenderDispatcher().extractEntity(dummy, 0.0F);
            // No nametag above the glass, and the animation held at age zero.
            state.nameTag = null;
            state.ageInTicks = 0.0F;
            return state;
        } catch (Exception e) {
            // A mob that cannot be built or extracted draws nothing.
            return null;
        }
    }

    /** The eight corners of the region the captive is drawn in. */
    @Override
    public void getExtents(Consumer<Vector3fc> output) {
        // Bit 0 picks x, bit 1 picks y and bit 2 picks z, so the eight values walk every corner of
        // the box from (0.3, 0.05, 0.3) to (0.7, 0.6, 0.7).
        for (int corner = 0; corner < 8; corner++) {
            output.accept(new Vector3f(
                    (corner & 1) == 0 ? 0.3F : 0.7F,
                    (corner & 2) == 0 ? 0.05F : 0.6F,
                    (corner & 4) == 0 ? 0.3F : 0.7F));
        }
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked {
        /**
         * The unit codec has no fields, so the model JSON needs nothing beyond the type.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(new Unbaked());

        @Override
        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public SpecialModelRenderer<?> bake(BakingContext context) {
            // Each bake makes a fresh renderer with its own empty cache.
            return new JarCaptiveRenderer();
        }
    }
}
