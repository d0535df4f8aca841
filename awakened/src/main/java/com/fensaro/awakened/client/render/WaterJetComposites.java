/*
 * Hooks two effect kinds into VfxComposites: GeyserJet draws the geyser, and tendril draws the
 * tendril here. tendril finds the caster from the effect's secondary data and lays the tendril
 * from the caster's main hand to the effect position. It queues the tendril and its puddle into
 * the shared WaterFramePass surface batch, fires a one-time splash through WaterCubeSpray once
 * fully laid, and defers the puddle's foam through WaterFramePass.foam.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.hydro.HydroJetFx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Registers the water jet composites on {@link VfxComposites}: the geyser jet and the
 * tendril from the caster's hand.
 */
public final class WaterJetComposites {
    private WaterJetComposites() {
    }

    /** The tendril's hand-end swell when seen in the caster's own first-person view. */
    static final float FP_HAND_SCALE = 0.45f;

    public static void register() {
        VfxComposites.register(VfxEntity.Kind.WATER_GEYSER, GeyserJet::draw);
        VfxComposites.register(VfxEntity.Kind.WATER_TENDRIL, WaterJetComposites::tendril);
    }

    /** A water tendril from the caster's hand to the effect, with a one-time splash and a
     *  spreading puddle once it has fully landed. Drawn only while the caster is a known player. */
    private static void tendril(PoseStack ps, VfxDraw.Sink sink, VfxRenderState st, float life) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, or no player behind the stored id, nothing is drawn and no splash fires.
        if (mc.level == null || !(mc.level.getEntity(VfxEntity.idFromSecondary(st.secondary.x))
                instanceof Player caster)) {
            return;
        }
        float age = st.ageInTicks;
        // fraction of the current tick
        float pt = age - net.minecraft.util.Mth.floor(age);
        // the tendril starts at the caster's main hand
        Vec3 hand = HydroHands.hand(caster, pt, castLift(age), HydroHands.mainArmLeft(caster));
        // hand position relative to the effect
        Vec3 rel = hand.subtract(st.worldPos);
        // fades out over the last 30% of its life
        float fade = life > 0.7f ? Math.max(0f, (1f - life) / 0.3f) : 1f;
        WaterMesh.Paint paint = WaterMesh.Paint.of(st.color, 0.8f * st.intensity * fade,
                st.lightCoords);
        // Below this opacity nothing is drawn and no splash fires.
        if (paint.opacity() < 0.12f) return;
        // laid out over the first ticks of the cast
        float reach = Math.min(1f, (age + 0.3f) / 2.2f);
        Vector3f from = new Vector3f((float) rel.x, (float) rel.y, (float) rel.z);
        WaterTendril.Strain strain = WaterTendril.Strain.taut(new Vector3f(),
                HydroHands.ownFirstPerson(caster) ? FP_HAND_SCALE : 1f);
        // The landing normal, unpacked from the second secondary component, aims both the splash
        // drift and the puddle.
        Vec3 normal = HydroJetFx.unpackNormal(st.secondary.y);

        // once fully laid, splash once per tendril rather than every frame
        if (reach >= 1f) {
            // Keyed by seed, so each tendril splashes once per WaterCubeSpray memory window even
            // though this runs every frame.
            WaterCubeSpray.burstOnce(mc.level, "tendril" + st.seed, st.worldPos,
                    normal.scale(0.12), WaterCubeSpray.Burst.of(8, 0.07f, 0.192f)
                            .lifted(0.1f).lasting(16),
                    new WaterCubeSpray.Look(st.color, paint.opacity(), paint.opacity() * 0.3f));
        }
        // the puddle spreads after the tendril lands
        float spread = Mth.clamp((age - 1.5f) / 3.0f, 0, 1);
        // The shape is built later in the pass, in effect-local space from the hand offset to the
        // origin, with values captured now.
        WaterFramePass.queue(ps, (pose, vc) -> {
            WaterTendril.draw(pose, vc, paint, from, new Vector3f(), st.scale,
                    reach, age, st.seed, strain);
            if (spread > 0) splat(pose, vc, paint, normal, spread, st.seed);
        });
    }

    /** A flat puddle of cubes laid on the landing normal, with a faint foam sheen. */
    private static void splat(PoseStack.Pose pose, VertexConsumer vc, WaterMesh.Paint paint,
                              Vec3 normal, float spread, int seed) {
        // Copied so the rotation and sink stay out of the queued pose that the tendril used.
        PoseStack.Pose p = pose.copy();
        // Turns local +Y onto the normal, so the puddle lies flat on a floor, wall or ceiling.
        Quaternionf q = new Quaternionf()
                .rotationTo(0, 1, 0, (float) normal.x, (float) normal.y, (float) normal.z);
        p.pose().rotate(q);
        p.normal().rotate(q);
        // sunk slightly into the landing surface
        p.pose().translate(0, -0.09f, 0);
        // The puddle's first size argument grows from 0.2 at spread 0 to 0.5 at spread 1.
        WaterCubeGrid g = WaterBlocks.puddle(0.5f * (0.4f + 0.6f * spread), 0.16f, 0.1f, 0.45f, seed);
        g.drawWater(p, vc, paint, true);
        WaterMesh.Paint foam = paint.sheen(paint.opacity() * 0.3f);
        // splat runs while the pass builds its queue, so this foam is deferred into the foam
        // batch; the trailing lambda always returns 0.5.
        WaterFramePass.foam(p, vc, (fp, vc2) -> g.drawFoam(fp, vc2,
                foam, (fx, fz, fr) -> 0.5f));
    }

    /** The casting arm's lift at {@code age} ticks: raised quickly, held, then lowered. */
    private static float castLift(float age) {
        // Example: age 0.8 gives −40, rising to 10 at 1.6, then easing to 4 by 6 and to 2 by 14
        // before lowering.
        if (age < 1.6f) return Mth.lerp(age / 1.6f, -90, 10);
        if (age < 6.0f) return Mth.lerp((age - 1.6f) / 4.4f, 10, 4);
        if (age < 14.0f) return Mth.lerp((age - 6.0f) / 8, 4, 2);
        return Mth.lerp(AnimEnvelopes.smooth((age - 14f) / 5), 2, -90);
    }

}
