/*
 * Poses surfing players outside first person. onPre wraps each player render in an extra pose that
 * turns to the rider's heading, offsets them, rolls them by the carve and turns back; onPost pops
 * it only when onPre pushed. A pose modifier passes per-bone stance adjustments from
 * HydroSurfStance to the animation layer while the surf clip is triggered, and a client tick keeps
 * every surfer's body and head yaw equal to their yaw.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.hydro.HydroVisual;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

public final class HydroSurfPose {
    private HydroSurfPose() {}

    /** Offset of the rider, in blocks. */
    private static final Lab.Value FORWARD = Lab.CLIENT.def("hydro.surf.rider_forward", 0.0, -2.0, 2.0, 0.02);
    private static final Lab.Value UP = Lab.CLIENT.def("hydro.surf.rider_up", 0.0, -2.0, 2.0, 0.02);
    private static final Lab.Value SIDE = Lab.CLIENT.def("hydro.surf.rider_side", 0.0, -2.0, 2.0, 0.02);

    /** Roll in degrees per degree of turn, capped by CARVE_MAX. */
    private static final Lab.Value CARVE = Lab.CLIENT.def("hydro.surf.carve", 1.8, 0.0, 8.0, 0.1);
    private static final Lab.Value CARVE_MAX = Lab.CLIENT.def("hydro.surf.carve_max", 20.0, 0.0, 60.0, 1.0);

    private static final Identifier SURF_CLIP = AwId.of(HydroAnimationSetup.SURF_CLIP);
    /**
     * True only while onPre has pushed a pose that onPost has not yet popped, which keeps pushes
     * and pops paired.
     */
    private static boolean pushed;

    /** Everything that decides where the rider leans this frame, carve included. */
    private record Stance(float heading, float carve, float bob) {
        static Stance of(Entity rider, float pt) {
            // The roll is turn times CARVE, clamped to ±CARVE_MAX: 5° of turn gives 9°, while 15°
            // gives 27° and is capped at 20°.
            float carve = Mth.clamp(HydroSurfMotion.riderTurn(rider, pt) * CARVE.getF(), -CARVE_MAX.getF(), CARVE_MAX.getF());
            return new Stance(rider.getViewYRot(pt), carve, HydroSurfMotion.bob(rider, pt));
        }
    }

    public static void register(IEventBus modBus, IEventBus gameBus) {
        AwakenedAnimations.addPoseModifier(HydroSurfPose::bone);
        gameBus.addListener(HydroSurfPose::onPre);
        gameBus.addListener(HydroSurfPose::onPost);
        gameBus.addListener(HydroSurfPose::onClientTick);
    }

    /** Keeps each surfing player's body and head facing their yaw. */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        for (Player p : mc.level.players()) {
            if (HydroVisual.of(p).surfing()) {
                // With body and head set to the same yaw, vanilla head-versus-body turning adds
                // nothing, and the stance supplies its own.
                p.yBodyRot = p.getYRot();
                p.yHeadRot = p.getYRot();
            }
        }
    }

    private static boolean posed(Entity entity) {
        if (!HydroVisual.of(entity).surfing()) return false;
        Minecraft mc = Minecraft.getInstance();
        // Only the camera entity in first person is left unposed; other surfers, and the camera
        // entity in any other view, get the lean.
        return entity != mc.getCameraEntity() || !mc.options.getCameraType().isFirstPerson();
    }

    private static void apply(PoseStack ps, Stance st) {
        ps.pushPose();
        pushed = true;
        // Turning by −heading, offsetting and rolling, then turning back applies the offset and
        // roll in the rider's own frame, whichever way they face.
        ps.mulPose(Axis.YP.rotationDegrees(-st.heading()));
        ps.translate(-SIDE.getF(), UP.getF() + st.bob(), FORWARD.getF());
        ps.mulPose(Axis.ZP.rotationDegrees(st.carve()));
        ps.mulPose(Axis.YP.rotationDegrees(st.heading()));
    }

    private static Optional<AdjustmentModifier.PartModifier> bone(String bone, Entity avatar, boolean firstPerson, float partialTick) {
        if (firstPerson || !(avatar instanceof LivingEntity body) || !HydroVisual.of(avatar).surfing()
                || !AwakenedAnimations.isTriggered(avatar.getId(), SURF_CLIP)) return Optional.empty();
        // Head yaw relative to the body, both interpolated for the partial tick and wrapped to
        // −180..180: a head at 350° over a body at 10° gives −20°.
        float headYaw = Mth.wrapDegrees(
                Mth.rotLerp(partialTick, body.yHeadRotO, body.yHeadRot)
                        - Mth.rotLerp(partialTick, body.yBodyRotO, body.yBodyRot));
        return HydroSurfStance.bone(bone, HydroSurfMotion.riderCarve(avatar, partialTick), headYaw, body.getViewXRot(partialTick));
    }

    //  The whole-rider lean is applied straight to the render pose stack around the player render.

    private static void onPre(RenderPlayerEvent.Pre event) {
        // The reset comes first, so a render that is not posed never pops a push left over from an
        // earlier one.
        pushed = false;
        Entity avatar = Minecraft.getInstance().level.getEntity(event.getRenderState().id);
        if (avatar != null && posed(avatar)) apply(event.getPoseStack(), Stance.of(avatar, event.getPartialTick()));
    }

    private static void onPost(RenderPlayerEvent.Post event) {
        if (pushed) { event.getPoseStack().popPose(); pushed = false; }
    }
}
