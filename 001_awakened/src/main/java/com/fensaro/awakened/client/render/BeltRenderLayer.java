/*
 * Draws a belt band plus up to three tinted gems on a player, tied to the body part so they move
 * with it. For the local player the worn flag and attuned list come from the client-side power
 * state, for everyone else from the player's synced relic attachment. Nothing is drawn unless the
 * belt is worn and accessory visibility allows it. Gem colours come from beltGemColors(), which
 * turns attuned relic ids into their theme colours in order.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.AccessoryVisibility;
import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.RelicData;
import com.fensaro.awakened.core.relic.Relic;
import com.fensaro.awakened.core.relic.RelicRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The relic belt — a band on the player's body with one gem per attuned relic.
 * Renders only when the player wears the belt AND the accessory visibility lets "belt" show.
 */
public final class BeltRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation TEXTURE = AwId.of("textures/entity/relic_belt.png");
    /**
     * Band and gems are children of the root passed to the constructor, looked up once and reused
     * every frame.
     */
    private final ModelPart band;
    /**
     * Fixed at three, so at most three gems ever show regardless of how many relics are attuned.
     */
    private final ModelPart[] gems = new ModelPart[3];

    public BeltRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                           ModelPart root) {
        super(parent);
        band = root.getChild("band");
        // Names come from BeltModel.gem(i) and must match children built into the same root.
        for (int i = 0; i < gems.length; i++) gems[i] = root.getChild(BeltModel.gem(i));
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean wearing;
        List<String> attuned;
        // Only the local player reads ClientPowerState; other players are read from their
        // attachment data.
        if (player == Minecraft.getInstance().player) {
            wearing = ClientPowerState.get().hasRelicBelt();
            attuned = ClientPowerState.get().attunedRelics();
        } else {
            RelicData data = player.getData(AwakenedAttachments.RELIC_DATA);
            wearing = data.hasBelt();
            attuned = data.attuned();
        }
        if (!wearing || !AccessoryVisibility.of(player).shows("belt", AwakenedItems.RELIC_BELT.get())) return;

        int[] colors = beltGemColors(attuned);
        // Cutout with no back-face culling, shared by band and gems on one buffer.
        RenderType renderType = RenderType.entityCutoutNoCull(TEXTURE);
        VertexConsumer vc = buffers.getBuffer(renderType);

        poseStack.pushPose();
        // The belt rides the body: apply the body part's pose, around its own pivot.
        getParentModel().body.translateAndRotate(poseStack);
        band.render(poseStack, vc, packedLight, OverlayTexture.NO_OVERLAY);
        // One tinted gem per known attuned relic; the rest stay hidden.
        for (int i = 0; i < gems.length && i < colors.length; i++) {
            // Gem colour goes in as the render tint; gems beyond the colour count are simply not
            // drawn.
            gems[i].render(poseStack, vc, packedLight, OverlayTexture.NO_OVERLAY, colors[i]);
        }
        // Matched with the push above so the body transform doesn't leak into later layers.
        poseStack.popPose();
    }

    /** Each attuned relic's {@link Relic#themeColor()}, in attunement order; unknown ids are skipped. */
    private static int[] beltGemColors(List<String> attuned) {
        // Sized for the worst case; n counts only relics found in the registry.
        int[] colors = new int[attuned.size()];
        int n = 0;
        for (String id : attuned) {
            Relic relic = RelicRegistry.get(id);
            if (relic != null) colors[n++] = relic.themeColor();
        }
        // Trimmed to the hits, so unknown ids leave no gaps: attuned [a, unknown, b] gives two
        // colours and gems 0 and 1. An empty list gives only the band.
        return Arrays.copyOf(colors, n);
    }
}
