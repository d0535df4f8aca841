package com.fensaro.awakened.client.render;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The Arbiter - a hovering figure with a long staff in the right hand and cloth
 * strips hanging from the hips.
 *
 * <p>{@link #rig} computes the base pose; {@link #pose} applies it to the parts,
 * and {@link #hand} / {@link #shoulder} derive positions from the same rig.
 */
public class ArbiterModel extends EntityModel<ArbiterRenderState> {
	public static final ModelLayerLocation LAYER = new ModelLayerLocation(
			Identifier.fromNamespaceAndPath("awakened", "arbiter"), "main");

	/** Model-space y of the feet plane. */
	private static final float FEET_ANCHOR = 24f;

	// ---- strip seats ----

	/** Per-strip {x, z, yRot} seats on the hips. */
	private static final float[][] STRIP_SLOTS = {
			{-5.1f, -4.4f, 0f}, // front-left column
			{-1.7f, -4.6f, 0f}, // front-mid
			{1.7f, -4.6f, 0f},  // front-mid-right
			{5.1f, -4.4f, 0f},  // front-right column
			{-5.1f, 4.4f, (float) Math.PI},
			{-1.7f, 4.6f, (float) Math.PI},
			{1.7f, 4.6f, (float) Math.PI},
			{5.1f, 4.4f, (float) Math.PI},
			{-6.0f, -2.0f, (float) (Math.PI / 2)}, // hip-side spread
			{-6.0f, 2.0f, (float) (Math.PI / 2)},
			{6.0f, -2.0f, (float) (-Math.PI / 2)},
			{6.0f, 2.0f, (float) (-Math.PI / 2)},
	};

	/** Strip lengths, cycled across the slots. */
	private static final int[] STRIP_LENGTHS = {24, 20, 26, 22};

	private final ModelPart root;
	private final ModelPart torso;
	private final ModelPart sigil;
	private final ModelPart shoulders;
	private final ModelPart head;
	private final ModelPart hips;
	/**
	 * There is one strip per seat. createBodyLayer builds a "strip_i" child for every index, and
	 * the constructor looks up the same names.
	 */
	private final ModelPart[] strips = new ModelPart[STRIP_SLOTS.length];
	private final ModelPart armR;
	private final ModelPart armL;
	private final ModelPart foreR;
	private final ModelPart foreL;
	private final ModelPart staff;
	/** Reused rig so posing allocates nothing per frame. */
	private final Rig scratch = new Rig();

	public ArbiterModel(ModelPart root) {
		super(root);
		this.root = root;
		this.torso = root.getChild("torso");
		this.sigil = torso.getChild("sigil");
		this.shoulders = root.getChild("shoulders");
		this.head = root.getChild("head");
		this.hips = root.getChild("hips");
		// These names must match the children created in createBodyLayer.
		for (int i = 0; i < strips.length; i++) strips[i] = hips.getChild("strip_" + i);
		this.armR = root.getChild("arm_r");
		this.armL = root.getChild("arm_l");
		this.foreR = armR.getChild("fore_r");
		this.foreL = armL.getChild("fore_l");
		this.staff = foreR.getChild("staff");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		// ---- torso ----
		PartDefinition torso = root.addOrReplaceChild("torso",
				CubeListBuilder.create()
						.texOffs(0, 0).addBox(-6f, 0f, -4f, 12f, 20f, 8f),
				PartPose.offset(0f, -46f, 0f));
		torso.addOrReplaceChild("sigil",
				CubeListBuilder.create().texOffs(98, 0).addBox(-3f, -3f, -0.5f, 6f, 6f, 1f),
				PartPose.offsetAndRotation(0f, 6.5f, -4.2f, 0f, 0f, (float) (Math.PI / 4)));

		// ---- shoulders ----
		PartDefinition shoulders = root.addOrReplaceChild("shoulders",
				CubeListBuilder.create().texOffs(40, 0).addBox(-9f, -3f, -5f, 18f, 6f, 10f),
				PartPose.offset(0f, -46f, 0f));
		shoulders.addOrReplaceChild("pauldron_r",
				CubeListBuilder.create().texOffs(96, 16).addBox(-3f, -1f, -5f, 6f, 5f, 10f),
				PartPose.offset(-11f, -1f, 0f));
		shoulders.addOrReplaceChild("pauldron_l",
				CubeListBuilder.create().texOffs(96, 16).mirror().addBox(-3f, -1f, -5f, 6f, 5f, 10f),
				PartPose.offset(11f, -1f, 0f));

		// ---- mask head + crown spikes ----
		PartDefinition head = root.addOrReplaceChild("head",
				CubeListBuilder.create().texOffs(0, 28).addBox(-4f, -8f, -4f, 8f, 8f, 8f),
				PartPose.offset(0f, -49f, 0f));
		head.addOrReplaceChild("crown_band",
				CubeListBuilder.create().texOffs(32, 28).addBox(-4.5f, -10f, -4.5f, 9f, 2f, 9f),
				PartPose.ZERO);
		head.addOrReplaceChild("spike_c", spike(6), PartPose.offset(0f, -10f, -4f));
		head.addOrReplaceChild("spike_mr", spike(4), PartPose.offset(-2.5f, -10f, -3.8f));
		head.addOrReplaceChild("spike_ml", spike(4), PartPose.offset(2.5f, -10f, -3.8f));
		head.addOrReplaceChild("spike_or", spike(3), PartPose.offset(-4f, -10f, -1.5f));
		head.addOrReplaceChild("spike_ol", spike(3), PartPose.offset(4f, -10f, -1.5f));

		// ---- hips and the hanging strips ----
		PartDefinition hips = root.addOrReplaceChild("hips",
				CubeListBuilder.create().texOffs(36, 44).addBox(-5f, 0f, -3f, 10f, 22f, 6f),
				PartPose.offset(0f, -27f, 0f));
		for (int i = 0; i < STRIP_SLOTS.length; i++) {
			// Lengths cycle across the 12 seats, so each of 24, 20, 26 and 22 is used three times.
			int len = STRIP_LENGTHS[i % STRIP_LENGTHS.length];
			hips.addOrReplaceChild("strip_" + i,
					CubeListBuilder.create().texOffs(stripU(len), 72).addBox(-1.5f, 0f, -0.5f, 3f, len, 1f),
					PartPose.offsetAndRotation(STRIP_SLOTS[i][0], 1f, STRIP_SLOTS[i][1], 0f, STRIP_SLOTS[i][2], 0f));
		}

		// ---- arms: the right one holds the staff ----
		PartDefinition armR = root.addOrReplaceChild("arm_r",
				CubeListBuilder.create().texOffs(0, 44).addBox(-2.5f, -1f, -2.5f, 5f, 14f, 5f),
				PartPose.offset(-10.5f, -45f, 0f));
		PartDefinition foreR = armR.addOrReplaceChild("fore_r",
				CubeListBuilder.create().texOffs(20, 44).addBox(-2f, 0f, -2f, 4f, 12f, 4f),
				PartPose.offset(0f, 12f, 0f));
		PartDefinition armL = root.addOrReplaceChild("arm_l",
				CubeListBuilder.create().texOffs(0, 44).mirror().addBox(-2.5f, -1f, -2.5f, 5f, 14f, 5f),
				PartPose.offset(10.5f, -45f, 0f));
		armL.addOrReplaceChild("fore_l",
				CubeListBuilder.create().texOffs(20, 44).mirror().addBox(-2f, 0f, -2f, 4f, 12f, 4f),
				PartPose.offset(0f, 12f, 0f));

		// staff pivots at the right hand; origin is relative to the forearm part
		PartDefinition staff = foreR.addOrReplaceChild("staff",
				CubeListBuilder.create().texOffs(74, 28).addBox(-1f, -20f, -1f, 2f, 34f, 2f),
				PartPose.offset(0f, 10f, 0f));
		staff.addOrReplaceChild("staff_cage",
				CubeListBuilder.create().texOffs(84, 28).addBox(-2.5f, -26f, -2.5f, 5f, 6f, 5f),
				PartPose.ZERO);
		staff.addOrReplaceChild("staff_orb",
				CubeListBuilder.create().texOffs(84, 40).addBox(-1.5f, -24.5f, -1.5f, 3f, 3f, 3f),
				PartPose.ZERO);
		staff.addOrReplaceChild("staff_ferrule",
				CubeListBuilder.create().texOffs(104, 28).addBox(-1.5f, 13f, -1.5f, 3f, 2f, 3f),
				PartPose.ZERO);

		// Every texOffs region above must fit inside this 128x128 atlas.
		return LayerDefinition.create(mesh, 128, 128);
	}

	private static CubeListBuilder spike(int height) {
		return CubeListBuilder.create().texOffs(68, 28).addBox(-0.5f, -height, -0.5f, 1f, height, 1f);
	}

	/** Per-length atlas column start for the strips. */
	private static int stripU(int len) {
		// A 3x1 strip unwraps to 2 * (3 + 1) = 8 texels wide, so columns 8 apart don't overlap.
		// Length 20 maps to 0, lengths 22 and 24 map to 8, and 26 maps to 16.
		if (len <= 20) return 0;
		if (len <= 24) return 8;
		return 16;
	}

	@Override
	public void setupAnim(ArbiterRenderState state) {
		super.setupAnim(state);
		// Capping walk speed at 1 keeps the strip trail at or below 0.22 rad.
		pose(state.walkAnimationPos, Math.min(state.walkAnimationSpeed, 1.0f),
				state.ageInTicks, state.yRot, state.xRot, state.attackProgress, state.phase,
				state.kneeling, state.inRecess);
	}

	private void pose(float swing, float amount, float age, float yRot, float xRot, float attackProgress,
					  byte phase, boolean kneeling, boolean inRecess) {
		final float DEG = (float) (Math.PI / 180);
		// The scratch rig is overwritten on every pose call, so its values hold only for the frame
		// being set up.
		Rig r = scratch;
		rig(r, age, attackProgress, phase, kneeling, inRecess);

		// The rig owns every base transform; apply wholesale.
		root.y = r.rootY;
		root.xRot = r.rootXRot;
		root.zRot = r.rootZRot;
		armR.xRot = r.armRX;
		armR.zRot = r.armRZ;
		foreR.xRot = r.foreRX;
		armL.xRot = r.armLX;
		armL.zRot = r.armLZ;
		foreL.xRot = r.foreLX;
		// Staff tilt is reset here every frame because the kneel branch below replaces it.
		staff.xRot = 0.12f;
		head.zRot = 0f;
		// The state angles are in degrees, and DEG converts them to the radians the parts use.
		head.yRot = yRot * DEG;
		head.xRot = xRot * DEG;

		// ---- strips: a baseline droop with idle sway and a walk-driven trail ----
		// each strip sways on its own phase offset so they don't move in step
		for (int i = 0; i < strips.length; i++) {
			// Spacing strips 0.83 rad apart keeps neighbours out of step.
			float phaseOff = i * 0.83f;
			float idleSway = Mth.sin(age * 0.08f + phaseOff) * 0.05f;
			// `amount` is zero when standing still, which removes the trail entirely.
			float trail = Mth.cos(swing * 0.4f + phaseOff) * 0.22f * amount;
			strips[i].xRot = -0.06f + idleSway + trail;
			strips[i].zRot = Mth.sin(age * 0.06f + phaseOff * 1.3f) * 0.03f;
		}

		if (kneeling) {
			// gaze lowers, the staff tips forward, the strips hang back with a faint sway
			head.xRot += 0.55f;
			staff.xRot = 0.95f;
			for (int i = 0; i < strips.length; i++) {
				// Kneeling replaces the strip xRot outright, dropping the walk trail. The zRot
				// sway above is kept.
				strips[i].xRot = -0.22f + Mth.sin(age * 0.05f + i * 0.83f) * 0.03f;
			}
		}
	}

	// --- the pose rig: base transforms shared with hand() and shoulder() so
	// --- positions are computed from the same animation frame that gets rendered ---

	/** Mutable pose state (model units, radians). */
	public static final class Rig {
		public float rootY, rootXRot, rootZRot;
		public float armRX, armRZ, foreRX;
		public float armLX, armLZ, foreLX;
	}

	/**
	 * Writes the base rig for an animation frame: breathing bob and sway, arm
	 * drift, then the kneel, attack and phase reactions layered on top.
	 */
	public static void rig(Rig r, float age, float attackProgress, byte phase, boolean kneeling, boolean inRecess) {
		// slower, deeper breathing in the recess
		float rate = inRecess ? 0.5f : 1f;
		float bob = Mth.sin(age * 0.06f * rate) * (inRecess ? 1.7f : 1.4f);
		// The body bobs around 22.5, by ±1.4, or by ±1.7 in the recess.
		r.rootY = 22.5f + bob;
		r.rootZRot = Mth.cos(age * 0.035f * rate) * 0.025f;
		r.rootXRot = 0f;
		r.armRX = 0f;
		r.armLX = 0f;
		// arms slightly out, right forearm slightly raised
		r.armRZ = -0.08f;
		r.armLZ = 0.08f;
		r.foreRX = -0.12f;
		r.foreLX = 0f;

		// slow arm drift, damped in the recess
		float drift = Mth.cos(age * 0.055f * rate) * 0.06f * (inRecess ? 0.55f : 1f);
		r.armRX += drift;
		r.armLX += -drift * 0.8f;
		r.armLZ += Mth.sin(age * 0.05f * rate) * 0.02f;

		if (kneeling) {
			// settle low, arms hanging
			float settle = Mth.sin(age * 0.05f) * 0.5f;
			r.rootY = 30.5f + settle;
			r.rootXRot = 0.3f;
			r.armRX = 0.35f;
			r.armLX = 0.4f;
			r.foreRX = 0.2f;
			r.foreLX = 0.15f;
			// Returning here means attack and phase reactions never apply while kneeling.
			return;
		}

		if (attackProgress > 0f) {
			// left-arm slam; the right arm counter-swings slightly
			float slam = -2f * Mth.sin(attackProgress * (float) Math.PI);
			r.armLX += slam;
			r.foreLX += -0.4f * Mth.sin(attackProgress * (float) Math.PI);
			r.armRX += 0.3f * Mth.sin(attackProgress * (float) Math.PI);
		}
		// phase reactions
		if (phase == 6) { // staff raised high
			r.armRX += -2.9f;
			r.foreRX += -0.35f;
			r.armLX += -0.5f;
			r.rootXRot = -0.06f;
		}
		if (phase == 7) { // arms flung wide to either side
			r.armRX += -1.2f;
			r.armLX += -1.2f;
			r.armRZ -= 0.9f;
			r.armLZ += 0.9f;
		}
		if (phase == 2) { // lowered a little, arms spread
			r.rootY += 1.8f;
			r.armRZ -= 0.7f;
			r.armLZ += 0.7f;
		}
		if (phase == 3) { // lean back, arms forward
			// rootXRot is assigned rather than added, so the last matching phase wins.
			r.rootXRot = -0.28f;
			r.armRX += 0.7f;
			r.foreRX += -0.9f;
			r.armLX += 0.6f;
		}
		if (phase == 4) { // both arms raised
			r.armRX += -2.6f;
			r.foreRX += -0.3f;
			r.armLX += -2.3f;
			r.foreLX += -0.4f;
		}
		if (phase == 5 || phase == 8) { // right arm held forward with a tremor
			float tremor = Mth.sin(age * 0.6f) * 0.05f;
			r.armRX += -1.55f + tremor;
			r.foreRX += 0.1f;
			r.armLX += 0.75f;
			r.rootXRot = 0.12f;
		}
	}

	/**
	 * Hand point in model units, following the part chain
	 * (forearm rx -> forearm offset -> arm rx/rz -> arm offset -> root).
	 *
	 * @param rightHand whether this is the staff hand
	 */
	public static Vector3f hand(Rig r, boolean rightHand) {
		// The point is transformed inner part first, and within each part by x before z, so it
		// tracks the rendered hand. The value 11 is the wrist's distance down the forearm.
		Vector3f p = new Vector3f(0f, WRIST_Y, 0f); // wrist point along the forearm
		p.rotateX(rightHand ? r.foreRX : r.foreLX);
		// This must equal fore_r's offset of 12 in createBodyLayer.
		p.add(0f, FORE_OFFSET_Y, 0f);
		p.rotateX(rightHand ? r.armRX : r.armLX);
		p.rotateZ(rightHand ? r.armRZ : r.armLZ);
		// These values mirror the arm offsets of ±10.5 and -45 in createBodyLayer. The right arm
		// sits at negative x.
		p.add(rightHand ? -ARM_OFFSET_X : ARM_OFFSET_X, ARM_OFFSET_Y, 0f);
		return root(r, p);
	}

	private static final float ARM_OFFSET_X = 10.5f;
	private static final float ARM_OFFSET_Y = -45f;
	private static final float FORE_OFFSET_Y = 12f;
	private static final float WRIST_Y = 11f;
	private static final float SHOULDER_OFFSET_Y = -46f;

	/** The shoulder point in model units. */
	public static Vector3f shoulder(Rig r) {
		// -46 matches the shoulders part offset, and that part carries no rotation of its own.
		return root(r, new Vector3f(0f, SHOULDER_OFFSET_Y, 0f));
	}

	/**
	 * The root rotation is applied before rootY is added, matching the root part's
	 * offset-then-rotate order. The result is in model units with SCALE not applied.
	 */
	private static Vector3f root(Rig r, Vector3f p) {
		p.rotateX(r.rootXRot);
		p.rotateZ(r.rootZRot);
		p.add(0f, r.rootY, 0f);
		return p;
	}

}
