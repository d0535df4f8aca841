package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The Time Field made to *stand*: while a player's {@code timeless} visual is on, a field is kept around them at
 * {@code fieldRadius} and drawn every frame. When the mode ends the field is allowed to finish its fade-out.
 */
public final class VelocityTimeFieldRenderer {
    /** Lifetime used while a field is held, far beyond any real age. */
    private static final int HELD_LIFETIME = (1 << 30) - 1;

    private static final class Field {
        final long startTick;
        long releaseTick = -1;   // -1 = still held

        float radius;   // refreshed every client tick from the player's VelocityVisual

        Field(long startTick) {
            this.startTick = startTick;
        }

        boolean released() {
            return releaseTick >= 0;
        }
    }

    /**
     * Keyed by entity id; ids belong to one level, so the map is cleared on any level change.
     */
    private static final Map<Integer, Field> FIELDS = new HashMap<>();
    private static ClientLevel fieldLevel;

    private VelocityTimeFieldRenderer() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(VelocityTimeFieldRenderer::onClientTick);
        gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, VelocityTimeFieldRenderer::draw);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Checked before the null test, so leaving to no level also clears the fields.
        if (mc.level != fieldLevel) {
            FIELDS.clear();   // fields do not survive a level change
            fieldLevel = mc.level;
        }
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        long now = mc.level.getGameTime();
        for (Player p : mc.level.players()) {
            Field field = FIELDS.get(p.getId());
            VelocityVisual visual = VelocityVisualState.of(p);
            if (visual.timeless()) {
                // Turning the mode back on while a field is still fading starts a fresh field,
                // restarting its age and fade-in at zero.
                if (field == null || field.released()) {
                    field = new Field(now);
                    FIELDS.put(p.getId(), field);
                }
                field.radius = (float) visual.fieldRadius();
            } else if (field != null && !field.released()) {
                // Recorded once; later ticks without the mode leave the release tick alone.
                field.releaseTick = now;
            }
        }
        // released fields retire after the fade-out window;
        // a player who is no longer in the level must not leak a held field
        Iterator<Map.Entry<Integer, Field>> it = FIELDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Field> e = it.next();
            Field field = e.getValue();
            boolean gone = mc.level.getEntity(e.getKey()) == null;
            // With lifetime = release - start + 6, the alpha reaches zero 6 ticks after release.
            // The field goes a tick later, e.g. released at 1200, removed at 1207.
            if (gone || (field.released() && now - field.releaseTick > VelocityTimeFieldDrawer.FADE_OUT_TICKS)) {
                it.remove();
            }
        }
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || FIELDS.isEmpty()) {
            return;
        }
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack poseStack = event.getPoseStack();
        if (poseStack == null) {
            return;
        }
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VfxDraw.Sink sink = new VfxDraw.Sink(buffers);

        // interpolated game time drives each field's age
        long gameTime = mc.level.getGameTime();
        boolean drawn = false;
        for (Map.Entry<Integer, Field> e : FIELDS.entrySet()) {
            Entity entity = mc.level.getEntity(e.getKey());
            // The id may have gone or now belong to something else until the next tick prunes it.
            if (!(entity instanceof Player p)) {
                continue;
            }
            VfxRenderState state = state(e.getValue(), p, (float) (gameTime - e.getValue().startTick) + partialTick);
            Vec3 pos = p.getPosition(partialTick);
            poseStack.pushPose();
            poseStack.translate(pos.x - cam.x, pos.y - cam.y, pos.z - cam.z);   // camera-relative
            VelocityTimeFieldDrawer.drawLive(poseStack, sink, state);
            poseStack.popPose();
            drawn = true;
        }
        // Flushes everything queued into the shared buffer source at this stage; skipped when no
        // field was drawn.
        if (drawn) {
            buffers.endBatch();
        }
    }

    /** Builds the per-frame state for the drawer; the lifetime stays open-ended until the field is released. */
    private static VfxRenderState state(Field field, Player p, float time) {
        VfxRenderState state = new VfxRenderState();
        state.kind = VfxEntity.Kind.VELOCITY_TIME_FIELD;
        state.scale = field.radius;
        VelocityPalette palette = VelocityPalette.of(p);
        state.color = palette.body();
        state.color2 = palette.dark();
        state.intensity = 1f;
        state.delay = 0;
        // Tied to the entity id, so a player's crawl, tongues and ribs stay stable across frames.
        state.seed = p.getId();
        // Fractional through partialTick, so animation stays smooth between ticks. With delay 0
        // this is also the drawer's age.
        state.ageInTicks = time;
        state.lifetime = field.released()
                ? (int) (field.releaseTick - field.startTick) + VelocityTimeFieldDrawer.FADE_OUT_TICKS
                : HELD_LIFETIME;
        return state;
    }
}
