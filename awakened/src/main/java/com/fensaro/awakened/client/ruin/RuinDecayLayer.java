package com.fensaro.awakened.client.ruin;

import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;

import org.joml.Vector3f;

/**
 * Draws the ruin decay over a living body: a grey wash, the crack passes and the flash.
 * While the body crumbles, the vanilla body pass is swallowed by {@link #swallowBody} and
 * this layer draws the body itself, cut at the crumble line.
 */
public final class RuinDecayLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    /** The decay look of this render state; null when the body shows no decay. */
    public static final ContextKey<RuinLook.Look> LOOK =
            new ContextKey<>(AwId.of("ruin_decay"));

    /** The vanilla body render type and tint stashed by {@link #swallowBody}, replayed by this layer. */
    private static final ContextKey<BodyDraw> BODY =
            new ContextKey<>(AwId.of("ruin_decay_body"));

    /**
     * Replayed by this layer as its first draw, so the body keeps the exact render type and tint
     * that vanilla would have used.
     */
    private record BodyDraw(RenderType type, int tint) {}

    /** Scratch stack the custom-geometry pose is copied into before the model renders. Reused across draws. */
    private static final PoseStack SCRATCH = new PoseStack();

    /** Model-space y of the feet, the baseline of the crumble line. */
    private static final float MODEL_FEET_Y = 1.501f;

    private final LivingEntityRenderer<?, S, M> renderer;
    private static final DecayVertexSink SINK = new DecayVertexSink();

    /* One draw of the layer: kind, texture, vertex pass and tint; a non-null type overrides
       the render type derived from kind + texture. */
    private record Draw(int kind, Identifier texture, DecayVertexSink.Pass pass,
                        int tint, @Nullable RenderType type) {}
    /**
     * Used only when a draw has no explicit render type. Any kind other than cutout or emissive
     * falls back to translucent.
     */
    private static final int KIND_CUTOUT = 0, KIND_TRANSLUCENT = 1, KIND_EMISSIVE = 2;

    /** Tint of the grey pass when the sheet has no baked grey texture. */
    private static final int GREY_FALLBACK_TINT = 0xFF9A958F;

    public RuinDecayLayer(LivingEntityRenderer<?, S, M> renderer) {
        super((RenderLayerParent<S, M>) renderer);
        this.renderer = renderer;
    }

    /** Install a layer on any living renderer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void attach(LivingEntityRenderer<?, ?, ?> renderer) {
        renderer.addLayer(new RuinDecayLayer(renderer));
    }

    /**
     * True when this layer replaces the body: the look is crumbling, the body is visible,
     * and this is not the first-person pass.
     */
    public static boolean hidesBody(LivingEntityRenderState state) {
        var look = state.getRenderData(RuinDecayLayer.LOOK);
        return look != null && look.crumbling() && !state.isInvisible && !firstPersonPass(state);
    }

    /**
     * When the body is hidden, stash the vanilla render type and tint for this layer to replay
     * and hand back an empty translucent stand-in; otherwise return {@code vanilla} untouched.
     */
    public static RenderType swallowBody(LivingEntityRenderState state, RenderType vanilla, int tint) {
        // Only a hidden body stashes its draw. The layer replays a body only when this stash is
        // present.
        if (!hidesBody(state)) return vanilla;
        state.setRenderData(BODY, new BodyDraw(vanilla, tint));
        // The vanilla pass still submits, but against the empty sheet texture instead of the body
        // texture.
        return RenderTypes.entityTranslucent(RuinCrackSheets.emptyTexture());
    }

    /** True on the player-animation library's first-person pass. */
    private static boolean firstPersonPass(LivingEntityRenderState state) {
        return state instanceof IAvatarAnimationState anim
                && anim.playerAnimLib$isFirstPersonPass();
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight,
                       S state, float yRot, float xRot) {
        var look = state.getRenderData(LOOK);
        // The same gates as hidesBody except crumbling. A body with any look gets the grey, crack
        // and flash passes even while it stands whole.
        if (look == null || state.isInvisible || firstPersonPass(state)) return;

        Identifier texture = renderer.getTextureLocation(state);
        var sheet = RuinCrackSheets.of(texture, state instanceof AvatarRenderState);

        // The feet's height carried through the current pose; the crumble line is measured from it.
        float feetY = poseStack.last().pose().transformPosition(0f, MODEL_FEET_Y, 0f, new Vector3f()).y();

        // The vanilla body pass swallowed by swallowBody, if any, is replayed as the first draw.
        BodyDraw swallowed = state.getRenderData(RuinDecayLayer.BODY);
        var draws = plan(look, sheet, texture, feetY, state.boundingBoxHeight, swallowed);
        M model = getParentModel();

        // Each draw gets the next order, so they layer in plan order: body, grey wash, cracks,
        // then flash.
        int order = 0;
        for (Draw d : draws) {
            var pass = d.pass();
            int tint = d.tint();
            nodeCollector.order(order++).submitCustomGeometry(poseStack, renderType(d),
                    (pose, vc) -> {
                        // The shared scratch stack is reset each time, so no pose from an earlier
                        // draw carries over.
                        SCRATCH.setIdentity();
                        SCRATCH.mulPose(pose.pose());
                        // Routes the model's vertices through the decay sink with this draw's pass
                        // settings.
                        SINK.bind(vc, pass);
                        // Poses the model from this state right before each draw, so every pass
                        // sees the same animation.
                        model.setupAnim(state);
                        model.renderToBuffer(SCRATCH, SINK, packedLight,
                                OverlayTexture.NO_OVERLAY, tint);
                    });
        }
    }

    private static RenderType renderType(Draw d) {
        // An explicit type, here the swallowed vanilla body type, wins over the kind.
        if (d.type() != null) return d.type();
        return switch (d.kind()) {
            case KIND_CUTOUT -> RenderTypes.entityCutoutNoCull(d.texture());
            case KIND_EMISSIVE -> RenderTypes.entityTranslucentEmissive(d.texture());
            default -> RenderTypes.entityTranslucent(d.texture());
        };
    }

    /** Build the draw list of one body: the crumbling body, the grey wash, the cracks and the flash. */
    private static List<Draw> plan(RuinLook.Look look,
                                   RuinCrackSheets.Sheet sheet, Identifier bodyTexture, float feetY,
                                   float height, @Nullable BodyDraw vanillaBody) {
        // At most five draws: body, grey, two crack passes and flash.
        List<Draw> draws = new ArrayList<>(5);
        boolean falling = look.crumbling();
        // The crumble line runs from just above the head (crumble 0) to just below the feet (crumble 1).
        float fallY = falling ? feetY + height * (1.05f - 1.1f * look.crumble()) : Float.NaN;
        // There is no darkening up to depth 2.5, and full darkening from depth 4.5. With the
        // default 0.22, depth 3.5 gives 1 - 0.22 * 0.5 = 0.89.
        float dim = 1f - RuinLook.GREY_DARKEN.getF()
                * Mth.clamp((look.depth() - 2.5f) / 2f, 0f, 1f);

        if (falling) {
            // While crumbling, the dimming eases toward 75% of itself as crumble goes from 0 to 1.
            dim = Mth.lerp(look.crumble(), dim, dim * 0.75f);
            // The body itself, on the swallowed vanilla render type and tint when there is one.
            draws.add(new Draw(KIND_CUTOUT, bodyTexture,
                    pass(look, 0, 0, fallY, sheet),
                    vanillaBody != null ? vanillaBody.tint() : -1,
                    vanillaBody != null ? vanillaBody.type() : null));
        }
        // Skips a wash too faint to see.
        if (look.grey() > 0.004f) {
            var pass = pass(look, 1, 0, fallY, sheet);
            pass.alpha = look.grey();
            pass.darken = dim;
            // Without a baked grey texture the body texture is tinted grey instead.
            boolean maskAlive = sheet.grey() != null;
            draws.add(new Draw(KIND_TRANSLUCENT, maskAlive ? sheet.grey() : bodyTexture, pass,
                    maskAlive ? -1 : GREY_FALLBACK_TINT, null));
        }
        // Cracks are drawn whenever the body crumbles, even at depth 0.
        if (look.depth() > 0.004f || falling) {
            // Crack sub-passes 0 and 1 always come as a pair. Sub-pass 2 is the flash.
            for (int p = 0; p <= 1; p++) {
                var pass = pass(look, 2, p, fallY, sheet);
                pass.darken = dim;
                draws.add(new Draw(KIND_TRANSLUCENT, sheet.crackAtlas(), pass, -1, null));
            }
            if (look.flash() > 0.01f) {
                var pass = pass(look, 2, 2, fallY, sheet);
                pass.alpha = RuinLook.smooth(look.flash());
                draws.add(new Draw(KIND_EMISSIVE, sheet.crackAtlas(), pass, -1, null));
            }
        }

        return draws;
    }

    /** A vertex pass: mode 0 is the body, 1 the grey wash, 2 the cracks. */
    private static DecayVertexSink.Pass pass(RuinLook.Look look, int mode, int sub,
                                             float crumbleY, RuinCrackSheets.Sheet sheet) {
        // A new pass for every draw, because plan changes alpha and darken after this returns.
        var p = new DecayVertexSink.Pass();
        p.mode = mode;
        p.crackPass = sub;
        p.depth = look.depth();
        p.alpha1 = RuinLook.crackAlpha(1);
        p.alpha2 = RuinLook.crackAlpha(2);
        p.alpha3 = RuinLook.crackAlpha(3);
        p.alpha4 = RuinLook.crackAlpha(4);
        p.alpha = 1f;
        p.darken = 1f;
        p.inside = RuinLook.CRUMBLE_INSIDE.getF();
        // NaN when the body is not crumbling.
        p.crumbleY = crumbleY;
        p.playerLayout = sheet.playerLayout();
        // Only the crack mode uses cells. The body and grey modes get 0.
        p.cells = mode == 2 ? 8 : 0;
        return p;
    }
}
