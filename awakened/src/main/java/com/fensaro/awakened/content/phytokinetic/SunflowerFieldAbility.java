/*
 * Runs a timed plant-field ability: activation picks a grounded spot in the player's aim, lays out
 * flowers and grass with `plan`, and stores a per-player `Field`. `serverTick` then advances that
 * field's own tick counter through fixed phases: a seed lob, a sprouting seedling, a bloom wave
 * that spawns block models outward from the centre, staggered wilting, and periodic healing of
 * players inside the disc. The field is removed on the tick its bloom time runs out. Any models
 * still alive at that point are discarded, either by `expire` or by `clearPlayer`.
 */
package com.fensaro.awakened.content.phytokinetic;

import com.fensaro.awakened.content.vfx.BlockFxEntity;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TorchflowerCropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SunflowerFieldAbility extends Ability {

    public static final String ID = "sunflower_field";
    private static final float COST = 20.0F;
    /**
     * Passed to the base `Ability` constructor together with the ID and cost.
     */
    private static final int UNLOCK = 3;

    /**
     * Maximum aim distance used to find the field's centre.
     */
    private static final double PLANT_RANGE = 12.0;
    /**
     * Horizontal radius of the field; it bounds the layout, the healing cylinder and the ambient
     * effects.
     */
    private static final double RADIUS = 4.0;

    /**
     * Ticks 1 to 6 of a field are the seed lob; sprouting follows and bloom starts at tick 31 (6 +
     * 25).
     */
    private static final int LOB_TICKS = 6;
    /** Duration of the sprouting charge between the seed lob and the bloom. */
    private static final int CHARGE_TICKS = 25;
    /**
     * Counted from the bloom start, so a field ends on its own tick 211 (31 + 180).
     */
    private static final int BLOOM_TICKS = 180; // 9s

    private static final int INNER_FLOWERS = 4;
    private static final int OUTER_FLOWERS = 6;
    private static final int GRASS_TUFTS = 8;

    /**
     * A planned spot is kept only if its grounded height is within 3 blocks of the base, above or
     * below.
     */
    private static final double MAX_GROUND_DROP = 3.0;

    /** Span of the bloom sweep from the centre to the edge of the field. */
    private static final int WAVE_TICKS = 14;
    /** Ticks for an eased block to slide up its own height. */
    private static final int RISE_TICKS = 6;
    /** Ticks between a flower's stem sprouting and its head blooming on top of it. */
    private static final int HEAD_LAG = 3;
    /** The centre plant runs a touch tall: the "mother" flower above the rest. */
    private static final float MOTHER_SCALE = 1.3F;
    /** Total spread of the per-flower resting yaw, in degrees. */
    private static final float YAW_JITTER = 16.0F;
    /**
     * Upper bound (exclusive) of the random amount subtracted from each plant's wilt tick.
     */
    private static final int WILT_JITTER = 16;
    /** Stem follows its head's wilt-drop by this long. */
    private static final int STEM_LAG = 5;
    /**
     * Lifetime of the dead bush model that replaces a wilted flower's stem.
     */
    private static final int DEAD_BUSH_TICKS = 22;
    /**
     * Healing runs on field ticks divisible by 10, so the first pulse lands on tick 40, once bloom
     * has started.
     */
    private static final int HEAL_INTERVAL = 10;
    private static final float HEAL_PER_TICK = 1.0F;
    private static final double HEAL_HEIGHT = 2.5;

    /**
     * Wheat-seed item particles that trail the lobbed seeds.
     */
    private static final ItemParticleOption SEED_CRUMBS =
            new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.WHEAT_SEEDS));

    /**
     * One planted spot, shown with blockState models:
     * - grass tuft: a single short_grass model
     * - flower: the sunflower's lower half rises at bloom; the upper half follows HEAD_LAG ticks later
     * Each half is a separate model, discarded when the plant wilts.
     */
    private static final class Plant {
        /**
         * Grounded position of the plant's base.
         */
        final Vec3 spot;
        /**
         * Absolute field tick on which the plant's first model spawns.
         */
        final int bloomAt;
        /**
         * Absolute field tick on which wilting starts.
         */
        final int wiltAt;
        /** Resting yaw of this plant, jittered so the field doesn't face one way. */
        final float yaw;
        /** Model scale; the mother plant runs taller. */
        final float scale;
        /**
         * True for a grass tuft, which only ever uses `lower`.
         */
        final boolean grass;
        /**
         * Stem or grass model; null before bloom and after a grass tuft wilts. After a flower's
         * stem wilts it holds the dead bush.
         */
        BlockFxEntity lower;
        /**
         * Flower head model; null until HEAD_LAG ticks after bloom and again once the head wilts.
         */
        BlockFxEntity upper;

        Plant(final Vec3 spot, final int bloomAt, final int wiltAt, final float yaw,
              final float scale, final boolean grass) {
            this.spot = spot;
            this.bloomAt = bloomAt;
            this.wiltAt = wiltAt;
            this.yaw = yaw;
            this.scale = scale;
            this.grass = grass;
        }
    }

    /**
     * One active cast: fixed launch points, the planned plants, and a tick counter that drives
     * every phase in `serverTick`.
     */
    private static final class Field {
        final Vec3 base;
        /**
         * Hand position captured at activation; the seed arc starts here even if the player moves
         * later.
         */
        final Vec3 hand;
        final List<Plant> plants;
        /**
         * Ticks since activation; incremented before any phase runs, so the first tick is 1.
         */
        int tick;
        /**
         * Current sprouting-stage model; it is replaced at each stage and discarded when bloom
         * starts.
         */
        BlockFxEntity seedling;

        Field(final Vec3 base, final Vec3 hand, final List<Plant> plants) {
            this.base = base;
            this.hand = hand;
            this.plants = plants;
        }
    }

    /**
     * Active fields keyed by player UUID. `activate` refuses a second cast while one is stored, so
     * each player has at most one field.
     */
    private final Map<UUID, Field> fields = playerState();

    public SunflowerFieldAbility() {
        super(ID, COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        // Reports the unscaled heal amount and the field radius.
        return AbilityScaling.of().healing(HEAL_PER_TICK).radius(RADIUS).build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public boolean activate(final ServerPlayer player) {
        // Only one field per player, until the current one expires or is cleared.
        if (fields.containsKey(player.getUUID())) {
            return fail(player, "awakened.feedback.sunflower_field_active");
        }
        final ServerLevel level = player.level();
        // Grounds the aimed point; with no ground found, the cast fails before any state is
        // stored.
        final Vec3 base = AimUtil.groundedPositionIfFound(
                level, AimUtil.aimedPosition(player, PLANT_RANGE)).orElse(null);
        if (base == null) {
            return fail(player, "awakened.feedback.sunflower_field_no_ground");
        }
        // The layout can come back empty if every spot's ground lies more than MAX_GROUND_DROP
        // from the base. That counts as no ground too.
        final List<Plant> plants = plan(level, base);
        if (plants.isEmpty()) {
            return fail(player, "awakened.feedback.sunflower_field_no_ground");
        }
        final Vec3 hand = AimUtil.handPosition(player);
        // Stored only after all checks pass, so a failed cast leaves no state behind.
        fields.put(player.getUUID(), new Field(base, hand, plants));
        Fx.burst(level, PhytoFx.LEAF_DUST, hand, 6, 0.2D, 0.03D);
        Fx.sound(level, hand, SoundEvents.FISHING_BOBBER_THROW, SoundSource.PLAYERS, 0.6F, 1.4F);
        return true;
    }

    @Override
    public void serverTick(final ServerPlayer player) {
        // Players without a field do nothing here.
        final Field field = fields.get(player.getUUID());
        if (field == null) {
            return;
        }
        final ServerLevel level = player.level();
        // Phases are chosen by tick: 1 to 6 lob, 7 to 30 sprouting, then from 31 the bloom, wilt
        // and healing steps run together each tick.
        field.tick++;
        if (field.tick <= LOB_TICKS) {
            tickSeedLob(level, field);
            return;
        }
        final int bloomStart = LOB_TICKS + CHARGE_TICKS;
        if (field.tick < bloomStart) {
            tickSprouting(level, field);
            return;
        }
        // `startBloom` runs before `tickBloomWave`. A centre plant whose bloomAt is exactly 31
        // therefore spawns after the seedling is already gone.
        if (field.tick == bloomStart) {
            startBloom(level, field);
        }
        tickBloomWave(level, field);
        tickWiltChoreo(level, field);
        tickHealing(level, field, player);
        // On tick 211 (180 ticks after 31) the field is removed first and then expired, and
        // ambient effects are skipped for that last tick.
        if (field.tick - bloomStart >= BLOOM_TICKS) {
            fields.remove(player.getUUID());
            expire(level, field);
            return;
        }
        tickAmbient(level, field);
    }

    /** Seeds arc from the hand and land in the field. */
    private void tickSeedLob(final ServerLevel level, final Field field) {
        // t runs from 1/6 to 1 over the lob, so the last step lands exactly on the target.
        final double t = field.tick / (double) LOB_TICKS;
        // Straight line from the hand to 0.2 above the base, plus a parabola 4.4·t·(1−t). At t =
        // 0.5 it lifts the seeds 1.1 blocks above the line.
        final Vec3 p = field.hand.add(field.base.add(0.0D, 0.2D, 0.0D)
                        .subtract(field.hand).scale(t))
                .add(0.0D, 4.4D * t * (1.0D - t), 0.0D);
        Fx.burst(level, SEED_CRUMBS, p, 2, 0.05D, 0.02D);
        // On the landing tick, a composter burst and planting sounds mark the spot.
        if (field.tick == LOB_TICKS) {
            Fx.burst(level, ParticleTypes.COMPOSTER, field.base.add(0.0D, 0.2D, 0.0D), 8, 0.3D, 0.05D);
            Fx.sound(level, field.base, SoundEvents.CROP_PLANTED, SoundSource.PLAYERS, 1.0F, 0.9F);
            Fx.sound(level, field.base, SoundEvents.ROOTED_DIRT_PLACE, SoundSource.PLAYERS, 0.8F, 1.1F);
        }
    }

    /**
     * The seedling grows in stages: torchflower crop, an older torchflower crop, then a sunflower.
     * Stages advance every 8 ticks, while composter particles are drawn in towards the seedling.
     */
    private void tickSprouting(final ServerLevel level, final Field field) {
        final RandomSource random = level.getRandom();
        // chargeTick runs from 1 (field tick 7) to 24 (field tick 30).
        final int chargeTick = field.tick - LOB_TICKS;
        final BlockState stage;
        // chargeTick 1 to 7 selects the young crop, 8 to 15 the age-1 crop, and 16 to 24 the
        // sunflower.
        switch (chargeTick / 8) {
            case 0 -> stage = Blocks.TORCHFLOWER_CROP.defaultBlockState();
            case 1 -> stage = Blocks.TORCHFLOWER_CROP.defaultBlockState()
                    .setValue(TorchflowerCropBlock.AGE, 1);
            default -> stage = Blocks.SUNFLOWER.defaultBlockState();
        }
        // A new stage model spawns only at chargeTick 1, 9 and 17, once per stage, and the
        // previous model is discarded first.
        if (chargeTick % 8 == 1) {
            if (field.seedling != null) {
                field.seedling.discard();
            }
            field.seedling = Vfx.blockState(level, field.base, stage,
                    1.0D, 1.0D, 1.0D, 35, 0.0F, 3, true);
            // Pitch rises with progress: chargeTick 1 gives about 0.82 and chargeTick 17 gives
            // about 1.21.
            final float progress = chargeTick / (float) CHARGE_TICKS;
            Fx.burst(level, PhytoFx.LEAF_DUST, field.base.add(0.0D, 0.4D, 0.0D), 5, 0.2D, 0.04D);
            Fx.sound(level, field.base, SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.PLAYERS,
                    0.8F, 0.8F + progress * 0.6F);
        }
        // Three composter particles per tick start 1.2 to 2.6 blocks out and 0.2 to 1.0 up, then
        // head toward the seedling.
        for (int i = 0; i < 3; i++) {
            final double angle = random.nextDouble() * Math.PI * 2.0D;
            final double dist = 1.2D + random.nextDouble() * 1.4D;
            final Vec3 from = field.base.add(Math.cos(angle) * dist, 0.2D + random.nextDouble() * 0.8D,
                    Math.sin(angle) * dist);
            final Vec3 vel = field.base.add(0.0D, 0.4D, 0.0D).subtract(from).scale(0.22D);
            // A count of 0 makes vanilla treat the offset as a direction scaled by speed. Each
            // particle therefore moves along 0.22 of the vector toward 0.4 above the base.
            level.sendParticles(ParticleTypes.COMPOSTER, from.x, from.y, from.z, 0,
                    vel.x, vel.y, vel.z, 1.0D);
        }
    }

    private void startBloom(final ServerLevel level, final Field field) {
        // The seedling is nulled after its discard, so `discardModels` won't discard it again.
        if (field.seedling != null) {
            field.seedling.discard();
            field.seedling = null;
        }
        Vfx.effect(VfxEntity.Kind.DOME, field.base).scale(RADIUS + 0.5D)
                .color(0xFFD23A, 0xFFF3B0).lifetime(16).intensity(0.7F).spawn(level);
        Vfx.ring(level, field.base.add(0.0D, 0.1D, 0.0D), RADIUS + 1.0D, 0xFFD23A, 16);
        Fx.burst(level, PhytoFx.POLLEN_DUST, field.base.add(0.0D, 1.0D, 0.0D), 30, RADIUS * 0.6D, 0.08D);
        PhytoFx.leafBurst(level, field.base.add(0.0D, 0.5D, 0.0D), 12);
        Fx.sound(level, field.base, SoundEvents.BONE_MEAL_USE, SoundSource.PLAYERS, 1.2F, 0.9F);
        Fx.sound(level, field.base, SoundEvents.AZALEA_PLACE, SoundSource.PLAYERS, 1.1F, 0.8F);
        Fx.sound(level, field.base, SoundEvents.CHERRY_LEAVES_PLACE, SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    /**
     * Wave bloom: each plant appears when the wave front reaches it, so closer flowers open first.
     * A flower's stem rises at once; its head lands on top HEAD_LAG ticks later.
     */
    private void tickBloomWave(final ServerLevel level, final Field field) {
        // Block states are built once per tick and shared by every plant that blooms on this tick.
        final BlockState lowerState = Blocks.SUNFLOWER.defaultBlockState();
        final BlockState upperState = lowerState.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                DoubleBlockHalf.UPPER);
        for (final Plant plant : field.plants) {
            if (field.tick == plant.bloomAt) {
                // Model lifetime is sized from the current tick, so plants that bloom later get a
                // shorter lifetime and all expire at the same point.
                final int lifetime = remainingLife(field);
                if (plant.grass) {
                    plant.lower = Vfx.blockState(level, plant.spot, Blocks.SHORT_GRASS.defaultBlockState(),
                            plant.scale, plant.scale, plant.scale, lifetime, plant.yaw, 6, true);
                } else {
                    plant.lower = Vfx.blockState(level, plant.spot, lowerState, plant.scale, plant.scale,
                            plant.scale, lifetime, plant.yaw, RISE_TICKS, true);
                    PhytoFx.leafBurst(level, plant.spot.add(0.0D, 0.4D, 0.0D), 3);
                    // Pitch climbs along the wave.
                    final float wave = Math.min(1.0F,
                            (plant.bloomAt - LOB_TICKS - CHARGE_TICKS) / (float) WAVE_TICKS);
                    Fx.sound(level, plant.spot, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES,
                            SoundSource.PLAYERS, 0.55F, 0.8F + 0.6F * wave);
                }
                // A grass tuft never reaches the head check, and a plant can't bloom and grow its
                // head on the same tick.
                continue;
            }
            if (!plant.grass && field.tick == plant.bloomAt + HEAD_LAG) {
                // The head sits one scaled block above the spot, so the mother plant's head is
                // placed 1.3 up. Its rise time is 5 ticks (6 − 3 + 2).
                plant.upper = Vfx.blockState(level, plant.spot.add(0.0D, plant.scale, 0.0D), upperState,
                        plant.scale, plant.scale, plant.scale, remainingLife(field),
                        plant.yaw, RISE_TICKS - HEAD_LAG + 2, true);
                Fx.burst(level, PhytoFx.POLLEN_DUST, plant.spot.add(0.0D, plant.scale + 0.7D, 0.0D),
                        3, 0.2D, 0.03D);
            }
        }
    }

    private static int remainingLife(final Field field) {
        // Slack beyond the end of the field so the models outlive the wilt.
        final int fieldEnd = LOB_TICKS + CHARGE_TICKS + BLOOM_TICKS;
        // At bloom start (tick 31) this gives 211 − 31 + 40 = 220 ticks.
        return fieldEnd - field.tick + 40;
    }

    /**
     * Wilt: when a plant's wiltAt arrives, grass simply vanishes; a flower drops its head and,
     * STEM_LAG ticks later, its stem turns into a short-lived dead bush.
     */
    private void tickWiltChoreo(final ServerLevel level, final Field field) {
        for (final Plant plant : field.plants) {
            // The null check skips plants whose models were never spawned.
            if (field.tick == plant.wiltAt && plant.lower != null) {
                if (plant.grass) {
                    plant.lower.discard();
                    plant.lower = null;
                    Fx.burst(level, PhytoFx.LEAF_DUST, plant.spot.add(0.0D, 0.3D, 0.0D), 3, 0.2D, 0.02D);
                } else {
                    if (plant.upper != null) {
                        plant.upper.discard();
                        plant.upper = null;
                    }
                    final Vec3 head = plant.spot.add(0.0D, plant.scale + 0.6D, 0.0D);
                    Fx.burst(level, PhytoFx.BARK_DUST, head, 6, 0.3D, 0.04D);
                    // Petals are shed in a brown tint.
                    PhytoFx.fallingPetals(level, head, 0xFF6B4425, 4); // petals shed from the dying head
                    // Low-pitched rustle as the head drops.
                    Fx.sound(level, plant.spot, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES,
                            SoundSource.PLAYERS, 0.5F, 0.55F);
                }
                // Continuing keeps a plant from both dropping its head and turning to a dead bush
                // on one tick.
                continue;
            }
            // The dead bush takes the stem's slot in `lower`, so cleanup still finds it. With
            // flower wiltAt between 169 and 184, it lasts until tick 196 to 211, never past the
            // field's end.
            if (field.tick == plant.wiltAt + STEM_LAG && !plant.grass && plant.lower != null) {
                plant.lower.discard();
                plant.lower = Vfx.blockState(level, plant.spot, Blocks.DEAD_BUSH.defaultBlockState(),
                        plant.scale, plant.scale, plant.scale,
                        DEAD_BUSH_TICKS, plant.yaw, 2, true);
                Fx.burst(level, PhytoFx.BARK_DUST, plant.spot.add(0.0D, 0.4D, 0.0D), 3, 0.2D, 0.03D);
                Fx.sound(level, plant.spot, SoundEvents.GRASS_BREAK, SoundSource.PLAYERS, 0.5F, 0.7F);
            }
        }
    }

    private void tickAmbient(final ServerLevel level, final Field field) {
        final RandomSource random = level.getRandom();
        // A halo pulse spawns every 16 ticks and lives 22, so consecutive halos overlap.
        if (field.tick % 16 == 0) {
            Vfx.effect(VfxEntity.Kind.HALO, field.base.add(0.0D, 0.12D, 0.0D))
                    .scale(RADIUS).color(0x8CE870, 0xFFD23A).lifetime(22).intensity(0.55F).spawn(level);
        }
        // Pollen adrift over the whole field.
        for (int i = 0; i < 3; i++) {
            // Three pollen motes per tick, anywhere in the disc at 0.3 to 1.9 blocks up.
            final Vec3 drift = PhytoFx.inDisc(random, field.base, RADIUS)
                    .add(0.0D, 0.3D + random.nextDouble() * 1.6D, 0.0D);
            Fx.burst(level, PhytoFx.POLLEN_DUST, drift, 1, 0.1D, 0.01D);
        }
        // Spores drifting between the stems.
        final Vec3 spore = PhytoFx.inDisc(random, field.base, RADIUS - 0.4D)
                .add(0.0D, 1.0D + random.nextDouble(), 0.0D);
        Fx.burst(level, ParticleTypes.SPORE_BLOSSOM_AIR, spore, 1, 0.2D, 0.0D);
        if (field.tick % 6 == 0) {
            final Vec3 fly = PhytoFx.inDisc(random, field.base, RADIUS - 0.8D)
                    .add(0.0D, 0.8D + random.nextDouble() * 1.2D, 0.0D);
            Fx.burst(level, ParticleTypes.FIREFLY, fly, 1, 0.1D, 0.02D);
        }
        // Flowers still in full bloom: a sparkle and the odd drifting petal over a blossom.
        if (field.tick % 4 == 0 && !field.plants.isEmpty()) {
            final Plant plant = field.plants.get(random.nextInt(field.plants.size()));
            if (!plant.grass && plant.upper != null) {
                Fx.burst(level, ParticleTypes.HAPPY_VILLAGER,
                        plant.spot.add(0.0D, plant.scale + 0.8D, 0.0D), 1, 0.2D, 0.02D);
                // A gold petal falls in about one sparkle out of three.
                if (random.nextInt(3) == 0) {
                    PhytoFx.fallingPetals(level, plant.spot.add(0.0D, plant.scale + 0.6D, 0.0D),
                            0xFFFFD23A, 1);
                }
            }
        }
    }

    private void tickHealing(final ServerLevel level, final Field field, final ServerPlayer caster) {
        if (field.tick % HEAL_INTERVAL != 0) {
            return;
        }
        // The per-pulse amount scales with the caster's mastery.
        final float heal = MasteryScaling.scaled(HEAL_PER_TICK, caster);
        // A box 8 wide and 5 tall around the base gathers candidates, and the horizontal check
        // below trims it to a cylinder.
        final AABB volume = new AABB(field.base, field.base)
                .inflate(RADIUS, HEAL_HEIGHT, RADIUS);
        boolean healedAlly = false;
        for (final Player p : level.getEntitiesOfClass(Player.class, volume, LivingEntity::isAlive)) {
            // Compares squared horizontal distance with 16. A player at dx = 3, dz = 3 has 18 and
            // is skipped even though they are inside the box.
            if ((p.getX() - field.base.x) * (p.getX() - field.base.x)
                    + (p.getZ() - field.base.z) * (p.getZ() - field.base.z) > RADIUS * RADIUS) {
                continue;
            }
            // Players already at full health get neither healing nor a heart.
            if (p.getHealth() >= p.getMaxHealth()) {
                continue;
            }
            p.heal(heal);
            Fx.burst(level, ParticleTypes.HEART,
                    p.position().add(0.0D, p.getBbHeight() + 0.2D, 0.0D), 1, 0.2D, 0.01D);
            // The caster heals too, but only healing another player earns mastery.
            if (p != caster) {
                healedAlly = true;
            }
        }
        if (healedAlly) {
            // Awarded at most once per pulse, however many allies were healed.
            MasterySystem.award(caster, MasteryReason.HIT);
        }
    }

    /** End of field: all remaining models go, with a puff of bark dust. */
    private void expire(final ServerLevel level, final Field field) {
        // Any dead bush or grass still standing on the last tick is discarded here.
        discardModels(field);
        Fx.burst(level, PhytoFx.BARK_DUST, field.base.add(0.0D, 0.5D, 0.0D), 12, RADIUS * 0.5D, 0.04D);
        Fx.sound(level, field.base, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.PLAYERS, 0.8F, 0.7F);
    }

    /**
     * Field layout: centre flower, inner ring, outer ring, plus grass tufts scattered in the disc.
     * Bloom order follows distance from the centre, with per-plant timing jitter. Positions are
     * grounded to the actual surface and dropped when the ground is too far from the base height.
     */
    private static List<Plant> plan(final ServerLevel level, final Vec3 base) {
        final RandomSource random = level.getRandom();
        final List<Vec3> flowerSpots = new ArrayList<>();
        // The centre spot goes first so that it is the plant that receives the mother scale.
        addSpot(level, base, base, flowerSpots);
        addRing(level, base, 1.8D, INNER_FLOWERS, random, flowerSpots);
        addRing(level, base, RADIUS - 0.6D, OUTER_FLOWERS, random, flowerSpots);
        // fieldEnd is 211. Flower wiltAt becomes 184 minus 0 to 15, so each flower's dead bush
        // expires by tick 211.
        final int fieldEnd = LOB_TICKS + CHARGE_TICKS + BLOOM_TICKS;
        final List<Plant> plants = new ArrayList<>();
        boolean mother = true;
        for (final Vec3 spot : flowerSpots) {
            plants.add(new Plant(spot,
                    waveArrival(base, spot, random),
                    fieldEnd - STEM_LAG - DEAD_BUSH_TICKS - random.nextInt(WILT_JITTER),
                    (random.nextFloat() - 0.5F) * YAW_JITTER,
                    mother ? MOTHER_SCALE : 1.0F, false));
            // Only the first surviving spot gets MOTHER_SCALE. If the centre was dropped by the
            // height filter, the first inner-ring flower gets it instead.
            mother = false;
        }
        // Up to 8 tufts, each grounded on its own; tufts whose ground is out of range are silently
        // left out.
        for (int i = 0; i < GRASS_TUFTS; i++) {
            final List<Vec3> one = new ArrayList<>(1);
            addSpot(level, base, PhytoFx.inDisc(random, base, RADIUS - 0.2D), one);
            if (!one.isEmpty()) {
                plants.add(new Plant(one.get(0),
                        waveArrival(base, one.get(0), random),
                        fieldEnd - STEM_LAG - random.nextInt(WILT_JITTER),
                        random.nextFloat() * 360.0F, 0.9F, true));
            }
        }
        return plants;
    }

    /** When the bloom wave reaches a spot: proportional to how far it sits from the centre,
     * plus a little jitter. */
    private static int waveArrival(final Vec3 base, final Vec3 spot, final RandomSource random) {
        // The fraction is capped at 1. An outer-ring spot at 3.4 blocks gives 0.85 × 14 = 11.9,
        // which rounds to 12, then 0 to 2 of jitter: bloom on tick 43 to 45.
        final double fraction = Math.min(1.0D, spot.distanceTo(base) / RADIUS);
        return LOB_TICKS + CHARGE_TICKS + (int) Math.round(fraction * WAVE_TICKS)
                + random.nextInt(3);
    }

    private static void addRing(final ServerLevel level, final Vec3 base, final double radius,
                                final int count, final RandomSource random, final List<Vec3> spots) {
        // A random start angle rotates each ring; a count of 4 puts flowers 90° apart.
        final double startAngle = random.nextDouble() * Math.PI * 2.0D;
        for (int i = 0; i < count; i++) {
            final double angle = startAngle + Math.PI * 2.0D * i / count;
            // Each ring spot is offset up to 0.4 blocks on both x and z so the rings don't look
            // drawn with a compass.
            final Vec3 raw = base.add(Math.cos(angle) * radius + (random.nextDouble() - 0.5D) * 0.8D,
                    0.0D, Math.sin(angle) * radius + (random.nextDouble() - 0.5D) * 0.8D);
            addSpot(level, base, raw, spots);
        }
    }

    private static void addSpot(final ServerLevel level, final Vec3 base,
                                final Vec3 raw, final List<Vec3> spots) {
        // Searches from one block above the raw point, and keeps the result only within
        // MAX_GROUND_DROP of the base height.
        AimUtil.groundedPositionIfFound(level, raw.add(0.0D, 1.0D, 0.0D))
                .filter(grounded -> Math.abs(grounded.y - base.y) <= MAX_GROUND_DROP)
                .ifPresent(spots::add);
    }

    /**
     * Discards every model still held; plant fields aren't nulled, so this is only used once the
     * field is being dropped.
     */
    private static void discardModels(final Field field) {
        for (final Plant plant : field.plants) {
            if (plant.lower != null) {
                plant.lower.discard();
            }
            if (plant.upper != null) {
                plant.upper.discard();
            }
        }
        if (field.seedling != null) {
            field.seedling.discard();
            field.seedling = null;
        }
    }

    @Override
    public void clearPlayer(final ServerPlayer player) {
        // Live models are discarded before the base class clears the player's state.
        final Field field = fields.get(player.getUUID());
        if (field != null) {
            discardModels(field);
        }
        super.clearPlayer(player);
    }
}
