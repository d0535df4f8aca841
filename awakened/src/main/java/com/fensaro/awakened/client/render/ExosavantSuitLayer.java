package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.ExoSuitHide;
import com.fensaro.awakened.content.exosavant.ExoPiece;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import net.minecraft.client.animation.KeyframeAnimation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;

import org.joml.Quaternionf;

/**
 * Lays the Exosavant suit over the player.
 * <p>
 * Each piece group ({@link #BONES}) rides a vanilla rig part, is placed by a <em>seat</em> offset (in model
 * pixels) and travels along its fly vector while the suit assembles or flies off. Each avatar gets its own
 * animated copy of the suit model ({@link Holder}) so the open/close animations are per-player.
 */
public final class ExosavantSuitLayer extends RenderLayer<AvatarRenderState, PlayerModel>
	implements FirstPersonPassLayer {

	/** Baked per-avatar; present on suited players. */
	public static final ContextKey<Boolean> SUITED = new ContextKey<>(AwId.of("exosavant_suited"));
	/** Assembly progress: 0 = just started → 1 = fully built. */
	public static final ContextKey<Float> ASSEMBLY = new ContextKey<>(AwId.of("exosavant_assembly"));
	/** Bit mask of the built pieces; pieces not in it are not drawn. */
	public static final ContextKey<Integer> BUILT_MASK = new ContextKey<>(AwId.of("exosavant_built_mask"));
	/** Thruster open/close animation phase (0..1 open, 1..2 close). */
	public static final ContextKey<Float> THRUSTERS_OPEN = new ContextKey<>(AwId.of("exosavant_thrusters_open"));
	/** Barrage open/close animation phase (0..1 open, 1..2 close). */
	public static final ContextKey<Float> BARRAGE_OPEN = new ContextKey<>(AwId.of("exosavant_barrage_open"));
	/** Hand-cannon open/close animation phase (0..1 open, 1..2 close). */
	public static final ContextKey<Float> HAND_CANNON_OPEN = new ContextKey<>(AwId.of("exosavant_hand_cannon_open"));
	/** Helmet open/close animation phase (0..1 open, 1..2 close). */
	public static final ContextKey<Float> HELMET_OPEN = new ContextKey<>(AwId.of("exosavant_helmet_open"));
	/** The player's entity id — keys this avatar's own {@link Holder} of animated model parts. */
	public static final ContextKey<Integer> ENTITY_ID = new ContextKey<>(AwId.of("exosavant_entity_id"));
	/** Whether this wearer currently holds a chip. */
	public static final ContextKey<Boolean> CHIP = new ContextKey<>(AwId.of("exosavant_chip"));
	/**
	 * Whether the chest chip should be drawn. When absent, falls back to {@link #CHIP}.
	 */
	public static final ContextKey<Boolean> CHIP_SHOWN = new ContextKey<>(AwId.of("exosavant_chip_shown"));

	static final Identifier TEXTURE =
		AwId.of("textures/entity/exosavant_suit.png");
	/** Emissive mask drawn over the suit plates. */
	static final Identifier EMISSIVE =
		AwId.of("textures/entity/exosavant_suit_emissive.png");
	/** The body drawn under the suit plates once the suit is (nearly) fully built. */
	static final Identifier UNDERSUIT_TEXTURE =
		AwId.of("textures/entity/exosavant_undersuit.png");

	// ── the chest chip, seated on the torso once the suit is built. ──
	/** The chip model's texture. */
	static final Identifier CHIP_TEXTURE = AwId.of("textures/block/exosavant_chip.png");
	/** Chip position on the chest in the body part's space, in model pixels. */
	private static final float CHIP_X = 0f;
	private static final float CHIP_Y = 8f;
	private static final float CHIP_Z = -2.6f;
	/** Uniform scale of the chip model. */
	private static final float CHIP_SCALE = 0.7f;

	/** Below this the suit is "not built yet" — draw nothing. */
	private static final float MIN_VISIBLE = 0.002f;
	/** How much of the assemble timeline each bone's travel window spans (its stagger). */
	private static final float BONE_SPAN = 0.5f;
	/** Multiplier on a bone's fly vector while it flies off. */
	private static final float STREAK_OUT = 1.8f;
	/** Height pieces rise while flying off. */
	private static final float STREAK_UP = 5.0f;
	/** Base height the pieces drop from while assembling. */
	private static final float SKY_DROP = 6.0f;
	/** How far each piece's sky-drop starts to the side of the player. */
	private static final float SKY_DRIFT = 3.4f;

	// ── seats: target position per bone, in model pixels. ──
	private static final float[] SEAT_HEAD = { 0f, 13.5f, 0f };
	private static final float[] SEAT_BODY = { 0f, 12f, 0f };
	private static final float[] SEAT_LEFT_ARM = { -5f, 10f, 0f };
	private static final float[] SEAT_RIGHT_ARM = { 5f, 10f, 0f };
	private static final float[] SEAT_LEFT_LEG = { -1.9f, 12f, 0f };
	private static final float[] SEAT_RIGHT_LEG = { 1.9f, 12f, 0f };
	private static final float[] SEAT_LEFT_GAUNTLET = { -5f, -2f, 0f };
	private static final float[] SEAT_RIGHT_GAUNTLET = { 5f, -2f, 0f };

	// First-person aiming pose of the right arm and its gauntlet.
	private static final float FP_ARM_PITCH_DEG = -82f;
	private static final float FP_ARM_YAW_DEG = 0f;
	private static final float FP_ARM_ROLL_DEG = 0f;
	private static final float FP_ARM_PITCH_FOLLOW = 1f;  // 1 = follows look pitch, 0 = fixed
	private static final float FP_ARM_OFFSET_X = 0f;       // model-pixel offset from the arm's origin
	private static final float FP_ARM_OFFSET_Y = 0f;
	private static final float FP_ARM_OFFSET_Z = 0f;

	/** The vanilla rig part each suit piece and undersuit part rides. */
	private enum Limb {
		HEAD, BODY, RARM, LARM, RLEG, LLEG
	}

	/**
	 * One assembling group: its parent in the suit model (null = root), its name in the model, the rig part it
	 * follows, the suit piece it belongs to (for the built mask), its fly vector and its seat.
	 */
	private record Bone(String parent, String name, Limb limb, ExoPiece piece,
						float sx, float sy, float sz, float ox, float oy, float oz) {
		Bone(String parent, String name, Limb limb, ExoPiece piece, float sx, float sy, float sz, float[] seat) {
			this(parent, name, limb, piece, sx, sy, sz, seat[0], seat[1], seat[2]);
		}
	}

	/**
	 * The groups that fly in with the suit. The {@code (sx, sy, sz)} vector is the direction a piece travels
	 * from its seat while assembling or flying off (see {@link #flyAwayScatter}).
	 */
	private static final Bone[] BONES = {
			new Bone("Waist", "Body", Limb.BODY, ExoPiece.CHESTPLATE, 0f, -1.0f, 0.6f, SEAT_BODY),
			new Bone("Waist", "LeftArm", Limb.LARM, ExoPiece.GAUNTLETS, 1.2f, -0.4f, 0f, SEAT_LEFT_ARM),
			new Bone("Waist", "RightArm", Limb.RARM, ExoPiece.GAUNTLETS, -1.2f, -0.4f, 0f, SEAT_RIGHT_ARM),
			new Bone("Waist", "Head", Limb.HEAD, ExoPiece.HELMET, 0f, -1.4f, 0f, SEAT_HEAD),
			new Bone(null, "LeftLeg", Limb.LLEG, ExoPiece.LEGGINGS, 0.9f, -0.3f, -0.4f, SEAT_LEFT_LEG),
			new Bone(null, "RightLeg", Limb.RLEG, ExoPiece.LEGGINGS, -0.9f, -0.3f, -0.4f, SEAT_RIGHT_LEG),
			new Bone(null, "LeftBoot", Limb.LLEG, ExoPiece.BOOTS, 0.9f, 0.6f, -0.5f, SEAT_LEFT_LEG),
			new Bone(null, "RightBoot", Limb.RLEG, ExoPiece.BOOTS, -0.9f, 0.6f, -0.5f, SEAT_RIGHT_LEG),
			new Bone("Gauntlets", "LeftGauntlet", Limb.LARM, ExoPiece.GAUNTLETS, 1.4f, 0.2f, -0.3f, SEAT_LEFT_GAUNTLET),
			new Bone("Gauntlets", "RightGauntlet", Limb.RARM, ExoPiece.GAUNTLETS, -1.4f, 0.2f, -0.3f, SEAT_RIGHT_GAUNTLET),
	};

	/**
	 * One undersuit part over a vanilla limb, drawn while the suit is on and nearly fully built, when the
	 * built mask covers that limb (see {@link ExosavantUndersuitModel}).
	 */
	private record UnderBone(Limb limb, String name, IntPredicate covered) {}

	/** Undersuit parts per limb and the built-mask test deciding whether each is covered. */
	private static final UnderBone[] UNDER_BONES = {
			new UnderBone(Limb.HEAD, "head", ExoSuitHide::headCovered),
			new UnderBone(Limb.BODY, "body", ExoSuitHide::bodyCovered),
			new UnderBone(Limb.LARM, "left_arm", ExoSuitHide::armsCovered),
			new UnderBone(Limb.RARM, "right_arm", ExoSuitHide::armsCovered),
			new UnderBone(Limb.LLEG, "left_leg", ExoSuitHide::legsCovered),
			new UnderBone(Limb.RLEG, "right_leg", ExoSuitHide::legsCovered),
	};

	private final ModelPart[] parts; // baked copies, parallel to BONES
	private final ModelPart root; // the matching baked root
	/** The chip model's part, drawn on the chest. */
	private final ModelPart chipPart;
	/** The undersuit part per {@link #UNDER_BONES} entry, resolved once from the baked model. */
	private final ModelPart[] undersuitParts;

	/** Animation lengths in milliseconds. */
	private static final long THRUSTERS_MS = (long) (TechArmorAnimation.ThrustersOpen.lengthInSeconds() * 1000f);
	/**
	 * Lengths are truncated to whole milliseconds.
	 */
	private static final long THRUSTERS_CLOSE_MS = (long) (TechArmorAnimation.ThrustersClose.lengthInSeconds() * 1000f);
	private static final long BARRAGE_MS = (long) (TechArmorAnimation.BarrageStart.lengthInSeconds() * 1000f);
	private static final long BARRAGE_CLOSE_MS = (long) (TechArmorAnimation.BarrageEnd.lengthInSeconds() * 1000f);
	static final long HAND_CANNON_MS = (long) (TechArmorAnimation.HandCannonOpen.lengthInSeconds() * 1000f);
	static final long HAND_CANNON_CLOSE_MS = (long) (TechArmorAnimation.HandCannonClose.lengthInSeconds() * 1000f);
	private static final long HELMET_MS = (long) (TechArmorAnimation.HelmetOpen.lengthInSeconds() * 1000f);
	private static final long HELMET_CLOSE_MS = (long) (TechArmorAnimation.HelmetClose.lengthInSeconds() * 1000f);

	/** One avatar's own animated suit model — its animation state is per-player, never shared. */
	private static final class Holder {
		/**
		 * Each holder bakes its own tree, so one player's animations never move another player's
		 * parts.
		 */
		final ModelPart root = ExosavantSuitModel.createBodyLayer().bakeRoot();
		final ModelPart[] parts;
		final KeyframeAnimation thrusters;
		final KeyframeAnimation thrustersClose;
		final KeyframeAnimation barrage;
		final KeyframeAnimation barrageClose;
		/** The hand cannon's open animation. */
		final KeyframeAnimation handCannon;
		/** The hand cannon's close animation. */
		final KeyframeAnimation handCannonClose;
		/** The helmet's open animation. */
		final KeyframeAnimation helmet;
		/** The helmet's close animation. */
		final KeyframeAnimation helmetClose;
		double lastClock;

		Holder() {
			// The same underside step is applied here as on the layer's root, so each holder's
			// tree matches it before animations are baked against it.
			SuitModelUtil.applyThrusterUnderside(root);
			this.parts = ExosavantSuitLayer.buildParts(root);
			this.thrusters = TechArmorAnimation.ThrustersOpen.bake(root);
			this.thrustersClose = TechArmorAnimation.ThrustersClose.bake(root);
			this.barrage = TechArmorAnimation.BarrageStart.bake(root);
			this.barrageClose = TechArmorAnimation.BarrageEnd.bake(root);
			this.handCannon = TechArmorAnimation.HandCannonOpen.bake(root);
			this.handCannonClose = TechArmorAnimation.HandCannonClose.bake(root);
			this.helmet = TechArmorAnimation.HelmetOpen.bake(root);
			this.helmetClose = TechArmorAnimation.HelmetClose.bake(root);
		}
	}

	private final Map<Integer, Holder> holders = new HashMap<>();
	private double lastSweep;

	/** Holders not used for this long are dropped. */
	private static final double HOLDER_STALE_SECONDS = 30.0;

	public ExosavantSuitLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent, ModelPart root,
			ModelPart chipRoot) {
		super(parent);
		SuitModelUtil.applyThrusterUnderside(root);
		this.root = root;
		this.parts = buildParts(root);
		// The chip tree must have a child named "Chip".
		this.chipPart = chipRoot.getChild("Chip");
		ModelPart underRoot = ExosavantUndersuitModel.createBodyLayer().bakeRoot();
		this.undersuitParts = new ModelPart[UNDER_BONES.length];
		for (int i = 0; i < UNDER_BONES.length; i++)
			this.undersuitParts[i] = underRoot.getChild(UNDER_BONES[i].name());
	}

	/**
	 * Seats the chest chip on the torso: into the body part's space, nudged up and toward the chest, scaled
	 * and flipped on Y.
	 */
	private void poseChipOnChest(PoseStack poseStack) {
		limbPart(Limb.BODY).translateAndRotate(poseStack);
		// CHIP_Y and CHIP_Z are in model pixels. For example, 8 becomes 0.5 after the /16.
		poseStack.translate(CHIP_X, CHIP_Y / 16.0f, CHIP_Z / 16.0f);
		poseStack.scale(CHIP_SCALE, CHIP_SCALE, CHIP_SCALE);
		// This flip is the same Y flip seat() applies to the suit groups.
		poseStack.scale(1f, -1f, 1f);
	}

	/** Resolves each bone's part in the given model tree, parallel to {@link #BONES}. */
	private static ModelPart[] buildParts(ModelPart root) {
		ModelPart[] out = new ModelPart[BONES.length];
		for (int i = 0; i < BONES.length; i++) {
			Bone b = BONES[i];
			// A null parent means the group hangs directly off the root. Otherwise the lookup is
			// exactly two levels deep, so the names must match the model.
			out[i] = b.parent() == null ? root.getChild(b.name())
					: root.getChild(b.parent()).getChild(b.name());
		}
		return out;
	}

	/**
	 * Draws in first person too while suited, so the first-person pass does not skip this layer.
	 */
	@Override
	public boolean showsInFirstPerson(AvatarRenderState state) {
		Boolean suited = state.getRenderData(SUITED);
		// A missing flag counts as not suited.
		return suited != null && suited;
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector, int packedLight,
			AvatarRenderState renderState, float yRot, float xRot) {
		Boolean suited = renderState.getRenderData(SUITED);
		Float assembly = renderState.getRenderData(ASSEMBLY);
		float progress = assembly == null ? 0f : assembly;
		// The layer draws while suited at any progress, or while unsuited as long as progress is
		// still above MIN_VISIBLE, which is the fly-off.
		if ((suited == null || !suited) && progress <= MIN_VISIBLE) return; // not built yet — nothing to draw
		Integer builtMask = renderState.getRenderData(BUILT_MASK);
		// A missing mask counts as fully built. A mask of 0 draws no bones, and only the undersuit
		// parts whose covered test accepts 0.
		int mask = builtMask == null ? ExoPiece.ALL_MASK : builtMask; // key absent → all built

		// Not suited but holding a chip: the pieces fly off, fading out.
		Boolean chip = renderState.getRenderData(CHIP);
		boolean cache = chip != null && chip;
		// Fly-off needs both conditions: not suited and still holding a chip. When unsuited
		// without a chip, the pieces just sit at their eased offsets with no rise or fade.
		boolean stowOut = (suited == null || !suited) && cache;
		int alpha = flyAwayAlpha(progress);
		// Cutout suit with the emissive pass; translucent while flying off so it can fade.
		RenderType steel = stowOut
				? RenderTypes.entityTranslucent(TEXTURE)
				: RenderTypes.entityCutoutNoCull(TEXTURE);
		RenderType glow =
			RenderTypes.entityTranslucentEmissive(EMISSIVE);
		// Alpha goes into the top byte and the RGB stays white. Example: progress 0.4 gives alpha
		// 153, a tint of 0x99FFFFFF. Otherwise the tint is opaque white.
		int glowTint = stowOut ? (alpha << 24) | 0x00FFFFFF : 0xFFFFFFFF;
		Integer entityId = renderState.getRenderData(ENTITY_ID);
		// A missing id falls back to key 0, so every avatar without an ENTITY_ID shares one holder
		// and one animation state.
		Holder h = holderFor(entityId == null ? 0 : entityId);
		ModelPart[] hParts = h.parts;
		applySuitAnimation(h, renderState.getRenderData(THRUSTERS_OPEN), renderState.getRenderData(BARRAGE_OPEN),
				renderState.getRenderData(HAND_CANNON_OPEN), renderState.getRenderData(HELMET_OPEN));
		// First-person pass as marked by PlayerAnimLib.
		boolean firstPersonArm = renderState instanceof IAvatarAnimationState anim
				&& anim.playerAnimLib$isFirstPersonPass();
		// In first person only the right arm and its gauntlet are drawn; while the hand cannon is open they
		// follow the look pitch.
		Float handCannonPhase = renderState.getRenderData(HAND_CANNON_OPEN);
		// Any hand-cannon phase above 0, whether opening or closing, puts the arm into the aiming
		// pose.
		boolean aiming = firstPersonArm && handCannonPhase != null && handCannonPhase > 0f;
		// The undersuit is drawn in third person only, while suited and not flying off, from
		// progress 0.97 up. Each limb is drawn only when its covered test passes the mask.
		if (!firstPersonArm && !stowOut && suited != null && suited && progress >= 0.97f) {
			for (int i = 0; i < UNDER_BONES.length; i++) {
				if (!UNDER_BONES[i].covered().test(mask)) continue;
				poseStack.pushPose();
				limbPart(UNDER_BONES[i].limb()).translateAndRotate(poseStack);
				nodeCollector.submitModelPart(undersuitParts[i], poseStack,
						RenderTypes.entityCutoutNoCull(UNDERSUIT_TEXTURE),
						packedLight, OverlayTexture.NO_OVERLAY, null);
				poseStack.popPose();
			}
		}

		for (int i = 0; i < BONES.length; i++) {
			Bone b = BONES[i];
			if ((mask & b.piece().bit()) == 0) continue; // not built → nothing to draw
			// In first person, every group except the right arm and its gauntlet is skipped.
			if (firstPersonArm && !isFirstPersonGroup(b)) continue;
			// f runs opposite to the bone's ease. At progress 0 it can still be 1, and it is 0
			// once this bone's own window has passed.
			float f = 1f - boneEase(i, progress); // 1 = fully out → 0 = on the body
			poseStack.pushPose();
			if (stowOut) {
				// flying off: rise above the wearer
				if (!firstPersonArm) flyAwayRise(poseStack, f);
			} else if (!firstPersonArm && cache) {
				// assembling with a chip: drop in from above
				skyDrop(poseStack, i, f);
			}
			// While aiming, the arm's own rotation is replaced by the fixed pitch plus the look
			// pitch. Only the arm's pivot position is kept.
			if (aiming) poseFirstPersonArm(poseStack, limbPart(b.limb()), xRot);
			else limbPart(b.limb()).translateAndRotate(poseStack);
			if (stowOut) flyAwayScatter(poseStack, b, f);
			else poseStack.translate(b.sx() * f, b.sy() * f, b.sz() * f);
			seat(poseStack, b);
			// Fly-off draws the plates translucent and tints both passes with the same alpha so
			// they fade together.
			if (stowOut) {
				nodeCollector.submitModelPart(hParts[i], poseStack, steel, packedLight,
						OverlayTexture.NO_OVERLAY, null, (alpha << 24) | 0x00FFFFFF, null);
				nodeCollector.submitModelPart(hParts[i], poseStack, glow, packedLight,
						OverlayTexture.NO_OVERLAY, null, glowTint, null);
			} else {
				submitGroup(nodeCollector, hParts[i], poseStack, packedLight);
			}
			poseStack.popPose();
		}
		// The chest chip — drawn in third person once the suit is nearly built and the chestplate is present.
		Boolean chipShownFlag = renderState.getRenderData(CHIP_SHOWN);
		// When CHIP_SHOWN is absent, the chest chip follows CHIP.
		boolean chipShown = chipShownFlag == null ? cache : chipShownFlag;
		// The chip appears at 0.98, later than the undersuit at 0.97, and never in first person or
		// during fly-off.
		if (!firstPersonArm && !stowOut && progress > 0.98f && chipShown
				&& (mask & ExoPiece.CHESTPLATE.bit()) != 0) {
			poseStack.pushPose();
			poseChipOnChest(poseStack);
			nodeCollector.submitModelPart(chipPart, poseStack,
					RenderTypes.entityCutoutNoCull(CHIP_TEXTURE),
					packedLight, OverlayTexture.NO_OVERLAY, null, 0xFFFFFFFF, null);
			poseStack.popPose();
		}
	}

	/** The wearer's own animated model parts, creating them on first use. Every few seconds, holders
	 *  unused for {@link #HOLDER_STALE_SECONDS} are dropped. */
	private Holder holderFor(int entityId) {
		double now = System.nanoTime() / 1e9;
		Holder h = holders.computeIfAbsent(entityId, id -> new Holder());
		// The holder is stamped before the sweep, so the one being returned always has an age of 0
		// and is never removed.
		h.lastClock = now;
		// The sweep runs at most once per 5 seconds of the nanoTime clock, not once per frame.
		if (now - lastSweep >= 5.0) {
			lastSweep = now;
			holders.values().removeIf(e -> now - e.lastClock > HOLDER_STALE_SECONDS);
		}
		return h;
	}

	/** Resets the holder's parts, applies each open/close animation by its phase, then corrects the result
	 *  with {@link #unflipAnimationDelta}. */
	private static void applySuitAnimation(Holder h, Float thrusters, Float barrage, Float handCannon, Float helmet) {
		// Parts are reset every frame so the previous frame's pose never carries over. With a
		// phase of 0 or null the animation is skipped and the pose stays at rest.
		h.root.getAllParts().forEach(ModelPart::resetPose);
		applyOpenClose(h.thrusters, h.thrustersClose, thrusters, THRUSTERS_MS, THRUSTERS_CLOSE_MS);
		applyOpenClose(h.barrage, h.barrageClose, barrage, BARRAGE_MS, BARRAGE_CLOSE_MS);
		applyOpenClose(h.handCannon, h.handCannonClose, handCannon,
				HAND_CANNON_MS, HAND_CANNON_CLOSE_MS);
		applyOpenClose(h.helmet, h.helmetClose, helmet, HELMET_MS, HELMET_CLOSE_MS);
		// Every bone is drawn after seat() flips Y, which negates the y offset and the x and z
		// rotations but leaves y rotation alone. Mirroring those three about the initial pose
		// undoes that. Example: base y 0, animated to 2, becomes -2, and shows as +2 after the
		// flip.
		unflipAnimationDelta(h.root);
	}

	/** Mirrors each part's animated y, xRot and zRot about its initial pose: {@code value = 2·base - value}. */
	static void unflipAnimationDelta(ModelPart root) {
		root.getAllParts().forEach(part -> {
			PartPose base = part.getInitialPose();
			part.y = 2f * base.y() - part.y;
			part.xRot = 2f * base.xRot() - part.xRot;
			part.zRot = 2f * base.zRot() - part.zRot;
		});
	}

	/** Applies one animation pair by its phase, clamped to 0..2: nothing at 0, the open animation over
	 *  (0, 1], the close animation over (1, 2]. */
	static void applyOpenClose(KeyframeAnimation open, KeyframeAnimation close, Float phase, long openMs, long closeMs) {
		// Phase is clamped to 0..2. Example: a phase of 1.5 with a 800 ms close runs the close
		// animation at 400 ms. The cast truncates to whole milliseconds.
		float t = phase == null ? 0f : Mth.clamp(phase, 0f, 2f);
		if (t <= 0f) return;
		// A phase of exactly 1 still plays the end of the open animation, not the start of the
		// close one.
		if (t <= 1f) open.apply((long) (t * openMs), 1f);
		else close.apply((long) ((t - 1f) * closeMs), 1f);
	}

	/**
	 * Submit a suit group's cutout plates plus its full-bright emissive pass.
	 */
	static void submitGroup(SubmitNodeCollector nodeCollector, ModelPart group, PoseStack poseStack, int packedLight) {
		nodeCollector.submitModelPart(group, poseStack,
				RenderTypes.entityCutoutNoCull(TEXTURE), packedLight,
				OverlayTexture.NO_OVERLAY, null);
		nodeCollector.submitModelPart(group, poseStack,
				RenderTypes.entityTranslucentEmissive(EMISSIVE), packedLight,
				OverlayTexture.NO_OVERLAY, null, 0xFFFFFFFF, null);
	}

	/** Place a piece group at its seat, then flip Y. */
	private static void seat(PoseStack poseStack, Bone b) {
		poseStack.translate(b.ox() / 16f, b.oy() / 16f, b.oz() / 16f);
		poseStack.scale(1f, -1f, 1f);
	}

	/**
	 * Pose the first-person arm: move to the arm's pivot, rotate by the fixed pitch plus the look pitch, then
	 * apply the fine-tune offset.
	 */
	private static void poseFirstPersonArm(PoseStack poseStack, ModelPart arm, float lookPitchDeg) {
		poseStack.translate(arm.x / 16f, arm.y / 16f, arm.z / 16f);
		// With FOLLOW at 1, the pitch is -82° plus the look pitch. Example: a look pitch of 30
		// gives -52°.
		float pitch = (float) Math.toRadians(FP_ARM_PITCH_DEG + FP_ARM_PITCH_FOLLOW * lookPitchDeg);
		// Only the X angle carries the pitch. The other two angles are the zero constants.
		poseStack.mulPose(new Quaternionf()
				.rotationZYX((float) Math.toRadians(FP_ARM_YAW_DEG),
						(float) Math.toRadians(FP_ARM_ROLL_DEG), pitch));
		poseStack.translate(FP_ARM_OFFSET_X / 16f, FP_ARM_OFFSET_Y / 16f, FP_ARM_OFFSET_Z / 16f);
	}

	/** A deterministic per-bone value in {@code [0,1)} from its order and a salt. */
	private static float boneHash(int order, float k) {
		float x = (order + 1) * k * 7.13f;
		return x - (float) Math.floor(x);
	}

	/** Per-bone stagger: each bone starts at its own point of the timeline and eases over {@link #BONE_SPAN}. */
	private static float boneEase(int order, float progress) {
		// The salt keeps every start in [0, 0.5), so start + BONE_SPAN stays below 1 and each bone
		// is seated by progress 1. Example: order 0 gives x = 6.6858, a hash of 0.6858 and a start
		// of 0.3429, so that bone finishes at progress 0.8429.
		float start = boneHash(order, 0.9377f) * BONE_SPAN;
		float t = Mth.clamp((progress - start) / BONE_SPAN, 0f, 1f);
		// Smoothstep gives 0 at t 0, 0.5 at t 0.5 and 1 at t 1, with a flat start and end.
		return t * t * (3f - 2f * t); // smoothstep
	}

	/** Flying off: every piece rises straight up, quadratic in {@code f}. */
	private static void flyAwayRise(PoseStack poseStack, float f) {
		poseStack.translate(0, -STREAK_UP * f * f, 0);
	}

	/**
	 * Assembling: each piece drops in from a per-bone height above the player with a small per-bone sideways
	 * drift.
	 */
	private static void skyDrop(PoseStack poseStack, int order, float f) {
		// dx and dz each fall in [-SKY_DRIFT, SKY_DRIFT). They scale linearly with f and reach 0
		// as the piece lands.
		float dx = (boneHash(order, 0.618034f) * 2f - 1f) * SKY_DRIFT;
		float dz = (boneHash(order, 0.7548777f) * 2f - 1f) * SKY_DRIFT;
		// each piece drops from a different height: 0.6..1.25× SKY_DROP
		float h = SKY_DROP * (0.6f + 0.65f * boneHash(order, 0.381966f));
		// Negative Y is upward in this space, matching the rise in flyAwayRise.
		poseStack.translate(dx * f, -h * f * f, dz * f); // quadratic ease → speeds up into the landing
	}

	/** Flying off: moves the piece along its fly vector scaled by {@link #STREAK_OUT}, quadratic in {@code f}. */
	private static void flyAwayScatter(PoseStack poseStack, Bone b, float f) {
		float streak = f * f;
		poseStack.translate(b.sx() * STREAK_OUT * streak, b.sy() * STREAK_OUT * streak,
				b.sz() * STREAK_OUT * streak);
	}

	/** Alpha of the flying-off pieces: 0 at assembly 0, fully opaque from assembly 2/3 up. */
	private static int flyAwayAlpha(float build) {
		// Example: a build of 0.5 gives 0.75 × 255 = 191. Values at or below 0 give 0.
		return (int) (Mth.clamp(build * 1.5f, 0f, 1f) * 255f);
	}

	/** The groups drawn in first person: the right arm and its gauntlet. */
	private static boolean isFirstPersonGroup(Bone b) {
		return b.name().equals("RightArm") || b.name().equals("RightGauntlet");
	}

	private ModelPart limbPart(Limb limb) {
		return switch (limb) {
			case HEAD -> getParentModel().head;
			case BODY -> getParentModel().body;
			case RARM -> getParentModel().rightArm;
			case LARM -> getParentModel().leftArm;
			case RLEG -> getParentModel().rightLeg;
			case LLEG -> getParentModel().leftLeg;
		};
	}

}
