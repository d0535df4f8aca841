package com.fensaro.awakened.content.phytokinetic;

import com.fensaro.awakened.content.vfx.BlockFxEntity;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class CradleOfRootsAbility extends Ability {

	public static final String ID = "cradle_of_roots";

	// The cast spends the caster's full base stamina. Three root-lashes strike an ally, it is
	// wrapped in a living cocoon, healed and shielded, then hauled to the caster.
	private static final float COST = 0.0F;
	private static final int UNLOCK = 10;
	private static final double AIM_RANGE = 12.0;
	private static final float HEAL_BURST = 6.0F;
	private static final float SHIELD_HP = 8.0F;
	private static final int SHIELD_TICKS = 120;
	private static final int REGEN_TICKS = 80;
	private static final int REGEN_AMP = 1;
	private static final float CRITICAL_FRACTION = 0.35F;
	private static final double AIM_CONE_DEG = 8.0;

	// The three-phase cocoon.
	private static final int WEAVE_TICKS = 12;   // lashes take root -> the body is wrapped -> the cocoons form
	private static final int HOLD_TICKS = 20;    // bound with a steady living heartbeat
	/**
	 * Used only for self-casts; an ally goes straight from the weave to the pull and never enters
	 * the hold stage.
	 */
	private static final int SELF_HOLD_TICKS = 80; // a chrysalis holds far longer: 4s of quiet healing
	private static final int PULSE_EVERY = 10;
	private static final double PULL_SPEED = 1.0;   // blocks / tick, steady
	private static final int PULL_RAMP_TICKS = 5;   // ease into the haul
	private static final double PULL_LIFT = 0.08;   // a vertical floor so the pull never stalls on terrain
	private static final double ARRIVE_DIST = 2.4;
	private static final int MAX_PULL_TICKS = 40;
	private static final int FALL_PROTECT_TICKS = 60;
	// A self-cast chrysalis is its own sanctuary: Resistance at amplifier 4 blocks all damage, and
	// extreme Slowness keeps the caster in place for the weave and hold.
	private static final int SELF_INVULN_AMP = 4;
	private static final int SELF_PIN_SLOWNESS_AMP = 250; // effectively a hard pin
	/**
	 * A squared distance: sqrt(0.02) is about 0.14 blocks of drift before pinSelf teleports the
	 * caster back.
	 */
	private static final double SELF_PIN_DRIFT_SQR = 0.02; // ~0.14 blk of drift before being pulled back
	/**
	 * 12 + 80 = 92 ticks, so the Resistance and Slowness run out at about the time the unravel
	 * begins.
	 */
	private static final int SELF_PROTECT_TICKS = SELF_HOLD_TICKS + WEAVE_TICKS; // cover the weave and the hold

	// The finale splits into two beats: the swaddle unwinds first, and only
	// once it has let go does the pod open.
	private static final int UNRAVEL_SHELL_AT = 1;
	/**
	 * Stage-tick indices: the shell goes at tick 1, the pod at tick 5, and the cradle entry is
	 * dropped at tick 10.
	 */
	private static final int UNRAVEL_POD_AT = 5;
	private static final int UNRAVEL_TICKS = 10;
	/**
	 * Lifetime given to both cocoon blocks, so they expire even if snap, the unravel and
	 * clearPlayer never discard them.
	 */
	private static final int COCOON_LIFE_CAP = 400;       // force-discard backstop for both cocoon blocks
	private static final double POD_MARGIN = 0.22;        // foliage pod just outside the body
	private static final double SHELL_MARGIN = 0.28;      // the root swaddle wrapped just outside the pod
	private static final double LASH_WIDTH = 0.09;        // whip thickness
	private static final int CORD_EVERY = 2;              // taut life-cords every N pull ticks
	private static final int CORD_LIFE = 3;               // ...each fading before the next is sent

	private static final int PETAL_PINK = 0xFFE8A8C8;
	private static final int PETAL_GOLD = 0xFFFFD23A;

	private enum Stage {
		LASH, WEAVE, HOLD, PULL, UNRAVEL
	}

	/**
	 * Per-caster cast state; tick counts from 0 within the current stage and is reset by every
	 * stage change.
	 */
	private static final class Cradle {
		final int targetId;
		final boolean self;
		Stage stage;
		int tick;
		int travelTicks;
		List<List<Vec3>> lashes = List.of();
		BlockFxEntity shell;   // root swaddle, wrapped outside the pod
		BlockFxEntity pod;     // living foliage — the cocoon proper
		Vec3 selfLock;         // self-cast: pinned here during the weave and hold

		Cradle(int targetId, boolean self) {
			this.targetId = targetId;
			this.self = self;
			// A self-cast has no lashes and starts at WEAVE. beginWeave sets the stage again
			// anyway.
			this.stage = self ? Stage.WEAVE : Stage.LASH;
		}
	}

	/**
	 * Keyed by the caster's UUID, so each caster has at most one cradle at a time.
	 */
	private final Map<UUID, Cradle> cradles = activeState();

	public CradleOfRootsAbility() {
		super(ID, COST, UNLOCK);
	}

	@Override
	public float staminaCost(ServerPlayer player) {
		// Must stay zero while begin charges baseMax directly, or the cast would be charged twice.
		return COST;
	}

	@Override
	public String costLabel() {
		// Truncated to int for display: a base max of 100.5 shows as "100".
		return String.valueOf((int) StaminaSystem.baseMax()); // the cast spends the full base stamina
	}

	@Override
	public AbilityScaling scalingInfo() {
		return AbilityScaling.of()
			.healing(HEAL_BURST)
			.value("shield", AbilityScaling.Unit.RAW, SHIELD_HP).build();
	}

	@Override
	protected boolean cancelsOnDimensionChange() {
		return true;
	}

	@Override
	public boolean usesSneakActivate() {
		return true;
	}

	@Override
	public boolean activate(ServerPlayer player) {
		return begin(player, false);
	}

	/** Secondary action 3 wraps the caster themselves in a longer, protected chrysalis. */
	@Override
	public void onSecondaryAction(ServerPlayer player, int action) {
		if (action == AbilityActionPayload.SNEAK_ACTIVATE) {
			// The boolean result is dropped; a failed begin has already reported its own failure.
			begin(player, true);
		}
	}

	/**
	 * Order matters: busy check, then target, then affordability, and only then is stamina spent.
	 * A failed cast therefore costs nothing.
	 */
	private boolean begin(ServerPlayer player, boolean self) {
		if (this.cradles.containsKey(player.getUUID())) {
			return fail(player, "awakened.fail.busy");
		}
		ServerLevel level = player.level();
		LivingEntity target = self
			? player
			: AimUtil.aimedLivingSoft(player, AIM_RANGE, AIM_CONE_DEG, e -> isAlly(player, e));
		if (target == null) {
			return fail(player, "awakened.feedback.no_cradle_target");
		}
		PowerData data = PowerService.data(player);
		float cost = StaminaSystem.baseMax();
		if (!StaminaSystem.canAfford(data, cost)) {
			return fail(player, "awakened.feedback.no_stamina");
		}
		// Infinite stamina skips both the deduction and the last-spend timestamp.
		if (!data.infiniteStamina()) {
			data.setStamina(data.stamina() - cost);
			data.setLastSpendTime(level.getGameTime());
		}
		PowerService.sync(player);

		// The heal and shield land at cast time, before the lashes reach the target. The cradle is
		// the visual and the pull.
		applyCocoon(player, target);
		Cradle cradle = new Cradle(target.getId(), self);
		this.cradles.put(player.getUUID(), cradle);

		Vec3 feet = player.position();
		// The cast: roots break through at the caster's feet, leaves burst, and a ring spreads out.
		PhytoFx.rootBurst(level, level.getRandom(), feet);
		PhytoFx.leafBurst(level, feet.add(0.0, 1.0, 0.0), 12);
		Vfx.ring(level, feet.add(0.0, 0.1, 0.0), 3.0, 0x8CE870, 12);
		Fx.sound(level, feet, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 1.2F, 0.6F);
		Fx.sound(level, feet, SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.7F, 1.2F);

		if (self) {
			// A chrysalis folds around the caster — the weave plays at their own feet, with
			// Resistance to shrug off blows.
			cradle.selfLock = player.position(); // held in place — no moving out of the shell
			player.setDeltaMovement(Vec3.ZERO);  // deny the cast's own motion too
			player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, SELF_PROTECT_TICKS,
				SELF_INVULN_AMP, false, false));
			// Root the caster so knockback or movement can't carry them out of the shell.
			player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SELF_PROTECT_TICKS,
				SELF_PIN_SLOWNESS_AMP, false, false));
			PowerService.playAnimation(player, "cradle_self");
			beginWeave(level, cradle, player);
		} else {
			// Three root-lashes fly at the target; the weave starts once they arrive.
			fireLashes(player, level, cradle, target);
		}
		return true;
	}

	/** Heal, shield and regenerate the target; saving one in critical health awards mastery. */
	private void applyCocoon(ServerPlayer caster, LivingEntity target) {
		// Read before the heal, so "critical" means the health before the cast. With 20 max
		// health, that is below 7.
		boolean clutch = target.getHealth() < target.getMaxHealth() * CRITICAL_FRACTION;
		target.heal(MasteryScaling.scaled(HEAL_BURST, caster));
		// Each Absorption level grants 4 health, so convert the scaled shield value into an amplifier.
		int shieldAmp = Math.max(0, Math.round(MasteryScaling.scaled(SHIELD_HP, caster) / 4f) - 1);
		target.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, SHIELD_TICKS, shieldAmp, false, false));
		target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, REGEN_TICKS, REGEN_AMP, false, false));
		if (clutch) {
			MasterySystem.award(caster, MasteryReason.SURVIVAL); // a held life, held well
			if (target instanceof Player) {
				QuestSystem.feat(caster, "phyto_cradle_save");
			}
		}
	}

	/** Any living entity except the caster and hostile mobs. */
	private static boolean isAlly(ServerPlayer caster, LivingEntity e) {
		// Passive mobs and other players count as allies; only Enemy types and the caster are
		// excluded.
		return e != caster && !(e instanceof Enemy);
	}

	/** Three root-lashes from both hands and the ground ahead into the target, their vines growing out. */
	private static void fireLashes(ServerPlayer player, ServerLevel level, Cradle cradle, LivingEntity target) {
		Vec3 to = target.getBoundingBox().getCenter();
		List<Vec3> starts = List.of(AimUtil.handPosition(player, false),
			AimUtil.handPosition(player, true),
			player.position().add(player.getLookAngle().scale(0.8)).add(0.0, 0.1, 0.0));
		List<List<Vec3>> lashes = new ArrayList<>(starts.size());
		// Starting at 1 keeps travelTicks at least 1, so tickLash never divides by zero.
		int travel = 1;
		for (Vec3 from : starts) {
			List<Vec3> path = PhytoFx.whipPath(level.getRandom(), from, to);
			// The weave waits for the slowest of the three vines.
			travel = Math.max(travel, PhytoFx.growVine(level, level.getRandom(), path, LASH_WIDTH));
			lashes.add(path);
		}
		cradle.lashes = lashes;
		cradle.travelTicks = travel;
		Fx.sound(level, starts.get(0), SoundEvents.FISHING_BOBBER_THROW, SoundSource.PLAYERS, 1.0F, 0.6F);
	}

	@Override
	public void serverTick(ServerPlayer player) {
		Cradle cradle = this.cradles.get(player.getUUID());
		if (cradle == null) {
			return;
		}
		ServerLevel level = player.level();
		// A self-cast always resolves to the caster, so only an ally cast can snap.
		LivingEntity target = resolveTarget(player, level, cradle);
		if (target == null) {
			snap(player, level, cradle); // target slipped away / died mid-bind
			return;
		}
		// Incremented before the stage handler, so the first tick each stage sees is 1, not 0.
		cradle.tick++;
		// Self-cast: through the weave and hold stages the caster never leaves the locked spot.
		if (cradle.self && cradle.selfLock != null
			&& (cradle.stage == Stage.WEAVE || cradle.stage == Stage.HOLD)) {
			// Pinning runs before the stage handler, so the handler sees the caster at the lock.
			pinSelf(player, cradle);
		}
		switch (cradle.stage) {
			case LASH -> tickLash(level, cradle, player, target);
			case WEAVE -> tickWeave(level, cradle, player, target);
			case HOLD -> tickHold(level, cradle, player, target);
			case PULL -> tickPull(level, cradle, player, target);
			case UNRAVEL -> tickUnravel(player, level, cradle, target);
		}
	}

	/** Hold the caster in place: motion is zeroed, and any drift beyond the threshold
	 *  is teleported back to the lock. */
	private static void pinSelf(ServerPlayer player, Cradle cradle) {
		player.setDeltaMovement(Vec3.ZERO);
		// Clears fall distance each tick, so a mid-air cast lands without damage once the pin
		// ends.
		player.resetFallDistance(); // mid-air casts don't take fall damage
		if (player.position().distanceToSqr(cradle.selfLock) > SELF_PIN_DRIFT_SQR) {
			player.teleportTo(cradle.selfLock.x, cradle.selfLock.y, cradle.selfLock.z);
			// Marks the entity so the zeroed motion and new position are sent to the client.
			player.hurtMarked = true;
		}
	}

	private static LivingEntity resolveTarget(ServerPlayer player, ServerLevel level, Cradle cradle) {
		if (cradle.self) {
			return player;
		}
		// Null when the id is unloaded, not living, or dead; serverTick then snaps the cocoon.
		return level.getEntity(cradle.targetId) instanceof LivingEntity target && target.isAlive()
			? target
			: null;
	}

	/** The whips travel to the target and root. */
	private void tickLash(ServerLevel level, Cradle cradle, ServerPlayer player, LivingEntity target) {
		// Lash progress along each path, capped at 1.0 once travel is done.
		double t = Math.min(1.0, (double) cradle.tick / cradle.travelTicks);
		for (List<Vec3> path : cradle.lashes) {
			PhytoFx.tipMotes(level, PhytoFx.pointAt(path, t), cradle.tick);
		}
		if (cradle.tick >= cradle.travelTicks) {
			beginWeave(level, cradle, target);
		}
	}

	/** Both cocoon blocks take hold: the root swaddle and the foliage pod around the body, with a leaf-burst. */
	private void beginWeave(ServerLevel level, Cradle cradle, LivingEntity target) {
		cradle.stage = Stage.WEAVE;
		cradle.tick = 0;
		Vec3 feet = target.position();
		// Always the standing size, so a crouching or swimming target gets a full-height cocoon.
		EntityDimensions body = target.getDimensions(Pose.STANDING);
		// For a 0.6 x 1.8 player: pod 0.82 x 2.02, shell 1.10 x 2.30.
		double podW = body.width() + POD_MARGIN;
		double podH = body.height() + POD_MARGIN;
		double shellW = podW + SHELL_MARGIN;
		double shellH = podH + SHELL_MARGIN;
		cradle.shell = Vfx.blockState(level, feet, Blocks.MANGROVE_ROOTS.defaultBlockState(),
			shellW, shellH, shellW, COCOON_LIFE_CAP, target.getYRot(), 10, true);
		cradle.pod = Vfx.blockState(level, feet, Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState(),
			podW, podH, podW, COCOON_LIFE_CAP, target.getYRot() + 45.0F, 12, true);
		PhytoFx.leafBurst(level, feet.add(0.0, shellH * 0.5, 0.0), 8);
		Fx.sound(level, feet, SoundEvents.WOOD_PLACE, SoundSource.PLAYERS, 1.1F, 0.6F);
		Fx.sound(level, feet, SoundEvents.AZALEA_PLACE, SoundSource.PLAYERS, 1.1F, 0.8F);
		Fx.sound(level, feet, SoundEvents.MOSS_PLACE, SoundSource.PLAYERS, 1.0F, 0.7F);
	}

	/** Follow the cocoon shut: petals, a pollen-breath, and a helix of leaf-motes along the body. */
	private void tickWeave(ServerLevel level, Cradle cradle, ServerPlayer player, LivingEntity target) {
		followCocoon(cradle, target);
		Vec3 feet = target.position();
		// A spiral of living leaves climbs the body — a wrap you can see.
		if (cradle.tick % 3 == 1) {
			Vfx.effect(VfxEntity.Kind.HELIX, feet)
				.scale(target.getBbWidth() * 0.8 + 0.2)
				.secondary(new Vec3(target.getBbHeight() * 1.05, 3.5, 0.0))
				.color(0x3E9C34, 0x8CE870).lifetime(9).spawn(level);
			Fx.sound(level, feet, SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.PLAYERS, 0.8F,
				0.8F + 0.05F * cradle.tick);
		}
		PhytoFx.fallingPetals(level, feet.add(0.0, target.getBbHeight() * 0.8, 0.0), PETAL_PINK, 1);
		Fx.burst(level, PhytoFx.POLLEN_DUST, feet.add(0.0, target.getBbHeight() * 0.6, 0.0), 2, 0.4, 0.02);
		// An ally goes straight from the weave to the pull; only a self-cast holds.
		if (cradle.tick >= WEAVE_TICKS) {
			if (cradle.self) {
				cradle.stage = Stage.HOLD; // a closed chrysalis, held in place
				cradle.tick = 0;
			} else {
				beginPull(level, cradle, player, target);
			}
		}
	}

	/** Bound with a steady living heartbeat — a dome-swell and soft glow every ten ticks with a pollen bloom. */
	private void tickHold(ServerLevel level, Cradle cradle, ServerPlayer player, LivingEntity target) {
		followCocoon(cradle, target);
		// Beats fall on ticks 5, 15, 25 and so on.
		if (cradle.tick % PULSE_EVERY == 5) {
			pulse(level, cradle, target);
		}
		int hold = cradle.self ? SELF_HOLD_TICKS : HOLD_TICKS;
		if (cradle.tick >= hold) {
			// A chrysalis unravels in place; a bound ally is hauled toward the caster.
			if (cradle.self) {
				beginUnravel(player, cradle);
			} else {
				beginPull(level, cradle, player, target);
			}
		}
	}

	private static void beginPull(ServerLevel level, Cradle cradle, ServerPlayer player, LivingEntity target) {
		cradle.stage = Stage.PULL;
		cradle.tick = 0;
		// The animation swaps to the pulling sweep.
		PowerService.stopAnimation(player);
		PowerService.playAnimation(player, "cradle_pull");
		Fx.sound(level, target.position(), SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.PLAYERS, 1.0F, 0.8F);
	}

	/** Dome-swell + soft glow + heart-mote + a pollen-breath + moss crumbs — the held rhythm. */
	private static void pulse(ServerLevel level, Cradle cradle, LivingEntity target) {
		Vec3 feet = target.position();
		double r = target.getBbWidth() * 0.9 + 0.6;
		Vfx.effect(VfxEntity.Kind.DOME, feet).scale(r)
			.color(0x8CE870, 0xFFD23A).lifetime(8).intensity(0.5F).spawn(level);
		Vfx.effect(VfxEntity.Kind.HALO, feet.add(0.0, 0.15, 0.0)).scale(r + 0.4)
			.color(0x58C24A, 0xFFD23A).lifetime(10).intensity(0.5F).spawn(level);
		Fx.burst(level, ParticleTypes.HEART, feet.add(0.0, target.getBbHeight() + 0.4, 0.0), 1, 0.25, 0.0);
		Fx.burst(level, PhytoFx.POLLEN_DUST, feet.add(0.0, target.getBbHeight() * 0.6, 0.0), 4, 0.4, 0.03);
		// The heartbeat is a soft double-thud of the wrap.
		Fx.sound(level, feet, SoundEvents.MOSS_STEP, SoundSource.PLAYERS, 0.9F, 0.55F);
		Fx.sound(level, feet, SoundEvents.SPORE_BLOSSOM_PLACE, SoundSource.PLAYERS, 0.5F, 1.2F);
		// Moss crumbs flake off the cocoon at each beat.
		Fx.burst(level, PhytoFx.MOSS_CRUMBS, feet.add(0.0, target.getBbHeight() * 0.4, 0.0), 2, 0.3, 0.02);
	}

	/** The cocoon is hauled steadily to the caster: taut life-cords, leaf-dust in the wake, then the unravel. */
	private void tickPull(ServerLevel level, Cradle cradle, ServerPlayer player, LivingEntity target) {
		followCocoon(cradle, target);
		Vec3 casterChest = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
		Vec3 cocoon = target.getBoundingBox().getCenter();
		Vec3 toCaster = casterChest.subtract(cocoon);
		double dist = toCaster.length();
		// Checked before any push, so a target already within 2.4 blocks is never moved. The
		// 40-tick cap ends a pull that never arrives.
		if (dist <= ARRIVE_DIST || cradle.tick >= MAX_PULL_TICKS) {
			// Arrived (or timed out): bleed off momentum and add a brief slow-fall guard.
			target.setDeltaMovement(target.getDeltaMovement().scale(0.2).add(0.0, 0.05, 0.0));
			target.hurtMarked = true;
			target.resetFallDistance();
			target.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, FALL_PROTECT_TICKS, 0, false, false));
			beginUnravel(player, cradle);
			return;
		}
		// dist is above ARRIVE_DIST here, so the division is never by zero.
		Vec3 dir = toCaster.scale(1.0 / dist);
		// The first pull tick is 1, giving 0.4; then 0.6 and 0.8, and full speed from tick 4.
		double speed = PULL_SPEED * Math.min(1.0, (cradle.tick + 1.0) / PULL_RAMP_TICKS);
		// The lift is added whatever the direction, so even a downward pull gets +0.08 upward.
		target.setDeltaMovement(dir.x * speed, dir.y * speed + PULL_LIFT, dir.z * speed);
		target.hurtMarked = true;
		target.resetFallDistance();
		if (cradle.tick % CORD_EVERY == 0) {
			Vec3 top = cocoon.add(0.0, target.getBbHeight() * 0.35, 0.0); // the body's mass, not the shell's apex
			PhytoFx.tautVine(level, PhytoFx.sagPath(AimUtil.handPosition(player, false), top, 0.05), 0.07, CORD_LIFE);
			PhytoFx.tautVine(level, PhytoFx.sagPath(AimUtil.handPosition(player, true), top, 0.05), 0.07, CORD_LIFE);
		}
		if (cradle.tick % PULSE_EVERY == 5) {
			pulse(level, cradle, target); // the held heartbeat rides the haul
		}
		Fx.burst(level, PhytoFx.LEAF_DUST, cocoon.subtract(dir.scale(0.8)), 2, 0.2, 0.02);
		if (cradle.tick % 4 == 0) {
			PhytoFx.fallingPetals(level, cocoon, PETAL_PINK, 1);
		}
		// Rustling whose pitch rises as the haul goes on.
		if (cradle.tick % 5 == 0) {
			Fx.sound(level, cocoon, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.PLAYERS, 0.5F,
				0.8F + (float) Math.min(1.0, cradle.tick / (double) MAX_PULL_TICKS) * 0.4F);
		}
	}

	/** Stop the animation and enter the unravel stage. */
	private static void beginUnravel(ServerPlayer player, Cradle cradle) {
		PowerService.stopAnimation(player);
		cradle.stage = Stage.UNRAVEL;
		cradle.tick = 0;
	}

	/** The finale reads as two beats: the swaddle lets go, then the pod blooms open. */
	private void tickUnravel(ServerPlayer player, ServerLevel level, Cradle cradle, LivingEntity target) {
		followCocoon(cradle, target); // the cocoon still cradles the body until its last beat
		Vec3 mid = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
		// The null checks make each discard happen once, even if snap or clearPlayer ran first.
		if (cradle.tick == UNRAVEL_SHELL_AT && cradle.shell != null) {
			cradle.shell.discard();
			cradle.shell = null;
			Fx.burst(level, PhytoFx.WOOD_CRUMBS, mid, 14, 0.45, 0.06);
			Fx.sound(level, mid, SoundEvents.WOOD_BREAK, SoundSource.PLAYERS, 1.1F, 0.7F);
		}
		if (cradle.tick == UNRAVEL_POD_AT && cradle.pod != null) {
			cradle.pod.discard();
			cradle.pod = null;
			// The green bloom: leaf burst, a petal-fall plus a sparse gold second wave, the heart-mote.
			PhytoFx.leafBurst(level, mid, 14);
			PhytoFx.fallingPetals(level, mid.add(0.0, 0.4, 0.0), PETAL_PINK, 6);
			PhytoFx.fallingPetals(level, mid.add(0.0, 0.4, 0.0), PETAL_GOLD, 4);
			Fx.burst(level, ParticleTypes.HEART, mid.add(0.0, target.getBbHeight() * 0.5 + 0.3, 0.0), 2, 0.3, 0.0);
			Fx.sound(level, mid, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.PLAYERS, 1.1F, 0.9F);
			Fx.sound(level, mid, SoundEvents.CHERRY_LEAVES_BREAK, SoundSource.PLAYERS, 1.0F, 0.8F);
			Fx.sound(level, mid, SoundEvents.BONE_MEAL_USE, SoundSource.PLAYERS, 0.6F, 1.3F);
		}
		if (cradle.tick >= UNRAVEL_TICKS) {
			// Removing the entry ends the cast; the next serverTick returns at once.
			this.cradles.remove(player.getUUID());
		}
	}

	/** Keep both cocoon blocks around the bound target. */
	private static void followCocoon(Cradle cradle, LivingEntity target) {
		if (cradle.shell != null) {
			cradle.shell.setPos(target.getX(), target.getY(), target.getZ());
		}
		if (cradle.pod != null) {
			cradle.pod.setPos(target.getX(), target.getY(), target.getZ());
		}
	}

	/** Target gone: the cocoon bursts back into wood crumbs and bark with a breaking sound. */
	private void snap(ServerPlayer player, ServerLevel level, Cradle cradle) {
		// Before the weave there is no shell, so the burst plays 2 blocks ahead of the caster.
		Vec3 at = cradle.shell != null
			? cradle.shell.position().add(0.0, 0.6, 0.0)
			: player.position().add(player.getLookAngle().scale(2.0));
		discardCocoon(cradle);
		// Snap only happens for ally casts, so there are no self-cast effects to strip here.
		this.cradles.remove(player.getUUID());
		PowerService.stopAnimation(player);
		Fx.burst(level, PhytoFx.WOOD_CRUMBS, at, 10, 0.4, 0.06);
		Fx.burst(level, PhytoFx.BARK_DUST, at, 6, 0.35, 0.05);
		Fx.sound(level, at, SoundEvents.VINE_BREAK, SoundSource.PLAYERS, 1.1F, 0.75F);
		Fx.sound(level, at, SoundEvents.WOOD_BREAK, SoundSource.PLAYERS, 0.9F, 0.8F);
	}

	private static void discardCocoon(Cradle cradle) {
		if (cradle.shell != null) {
			cradle.shell.discard();
			cradle.shell = null;
		}
		if (cradle.pod != null) {
			cradle.pod.discard();
			cradle.pod = null;
		}
	}

	@Override
	public void clearPlayer(ServerPlayer player) {
		Cradle cradle = this.cradles.get(player.getUUID());
		if (cradle != null) {
			discardCocoon(cradle);
			PowerService.stopAnimation(player);
			if (cradle.self) {
				// The chrysalis's protective effects end with the spell.
				removeOwn(player, MobEffects.RESISTANCE, SELF_INVULN_AMP);
				removeOwn(player, MobEffects.SLOWNESS, SELF_PIN_SLOWNESS_AMP);
			}
		}
		super.clearPlayer(player);
	}

	/** Remove an effect only if it matches our exact amplifier — anything applied
	 *  by another source survives the spell's end untouched. */
	private static void removeOwn(ServerPlayer player, Holder<MobEffect> effect, int amplifier) {
		MobEffectInstance running = player.getEffect(effect);
		// Matching the exact amplifier leaves alone a same-type effect at another level from
		// elsewhere.
		if (running != null && running.getAmplifier() == amplifier) {
			player.removeEffect(effect);
		}
	}
}
