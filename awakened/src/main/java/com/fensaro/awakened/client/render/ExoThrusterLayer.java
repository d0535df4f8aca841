/*
 * Draws thruster flames on a player's suit pieces while the render state's flying flag is true.
 * submit reads the flags, speed, entity id and piece mask from render data and fills in defaults
 * for any that are missing. draw then works out the throttle-based lengths, radii, colours and
 * alphas once per frame. For each nozzle whose piece bit is in the mask, it moves onto that
 * nozzle's limb of the parent model and emits additive geometry. Age drives the animation, and the
 * entity id offsets phases and seeds so that different players flicker out of step.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.exosavant.ExoPiece;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;

import org.joml.Vector3f;

public final class ExoThrusterLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Unless FLYING is exactly true, the layer draws nothing. The other boolean keys count as
     * false when they are absent.
     */
    public static final ContextKey<Boolean> FLYING =
            new ContextKey<>(AwId.of("exo_thrust_flying"));
    public static final ContextKey<Boolean> JET =
            new ContextKey<>(AwId.of("exo_thrust_jet"));
    public static final ContextKey<Boolean> AFTERBURNER =
            new ContextKey<>(AwId.of("exo_thrust_ab"));
    public static final ContextKey<Float> SPEED =
            new ContextKey<>(AwId.of("exo_thrust_speed"));
    public static final ContextKey<Boolean> SPUTTERING =
            new ContextKey<>(AwId.of("exo_thrust_sputter"));

    private static final int PLUME = 0x3FA0FF;
    private static final int PLUME_MID = 0x79BDFF;
    private static final int PLUME_CORE = 0xEAF6FF;
    private static final int CRACKLE = 0x7FC4FF;

    /**
     * Speed at which throttle saturates. For example, a speed of 17 gives a throttle of 0.5, and
     * anything at or above 34 gives 1.
     */
    private static final float CRUISE_TOP_MS = 34.0F;

    private enum Limb {
        LLEG, RLEG, LARM, RARM, BODY
    }

    /**
     * Nozzle placement in the limb's space, with a tilt about X in degrees, a mouth radius, a size
     * that scales flame length, and an inset along the flame axis for the rim and licks. A size of
     * at least 0.75 selects the full bell geometry, so the boot and chest nozzles get it and the
     * gauntlets get the stub cone.
     */
    private record Nozzle(Limb limb, ExoPiece piece,
                          float x, float y, float z, float tiltDeg,
                          float mouth, float size, float inset) { }

    private static final Nozzle[] NOZZLES = {
            new Nozzle(Limb.LLEG, ExoPiece.BOOTS, 0F, 0.7F, -0.03F, 0F, 0.13F, 1.0F, 0.05F),
            new Nozzle(Limb.RLEG, ExoPiece.BOOTS, 0F, 0.7F, -0.03F, 0F, 0.13F, 1.0F, 0.05F),
            new Nozzle(Limb.BODY, ExoPiece.CHESTPLATE, 0.19F, 0.4F, 0.23F, 10F, 0.068F, 0.75F, 0.0F),
            new Nozzle(Limb.BODY, ExoPiece.CHESTPLATE, -0.19F, 0.4F, 0.23F, 10F, 0.068F, 0.75F, 0.0F),
            new Nozzle(Limb.LARM, ExoPiece.GAUNTLETS, 0.094F, 0.656F, 0.0F, 0F, 0.11F, 0.45F, 0.0F),
            new Nozzle(Limb.RARM, ExoPiece.GAUNTLETS, -0.094F, 0.656F, 0.0F, 0F, 0.11F, 0.45F, 0.0F),
    };

    public ExoThrusterLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight,
                       AvatarRenderState renderState, float yRot, float xRot) {
        if (!Boolean.TRUE.equals(renderState.getRenderData(FLYING)) || renderState.isInvisible) {
            return;
        }
        boolean jet = Boolean.TRUE.equals(renderState.getRenderData(JET));
        boolean afterburner = Boolean.TRUE.equals(renderState.getRenderData(AFTERBURNER));
        boolean sputtering = Boolean.TRUE.equals(renderState.getRenderData(SPUTTERING));
        Float speed = renderState.getRenderData(SPEED);
        // A missing mask defaults to ALL_MASK, so every nozzle is drawn, and a missing id defaults
        // to 0.
        Integer id = renderState.getRenderData(ExosavantSuitLayer.ENTITY_ID);
        Integer mask = renderState.getRenderData(ExosavantSuitLayer.BUILT_MASK);
        draw(poseStack, new VfxDraw.Sink(nodeCollector), jet, afterburner, sputtering,
                speed == null ? 0F : speed, renderState.ageInTicks,
                id == null ? 0 : id, mask == null ? ExoPiece.ALL_MASK : mask);
    }

    private void draw(PoseStack ps, VfxDraw.Sink sink, boolean jet, boolean afterburner,
                      boolean sputtering, float speedMs, float age, int entityId, int mask) {
        // When jet is false, throttle is 0 and every throttle-scaled value stays at its base. At
        // throttle 0.5, len is 0.70 + 0.25 = 0.95, or 1.55 with the afterburner.
        float throttle = jet ? Mth.clamp(speedMs / CRUISE_TOP_MS, 0F, 1F) : 0F;
        float len = 0.70F + throttle * 0.5F + (afterburner ? 0.6F : 0F);
        float rGain = 1.0F + 0.28F * throttle;
        float intensity = 1.30F + throttle * 0.7F + (afterburner ? 0.2F : 0F);
        float roughGain = 1.0F + 0.9F * throttle;
        float coreRadF = 0.30F + 0.15F * throttle;
        float coreLenF = 0.50F + 0.25F * throttle;
        float midRadF = 0.62F + 0.06F * throttle;
        float midLenF = 0.78F + 0.10F * throttle;
        // Swings between 0.84 and 1.0, with the phase offset by the low 8 bits of the entity id.
        float breathe = 0.92F + 0.08F * Mth.sin(age * 0.35F + (entityId & 0xFF));

        if (sputtering) {
            len *= 0.45F;
            intensity *= 0.4F;
            // The gutter value changes every 2 ticks. The flame is skipped for that window
            // whenever bits 28 and 29 of the multiplied value are both zero.
            int gutter = (int) (age / 2) + entityId;
            if (((gutter * 0x165667B1) >>> 28 & 3) == 0) {
                // Hash-picked frames with no flame at all
                return;
            }
        }

        int bodyRgb = VfxColor.lighten(PLUME, throttle * 0.35F);
        int body = VfxColor.argb(VfxDraw.ia(88F * breathe, intensity),
                bodyRgb);
        int mid = VfxColor.argb(VfxDraw.ia(131F * breathe, intensity),
                VfxColor.lighten(PLUME_MID, throttle * 0.35F));
        int hot = VfxColor.argb(VfxDraw.ia(200F * breathe, intensity), PLUME_CORE);
        int ribbonAlpha = VfxDraw.ia(90F * breathe, intensity);

        // Changes each whole tick and is offset per nozzle below, so roughness noise differs
        // between nozzles.
        int seed = entityId * 31 + (int) age;
        // Steps every 3 ticks, or every 1.5 with the afterburner. It both gates the arcs and seeds
        // their shape.
        int crackle = (int) (age / (afterburner ? 1.5F : 3F));
        int arcCol = VfxColor.argb(VfxDraw.ia(165F * breathe, intensity), CRACKLE);
        float arcJitter = 0.22F + 0.15F * throttle;

        // Shock diamonds need a throttle above 0.55 and no sputtering. They are further limited to
        // full-bell nozzles inside the loop.
        boolean diamondsOn = throttle > 0.55F && !sputtering;
        int diamondCount = afterburner ? 3 : 2;

        for (int i = 0; i < NOZZLES.length; i++) {
            Nozzle n = NOZZLES[i];
            // Nozzles whose suit piece is not in the mask are skipped entirely.
            if ((mask & n.piece.bit()) == 0) continue;

            float r = n.mouth * rGain;
            float l = len * n.size;

            ps.pushPose();
            // Applying the limb's current transform first makes the nozzle follow the animated
            // arm, leg or body.
            limbPart(n.limb).translateAndRotate(ps);
            ps.translate(n.x, n.y, n.z);
            if (n.tiltDeg != 0F) {
                ps.mulPose(Axis.XP.rotationDegrees(n.tiltDeg));
            }

            // Final copies are needed because the lambda passed to VfxDraw.additive captures them.
            final int idx = i;
            final int nozzleSeed = seed + i * 7;
            // Above 0.7 throttle, the arc shows every frame. Below that it follows crackle parity,
            // and since i * 5 has the same parity as i, even and odd nozzles flash on alternate
            // steps.
            final boolean arcNow = throttle > 0.7F || ((crackle + i * 5) & 1) == 0;
            final boolean premium = n.size >= 0.75F;
            final boolean diamonds = diamondsOn && premium;
            final float inset = n.inset;

            VfxDraw.additive(ps, sink, (pose, vc) -> {
                if (premium) {
                    // Inset ring rim
                    VfxGeometry.disc(pose, vc, inset, r * 0.92F, 12, hot);
                    // Hot glow at the mouth, then the outer and mid flame bells
                    VfxGeometry.sphere(pose, vc,
                            inset - r * 0.35F,
                            r * 0.75F * (1.0F + 0.4F * throttle),
                            3, 8, hot);
                    bellLayer(pose, vc, r, l, r * 0.06F, 12, 0.16F * roughGain, nozzleSeed, body);
                    bellLayer(pose, vc, r * midRadF, l * midLenF, r * 0.05F, 10,
                            0.12F * roughGain, nozzleSeed + 7, mid);
                    // Flame licks spread around the rim
                    int licks = afterburner ? 6 : 4;
                    float lickPhase = age * (0.3F + 0.5F * throttle) + nozzleSeed * 0.61F;
                    for (int k = 0; k < licks; k++) {
                        // Licks are spaced evenly around the rim at 0.95 r and turned by 0.9
                        // radians per nozzle index, so nozzles do not line up.
                        double a = Math.PI * 2 * k / licks + idx * 0.9;
                        float bx = (float) (Math.cos(a) * r * 0.95F);
                        float bz = (float) (Math.sin(a) * r * 0.95F);
                        VfxGeometry.flameRibbon(pose, vc, bx, bz, inset, l * 0.55F,
                                r * 0.50F, 6, r * 0.55F, lickPhase + k * 0.7F, 0.7F,
                                bodyRgb, PLUME_CORE, ribbonAlpha);
                    }
                    // Afterburner beam
                    if (afterburner) {
                        VfxGeometry.beam(pose, vc, new Vector3f(0F, l * 1.1F, 0F), r * 0.22F, hot);
                    }
                } else {
                    // Short stub cone
                    VfxGeometry.cylinder(pose, vc, 0F, r, l,
                            r * 0.06F, 12, 0.16F * roughGain, nozzleSeed, body);
                    VfxGeometry.cylinder(pose, vc, 0F, r * midRadF, l * midLenF,
                            r * 0.05F, 10, 0.12F * roughGain, nozzleSeed + 7, mid);
                }
                // The hot core is drawn for every nozzle, both full bell and stub.
                VfxGeometry.cylinder(pose, vc, 0F, r * coreRadF, l * coreLenF,
                        r * 0.03F, 8, 0.08F * roughGain, nozzleSeed + 13, hot);

                // Shock diamonds along the core
                if (diamonds) {
                    float coreLen = l * coreLenF;
                    // Diamonds sit at quarter steps along the core and shrink as they go. For
                    // example, k = 1 sits at 0.25 of the core length with radius 0.42 r times
                    // 0.88, and k = 3 sits at 0.75 with 0.42 r times 0.64.
                    for (int k = 1; k <= diamondCount; k++) {
                        VfxGeometry.sphere(pose, vc,
                                coreLen * 0.25F * k,
                                r * 0.42F * (1.0F - 0.12F * k), 3, 6, hot);
                    }
                }

                // Crackling arc through the plume
                if (arcNow) {
                    VfxGeometry.arc(pose, vc, new Vector3f(0F, l * 0.9F, 0F),
                            r * 0.4F, 3, arcJitter, crackle * 131 + idx * 17, arcCol);
                }
            });

            ps.popPose();
        }
    }

    /**
     * Splits one flame bell at 30 percent of its length. The two cylinder calls share the belly
     * position and the 1.25 R width there, so the second continues from the first out to L with
     * the tip value.
     */
    private static void bellLayer(PoseStack.Pose pose, VertexConsumer vc,
                                   float R, float L, float tip, int segs,
                                   float rough, int seed, int color) {
        float belly = 0.30F * L;
        VfxGeometry.cylinder(pose, vc, 0F, R, belly, R * 1.25F, segs, rough, seed, color);
        VfxGeometry.cylinder(pose, vc, belly, R * 1.25F, L, tip, segs, rough, seed, color);
    }

    /**
     * Reads the part from the parent model each time it is called, so the nozzle uses whatever
     * pose that part has for the current frame.
     */
    private ModelPart limbPart(Limb limb) {
        return switch (limb) {
            case LLEG -> getParentModel().leftLeg;
            case RLEG -> getParentModel().rightLeg;
            case LARM -> getParentModel().leftArm;
            case RARM -> getParentModel().rightArm;
            case BODY -> getParentModel().body;
        };
    }
}
