package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.glow.GlowState;
import com.fensaro.awakened.core.glow.Limb;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Draws glow shells over a player's limb boxes ({@link LimbGlowShells}), plus a
 * short flash on the limbs named by the glow state whenever its flash sequence
 * number changes.
 *
 * <p>In the first-person pass only the arms are drawn.
 */
public final class LimbGlowLayer extends RenderLayer<AvatarRenderState, PlayerModel>
        implements FirstPersonPassLayer {

	/** Render data: the player's glow state, or absent when not lit. */
	public static final ContextKey<GlowState> GLOW = new ContextKey<>(AwId.of("limb_glow"));

	/** Flash fade length in ticks. */
	private static final float FLASH_TICKS = 5f;
	/** Below this illumination (and with no live flash) a limb's boxes aren't
	 *  submitted at all. */
	static final float MIN_VISIBLE = 0.01f;

	/** entity id → {lastSeenSeq, flashStartAgeInTicks, flashMask}. Cleared on
	 *  logout and capped so ids of entities that went away can't accumulate
	 *  forever. */
	private static final Map<Integer, float[]> FLASHES = new HashMap<>();
	/**
	 * The map is pruned only on the next call once it holds more than this, so it can briefly
	 * reach 257 entries.
	 */
	private static final int FLASHES_CAP = 256;

	/** Registers the logout cache reset. */
	public static void register(IEventBus gameBus) {
		// Listens on the game bus, so both caches are emptied whenever the client leaves a world.
		gameBus.addListener(LimbGlowLayer::onLoggingOut);
	}

	private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		// Entity ids and model parts from the world just left must not carry their flash or box
		// state into the next one.
		FLASHES.clear();
		LimbGlowShells.forgetAll();
	}

	public LimbGlowLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
		super(parent);
	}

	@Override
	public void submit(PoseStack poseStack,
			SubmitNodeCollector nodeCollector,
			int packedLight, AvatarRenderState renderState, float yRot, float xRot) {
		GlowState glow = renderState.getRenderData(GLOW);
		if (glow == null || renderState.isInvisible) return;
		// In the first-person pass only the arms get a shell.
		boolean firstPerson = renderState instanceof IAvatarAnimationState anim
				&& anim.playerAnimLib$isFirstPersonPass();
		// The render state's age doubles as the flash clock, so flash timing follows client ticks
		// plus partial tick.
		draw(poseStack, new VfxDraw.Sink(nodeCollector), glow, renderState.ageInTicks, renderState.id, firstPerson);
	}

	/** First-person with something to show: a lit arm, or an arm flash that
	 *  is running or about to start. */
	@Override
	public boolean showsInFirstPerson(AvatarRenderState state) {
		GlowState glow = state.getRenderData(GLOW);
		return glow != null && (glow.anyArm() || armFlashing(state.id, glow));
	}

	/** Glow shells + flash for every real limb; with {@code firstPersonPass}
	 *  only the arms are drawn. */
	private void draw(PoseStack ps, VfxDraw.Sink sink, GlowState glow, float age, int id, boolean firstPersonPass) {
		int justTriggered = noteFlash(id, glow, age);
		// noteFlash runs before this early return, so a sequence change is still recorded on
		// frames where nothing is lit.
		if (!glow.any() && justTriggered == 0) return; // nothing lit, no flash running
		for (Limb limb : Limb.REAL) {
			if (firstPersonPass && !limb.isArm()) continue; // hand-only pass
			float intensity = glow.intensity(limb);
			// Only limbs named in the flash mask get a flash; the others show just their steady
			// glow.
			float flash = (justTriggered & limb.mask()) != 0 ? flashProgress(id, age) : 0f;
			if (intensity < MIN_VISIBLE && flash <= 0f) continue;
			ModelPart part = limbPart(limb);
			if (!part.visible) continue; // hidden parts get no shell
			// Each limb's transform is pushed and popped, so one limb's rotation never leaks into
			// the next.
			ps.pushPose();
			part.translateAndRotate(ps);
			// seed differs per entity and per limb
			LimbGlowShells.draw(ps, sink, part, intensity, flash, age, id * 7 + limb.ordinal(), glow.color());
			ps.popPose();
		}
	}

	/** Records a new flash when the glow state's flash sequence differs from
	 *  the stored one, and returns the flash mask while the flash is younger
	 *  than {@link #FLASH_TICKS}, else 0. The first sighting of an entity only
	 *  stores its sequence and starts no flash. */
	static int noteFlash(int id, GlowState glow, float age) {
		// Pruning happens before the lookup, so the entry for the current id is re-created below
		// if it was dropped.
		if (FLASHES.size() > FLASHES_CAP) {
			// Over the cap: drop ids whose entity is no longer in the level,
			// and clear everything if that doesn't help.
			ClientLevel level = Minecraft.getInstance().level;
			// With no level loaded, every tracked id counts as gone.
			FLASHES.keySet().removeIf(tracked -> level == null || level.getEntity(tracked) == null);
			if (FLASHES.size() > FLASHES_CAP) FLASHES.clear();
		}
		float[] f = FLASHES.get(id);
		if (f == null) {
			// A start age of -FLASH_TICKS and an empty mask mean the first sighting reports no
			// flash, even if the entity arrives mid-flash.
			FLASHES.put(id, new float[]{glow.flashSeq(), -FLASH_TICKS, 0f});
			return 0;
		}
		// The sequence is stored as a float and compared after an int cast.
		if ((int) f[0] != glow.flashSeq()) { // new flash
			f[0] = glow.flashSeq();
			f[1] = age;
			f[2] = glow.flashMask();
		}
		// Example: a flash recorded at age 100 returns its mask for ages 100 up to, but not
		// including, 105.
		return age - f[1] < FLASH_TICKS ? (int) f[2] : 0;
	}

	/** Remaining flash strength: 1 at its start → 0 at {@link #FLASH_TICKS},
	 *  following (1−t)²; 0 outside that window. */
	static float flashProgress(int id, float age) {
		float[] f = FLASHES.get(id);
		if (f == null) return 0f;
		float t = (age - f[1]) / FLASH_TICKS;
		// Ages before the recorded start, or at or past FLASH_TICKS after it, give 0.
		if (t < 0f || t >= 1f) return 0f;
		// Expands to (1−t)²; for example t = 0.5 gives 0.25.
		return 1f - Mth.clamp(t, 0f, 1f) * (2f - Mth.clamp(t, 0f, 1f));
	}

	/** True when the stored flash mask, or the mask of a flash
	 *  {@link #noteFlash} has not recorded yet, includes an arm. Does not
	 *  modify the stored state. */
	static boolean armFlashing(int id, GlowState glow) {
		float[] f = FLASHES.get(id);
		if (f == null) return false;
		int arms = Limb.LEFT_ARM.mask() | Limb.RIGHT_ARM.mask();
		// A sequence change not yet recorded uses the incoming mask, so the first-person pass is
		// enabled on the very frame the flash begins.
		int mask = (int) f[0] != glow.flashSeq() ? glow.flashMask() : (int) f[2];
		return (mask & arms) != 0;
	}

	/** Resolve a limb to the player model part whose boxes we draw over.
	 *  {@link Limb#ALL} has no single part and maps to the right leg. */
	private ModelPart limbPart(Limb limb) {
		PlayerModel m = getParentModel();
		return switch (limb) {
			case HEAD -> m.head;
			case BODY -> m.body;
			case LEFT_ARM -> m.leftArm;
			case RIGHT_ARM -> m.rightArm;
			case LEFT_LEG -> m.leftLeg;
			case RIGHT_LEG, ALL -> m.rightLeg;
		};
	}
}
