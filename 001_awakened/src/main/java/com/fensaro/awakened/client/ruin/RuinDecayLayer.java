/*
 * Draws a decay overlay on living entities by re-rendering the parent model several times through
 * one shared vertex sink, with different render types, textures, tints and sink passes. Each frame
 * follows a fixed order: the renderer asks swallowBody for the body's render type, which may stash
 * the original type in static fields and return an empty texture instead. render then consumes
 * that stash for the same entity, turns the entity's look into a draw list with plan, and runs the
 * model once per draw. hidesBody, swallowBody and render apply the same visibility and
 * first-person skips, so the body is hidden only when this layer redraws it.
 */
package com.fensaro.awakened.client.ruin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * The decay overlay, added as a render layer to living entity renderers.
 *
 * <p>Each frame the parent model is re-rendered through {@link DecayVertexSink} once per planned
 * draw: the body itself while crumbling, a grey husk, two crack passes and an optional flash.
 * While a body is crumbling, its regular body draw is swapped for an empty texture
 * ({@link #swallowBody}) and this layer draws the body instead.
 */
public final class RuinDecayLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    /** Local-space model Y of the feet; the crumble line is measured from here. */
    private static final float MODEL_FEET_Y = 1.501F;

    /**
     * One sink for every entity and draw; it is rebound before each renderToBuffer call, so draws
     * must run one after another and never overlap.
     */
    private static final DecayVertexSink SINK = new DecayVertexSink();

    /** Draw kinds for {@link #plan} — indices into the render-type switch. */
    private static final int KIND_CUTOUT = 0;
    /**
     * Also reached by the render-type switch's default branch, so any kind other than cutout or
     * emissive renders translucent.
     */
    private static final int KIND_TRANSLUCENT = 1;
    private static final int KIND_EMISSIVE = 2;

    /** Grey tint over the body texture when the sheet has no baked grey texture. */
    private static final int GREY_FALLBACK_TINT = 0xFF9A958F;

    /**
     * The body draw swallowed by {@link #swallowBody}, kept until the layer renders that entity so
     * the body can be redrawn under its original render type.
     */
    private static LivingEntity swallowedEntity;
    private static RenderType swallowedType;

    /** One draw, resolved. {@code type == null} → the kind's render type over {@code texture};
        non-null → the swallowed body's render type. */
    private record Draw(int kind, ResourceLocation texture, DecayVertexSink.Pass pass, int tint,
            @Nullable RenderType type) {}

    /** The swallowed body's render type and its tint. */
    private record BodyDraw(RenderType type, int tint) {}

    private final LivingEntityRenderer<T, M> renderer;

    public RuinDecayLayer(LivingEntityRenderer<T, M> renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    /** Attach to one renderer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void attach(LivingEntityRenderer<?, ?> renderer) {
        // Each call adds a new layer instance, so attaching twice to one renderer would draw the
        // decay twice.
        renderer.addLayer(new RuinDecayLayer(renderer));
    }

    /**
     * Whether the layer draws the body itself this frame: the entity is visible, not the local
     * player's first-person pass, and crumbling. Uses the same skips as {@link #render}.
     */
    public static boolean hidesBody(LivingEntity entity) {
        if (entity.isInvisible() || firstPersonPass(entity)) return false;
        RuinLook.Look look = RuinDecayBodies.of(entity);
        return look != null && look.crumbling();
    }

    /**
     * Replaces the body's render type with an empty translucent one while the layer draws the body
     * ({@link #hidesBody}); otherwise returns {@code vanilla}.
     */
    public static RenderType swallowBody(LivingEntity entity, RenderType vanilla) {
        // When the layer is not drawing the body, the stash is left alone and vanilla rendering is
        // unchanged.
        if (!hidesBody(entity)) return vanilla;
        // Remember the original type so render() can draw the body under it.
        swallowedEntity = entity;
        swallowedType = vanilla;
        return RenderType.entityTranslucent(RuinCrackSheets.emptyTexture());
    }

    /** Is this body crumbling? */
    public static boolean crumbling(LivingEntity entity) {
        // Same test as hidesBody, but without the invisibility and first-person checks.
        var look = RuinDecayBodies.of(entity);
        return look != null && look.crumbling();
    }

    /** Is this the local player being drawn in the first-person pass? */
    private static boolean firstPersonPass(LivingEntity entity) {
        return entity == Minecraft.getInstance().player && FirstPersonMode.isFirstPersonPass();
    }

    /**
     * Works out the feet height under the current pose, takes the stashed body type if it belongs
     * to this entity, clears the stash, and renders the model once for each planned draw. Each
     * draw gets its own buffer and sink pass.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.isInvisible() || firstPersonPass(entity)) return; // invisible / first-person own body: no decay
        RuinLook.Look look = RuinDecayBodies.of(entity);
        // An entity with no look gets no decay and no draws.
        if (look == null) return;
        ResourceLocation texture = renderer.getTextureLocation(entity);
        // The crack sheet is looked up by body texture, and player skins are flagged separately,
        // probably because their UV layout differs.
        RuinCrackSheets.Sheet sheet = RuinCrackSheets.of(texture, entity instanceof AbstractClientPlayer);

        // Feet height after the pose stack's transforms.
        float feetY = poseStack.last().pose().transformPosition(0, MODEL_FEET_Y, 0, new Vector3f()).y;
        // Redraw the swallowed body under its original type, only if it belongs to this entity.
        BodyDraw body = swallowedEntity == entity ? new BodyDraw(swallowedType, -1) : null;
        // One-shot: the stash must not leak into the rest of the frame.
        swallowedEntity = null;
        swallowedType = null;
        // The entity's bounding-box height scales the crumble line, so taller mobs crumble over a
        // longer distance.
        List<Draw> draws = plan(look, sheet, texture, feetY, entity.getBbHeight(), body);

        M model = getParentModel();
        for (Draw d : draws) {
            // The buffer is fetched again for every draw, because the draws change render type and
            // texture between them.
            VertexConsumer vc = buffers.getBuffer(renderType(d));
            SINK.bind(vc, d.pass());
            // NO_OVERLAY: the hurt flash must not touch the decay.
            model.renderToBuffer(poseStack, SINK, packedLight, OverlayTexture.NO_OVERLAY, d.tint());
        }
    }

    /** The render type for a draw: the swallowed body's own type if given, else by kind. */
    private static RenderType renderType(Draw d) {
        // A non-null type only comes from the stashed body, so that draw keeps the renderer's own
        // render type.
        if (d.type() != null) return d.type();
        return switch (d.kind()) {
            case KIND_CUTOUT -> RenderType.entityCutoutNoCull(d.texture());
            case KIND_EMISSIVE -> RenderType.entityTranslucentEmissive(d.texture());
            default -> RenderType.entityTranslucent(d.texture());
        };
    }

    /**
     * Resolve a look into a draw list: the body while crumbling, the grey husk, two crack passes and
     * the flash.
     */
    private static List<Draw> plan(RuinLook.Look look, RuinCrackSheets.Sheet sheet,
                                   ResourceLocation bodyTexture, float feetY, float height,
                                   @Nullable BodyDraw vanillaBody) {
        // Capacity 5 is the largest plan: body, grey, two crack passes and the flash.
        List<Draw> draws = new ArrayList<>(5);
        boolean crumbling = look.crumbling();
        // The line starts above the head and ends below the feet. For height 1.8: crumble 0 gives
        // feetY + 1.89, crumble 0.5 gives feetY + 0.9, and crumble 1 gives feetY − 0.09. NaN marks
        // the no-crumble case.
        float crumbleY = crumbling ? feetY + height * (1.05F - 1.1F * look.crumble()) : Float.NaN;
        // Darkening ramps in as depth goes from 2.5 to 4.5.
        float darken = 1.0F - RuinLook.GREY_DARKEN.getF()
                * Mth.clamp((look.depth() - 2.5F) / 2.0F, 0.0F, 1.0F);

        // At crumble 1 the result is three quarters of the depth-based darken. For example, with
        // depth 4.5 and a darkening factor G, the result is (1 − G) × 0.75.
        if (crumbling) {
            // Crumbling darkens further, down to three quarters.
            darken = Mth.lerp(look.crumble(), darken, darken * 0.75F);
            DecayVertexSink.Pass body = pass(look, KIND_CUTOUT, 0, crumbleY, sheet);
            // With no stashed body for this entity, the body falls back to entityCutoutNoCull over
            // the renderer texture, tinted white. The stashed tint −1 is also opaque white.
            draws.add(new Draw(KIND_CUTOUT, bodyTexture, body, vanillaBody != null ? vanillaBody.tint() : 0xFFFFFFFF,
                    vanillaBody != null ? vanillaBody.type() : null));
        }

        // Near-zero grey values are skipped, so an invisible husk pass is never drawn.
        if (look.grey() > 0.004F) {
            DecayVertexSink.Pass grey = pass(look, KIND_TRANSLUCENT, 0, crumbleY, sheet);
            grey.alpha = look.grey();
            grey.darken = darken;
            boolean baked = sheet.grey() != null;
            // Without a baked grey texture, tint the body texture grey instead.
            draws.add(new Draw(KIND_TRANSLUCENT, baked ? sheet.grey() : bodyTexture, grey,
                    baked ? 0xFFFFFFFF : GREY_FALLBACK_TINT, null));
        }

        // Cracks are drawn while crumbling even at zero depth, so the crumble edge always has
        // crack passes.
        if (look.depth() > 0.004F || crumbling) {
            for (int crackPass = 0; crackPass <= 1; crackPass++) {
                DecayVertexSink.Pass cracks = pass(look, KIND_EMISSIVE, crackPass, crumbleY, sheet);
                cracks.darken = darken;
                // The sink runs in emissive mode with eight cells, but the buffer uses the plain
                // translucent render type; only the flash uses the emissive render type.
                draws.add(new Draw(KIND_TRANSLUCENT, sheet.crackAtlas(), cracks, 0xFFFFFFFF, null));
            }
            // The flash is planned only inside the crack block, so it never shows without cracks.
            if (look.flash() > 0.01F) {
                DecayVertexSink.Pass flash = pass(look, KIND_EMISSIVE, 2, crumbleY, sheet);
                flash.alpha = RuinLook.smooth(look.flash());
                draws.add(new Draw(KIND_EMISSIVE, sheet.crackAtlas(), flash, 0xFFFFFFFF, null));
            }
        }
        return draws;
    }

    /** One vertex-sink pass with the shared defaults filled in. */
    private static DecayVertexSink.Pass pass(RuinLook.Look look, int mode, int crackPass,
                                             float crumbleY, RuinCrackSheets.Sheet sheet) {
        // Every draw gets a fresh Pass, so changing alpha or darken on one draw does not affect
        // the others.
        DecayVertexSink.Pass p = new DecayVertexSink.Pass();
        p.mode = mode;
        p.crackPass = crackPass;
        p.depth = look.depth();
        p.alpha1 = RuinLook.crackAlpha(1);
        p.alpha2 = RuinLook.crackAlpha(2);
        p.alpha3 = RuinLook.crackAlpha(3);
        p.alpha4 = RuinLook.crackAlpha(4);
        p.alpha = 1.0F;
        p.darken = 1.0F;
        p.inside = RuinLook.CRUMBLE_INSIDE.getF();
        p.crumbleY = crumbleY;
        p.playerLayout = sheet.playerLayout();
        // Only emissive-mode passes get eight cells; every other pass uses zero.
        p.cells = mode == KIND_EMISSIVE ? 8 : 0;
        return p;
    }
}
