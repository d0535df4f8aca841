/*
 * Drops a giant maul built from blocks onto an aimed foe over a fixed run of ticks, crushing it,
 * pinning it briefly and splashing damage on others nearby. Activation picks the target, spawns
 * every box of the MAUL layout above the foe and stores a Maul record under the caster's UUID.
 * serverTick then advances that record one step per tick: it tracks the foe, drops the head on an
 * easing curve, resolves the hit once at CONNECT, holds the foe, and tears down at END. Boxes are
 * moved only as a group, each one placed at its stored offset from a shared anchor, so damage and
 * pinning depend on the anchor and never on where the boxes are. A tick freeze placed on a
 * non-player foe is recorded, so teardown or clearing the caster can release it.
 */
package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.content.vfx.BlockFxEntity;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * All per-caster state lives in mauls, so serverTick does nothing for a caster until activate has
 * stored a Maul for them.
 */
public final class GreatMaulAbility extends Ability {

    // --- tuning ---
    private static final double RANGE = 14.0;
    /**
     * CRUSH_BASE gets the material's damage() bonus added before mastery scaling; SPLASH_DAMAGE is
     * scaled the same way but gets no material bonus.
     */
    private static final float CRUSH_BASE = 22.0F, SPLASH_DAMAGE = 10.0F;
    /**
     * SPLASH_RADIUS is half the side of a cube around the anchor, not a sphere radius;
     * RAISE_HEIGHT is how high above the foe the anchor hangs until the fall starts.
     */
    private static final double SPLASH_RADIUS = 3.5, RAISE_HEIGHT = 10.0;
    /**
     * Dealt once during the hold, on step END - 9 = 32.
     */
    private static final float GRIND_DAMAGE = 7.0F;

    private static final int RAISE_TICKS = 14;          // the head hangs over the foe, tracking it
    private static final int SMASH_TICKS = 9;           // ...and falls
    private static final int CONNECT = RAISE_TICKS + SMASH_TICKS;  // 23 — the head meets the foe
    private static final int HOLD_TICKS = 18;           // crushed, held under the mass
    private static final int END = CONNECT + HOLD_TICKS; // 41 — crumble and away
    /**
     * 56 ticks, passed as every box's lifetime; on the normal path teardown discards the boxes at
     * step 41, 15 ticks before that runs out.
     */
    private static final int BOX_LIFE = END + 15;
    /**
     * At rest the anchor is foe y + 1.7, so the base plate's bottom (u -1.35 minus half of 0.5)
     * sits at foe y + 0.1.
     */
    private static final double MAUL_REST = 1.7;        // anchor height above the foe once the head has landed
    /**
     * Equal to the depth of the base plate's bottom below the anchor, 1.35 + 0.25 = 1.6, so
     * effects play at the head's underside.
     */
    private static final double HEAD_HALF = 1.6;        // effects play this far below the anchor
    /**
     * 24 ticks; refreshRoot reruns on every raise and fall tick, so the root keeps being renewed
     * through step 22.
     */
    private static final int ROOT_TICKS = RAISE_TICKS + 10;

    /**
     * One block box of the maul, built from {@link BlockFxEntity} and posed every tick.
     * <p>
     * A box's <b>full</b> side lengths are {@code (sx, sy, sz)} and its centre sits at
     * {@code (right·r, u, forward·f)} from the anchor. {@code yaw} is added to the maul's own yaw.
     * A {@code null} block defers to the material's echo block.
     */
    private record MaulBox(double r, double u, double f, float sx, float sy, float sz,
                           float yaw, Block block) {}

    /**
     * Layout in the maul's own frame: r along right, u up, f along the caster's flat look. The
     * head spans about r -4.65 to 3.5 and the pommel tip reaches u 9.0. Array order fixes the
     * index shared by boxes and worldOff.
     */
    private static final MaulBox[] MAUL = {
            // armour base plate — flat, unbroken slab under the body
            new MaulBox(0.0, -1.35, 0.0, 6.4F, 0.5F, 4.2F, 0.0F, Blocks.POLISHED_DEEPSLATE),
            // the head body
            new MaulBox(0.0, 0.15, 0.0, 3.2F, 2.5F, 4.0F, 0.0F, Blocks.COBBLED_DEEPSLATE),
            // side plating
            new MaulBox(2.0, 0.0, 0.0, 1.4F, 2.2F, 3.6F, 0.0F, Blocks.COBBLED_DEEPSLATE),
            new MaulBox(-2.0, 0.0, 0.0, 1.4F, 2.2F, 3.6F, 0.0F, Blocks.COBBLED_DEEPSLATE),
            // the armoured flat back — the broad +R striking face
            new MaulBox(2.95, 0.0, 0.0, 0.9F, 2.6F, 4.0F, 0.0F, Blocks.CRACKED_DEEPSLATE_BRICKS),
            // ...its upper plate
            new MaulBox(2.8, 1.35, 0.0, 1.4F, 0.5F, 4.2F, 0.0F, Blocks.POLISHED_DEEPSLATE),
            // the hewn -R chisel bevel
            new MaulBox(-2.95, 0.0, 0.0, 1.2F, 2.0F, 3.0F, 0.0F, Blocks.BLACKSTONE),
            // tapering toward the point
            new MaulBox(-3.65, 0.05, 0.0, 0.9F, 1.4F, 1.8F, 0.0F, Blocks.BLACKSTONE),
            // the chamfered point
            new MaulBox(-4.2, 0.1, 0.0, 0.9F, 1.0F, 1.0F, 22.0F, Blocks.POLISHED_BLACKSTONE),
            // ring collar where the shaft meets the head
            new MaulBox(0.0, 1.7, 0.0, 2.4F, 0.6F, 2.4F, 0.0F, Blocks.RAW_IRON_BLOCK),
            // shaft, lower section
            new MaulBox(0.0, 3.0, 0.0, 1.6F, 3.2F, 1.6F, 0.0F, Blocks.STONE),
            // shaft, upper section
            new MaulBox(0.0, 6.0, 0.0, 1.2F, 2.8F, 1.2F, 0.0F, Blocks.STONE),
            // iron bands along the shaft
            new MaulBox(0.0, 2.6, 0.0, 1.8F, 0.45F, 1.8F, 0.0F, Blocks.RAW_IRON_BLOCK),
            new MaulBox(0.0, 4.6, 0.0, 1.7F, 0.5F, 1.7F, 0.0F, Blocks.RAW_IRON_BLOCK),
            new MaulBox(0.0, 6.6, 0.0, 1.35F, 0.45F, 1.35F, 0.0F, Blocks.RAW_IRON_BLOCK),
            // pommel — iron cap with a turned tip
            new MaulBox(0.0, 7.9, 0.0, 1.9F, 1.0F, 1.9F, 0.0F, Blocks.RAW_IRON_BLOCK),
            new MaulBox(0.0, 8.7, 0.0, 1.1F, 0.6F, 1.1F, 45.0F, Blocks.IRON_BLOCK),
            // corner lobes, turned and set back along -forward
            new MaulBox(2.45, 1.05, -1.55, 1.1F, 1.0F, 1.1F, 45.0F, Blocks.DEEPSLATE),
            new MaulBox(-2.45, 1.05, -1.55, 1.1F, 1.0F, 1.1F, 45.0F, Blocks.DEEPSLATE),
            // material chunks
            new MaulBox(0.6, -0.55, -2.05, 1.7F, 1.1F, 0.7F, 22.0F, null),
            new MaulBox(-1.3, 1.5, -0.7, 1.4F, 0.9F, 1.3F, 22.0F, null),
    };

    /**
     * Keyed by caster UUID, so each caster has at most one live Maul.
     */
    private final Map<UUID, Maul> mauls = playerState();

    public GreatMaulAbility() {
        super("great_maul", 40.0F, 7);
    }

    @Override
    public AbilityScaling scalingInfo() {
        // Declares that mastery boosts this ability's damage and that its base range is RANGE.
        return AbilityScaling.of().boostsDamage().range(RANGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();
        double range = MasteryScaling.scaled((float) RANGE, player);
        LivingEntity foe = AimUtil.aimedLivingSoft(player, range, 10.0,
                c -> c != player && Harm.allowed(player, c));
        // With no target nothing is spawned or stored.
        if (foe == null) return false;
        // pinning another player needs PvP control
        if (!Harm.controls(player, foe)) return fail(player, "awakened.feedback.pvp_control_off");

        // Sampled once at cast; the same material drives echo blocks, effects, bonus damage and
        // stagger for the whole maul.
        EarthMaterial mat = EarthMaterial.under(foe);
        Vec3 fwd = flatLook(player);                 // toward the foe — the axis the blow falls along
        // fwd turned a quarter turn about the vertical; fwd (0,0,1) gives right (-1,0,0).
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        // Degrees measured from +Z toward +X: fwd (0,0,1) gives 0 and (1,0,0) gives 90; each box
        // adds its own yaw to this.
        float yaw = (float) Math.toDegrees(Math.atan2(fwd.x, fwd.z));
        Vec3 t = new Vec3(foe.getX(), foe.getY(), foe.getZ());

        // the maul is built about an anchor raised above the foe; all boxes are composed off it
        Vec3 headCenter = t.add(0, RAISE_HEIGHT, 0);
        BlockFxEntity[] boxes = new BlockFxEntity[MAUL.length];
        Vec3[] worldOff = new Vec3[MAUL.length];   // each box's centre relative to the anchor
        for (int i = 0; i < MAUL.length; i++) {
            MaulBox part = MAUL[i];
            // Example with fwd (0,0,1): the striking face at r 2.95 gets offset (-2.95, 0, 0).
            // Offsets are fixed here, so the maul keeps its cast-time facing even when the foe
            // moves.
            worldOff[i] = right.scale(part.r()).add(0, part.u(), 0).add(fwd.scale(part.f()));
            // A null block in the layout takes the material's accent block.
            boxes[i] = Vfx.blockTracked(level, headCenter.add(worldOff[i]),
                    part.block() != null ? part.block() : echoBlock(mat),
                    part.sx(), part.sy(), part.sz(), BOX_LIFE, yaw + part.yaw());
        }
        EarthFx.maulForge(level, t, headCenter, mat);

        // Rooted from the moment of casting; the raise and fall ticks renew it.
        refreshRoot(player, foe);

        // step starts at 0 and frozen at false.
        mauls.put(player.getUUID(), new Maul(boxes, worldOff, t, foe, mat));
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Maul mu = mauls.get(player.getUUID());
        if (mu == null) return;
        ServerLevel level = player.level();

        // the foe is gone: credit the crush if the caster defeated it after the snap, then clean up
        if (mu.foe == null || !mu.foe.isAlive() || mu.foe.isRemoved()) {
            if (crushed(player, mu)) QuestSystem.feat(player, "geo_crush");
            teardown(mu, player, false);
            return;
        }
        // Timeline: steps 0–13 raise, 14–22 fall, 23 impact, 24–40 hold, 41 teardown.
        int s = mu.step;

        if (s < RAISE_TICKS) {
            // the maul hangs over the foe, re-tracking them as they move
            mu.anchor = new Vec3(mu.foe.getX(), mu.foe.getY(), mu.foe.getZ());
            reposition(mu, mu.anchor.add(0, RAISE_HEIGHT, 0));
            refreshRoot(player, mu.foe);
            EarthFx.maulLoom(level, new Vec3(mu.anchor.x, mu.anchor.y + RAISE_HEIGHT - HEAD_HALF,
                    mu.anchor.z), mu.mat);
            // Step 13, the last raise tick.
            if (s == RAISE_TICKS - 1) {
                EarthFx.maulTell(level, new Vec3(mu.anchor.x, mu.anchor.y + RAISE_HEIGHT - HEAD_HALF,
                        mu.anchor.z), mu.mat);   // one warning, once
            }

        } else if (s < CONNECT) {
            // the head slams down, speeding up as it falls; the target point is locked on the first tick
            if (s == RAISE_TICKS) mu.anchor = new Vec3(mu.foe.getX(), mu.foe.getY(), mu.foe.getZ());
            // f runs from 1/9 at step 14 to exactly 1 at step 22.
            double f = (double) (s - RAISE_TICKS + 1) / SMASH_TICKS;
            // At f = 1 the drop is 10 - 8.3 = 1.7, exactly MAUL_REST. At step 18, f ≈ 0.556, f^1.7
            // ≈ 0.369 and the drop ≈ 6.94. The fall starts slowly and speeds up.
            double drop = RAISE_HEIGHT - (RAISE_HEIGHT - MAUL_REST) * Math.pow(f, 1.7);
            reposition(mu, new Vec3(mu.anchor.x, mu.anchor.y + drop, mu.anchor.z));
            refreshRoot(player, mu.foe);
            EarthFx.maulFall(level, new Vec3(mu.anchor.x, mu.anchor.y + drop - HEAD_HALF, mu.anchor.z), mu.mat);

        } else if (s == CONNECT) {
            // The boxes are not moved on this tick; the last fall tick already left them at rest
            // height.
            snapAndCrush(player, mu);

        } else if (s >= END) {
            // The return skips step++, but the map entry is already gone.
            teardown(mu, player, true);
            return;

        } else {
            // held under the mass: the foe is pinned again every tick
            clampFoe(player, mu);
            reposition(mu, new Vec3(mu.anchor.x, mu.anchor.y + MAUL_REST, mu.anchor.z));
            // Only steps 24 and 25, since step 23 is handled above.
            if (s <= CONNECT + 2) EarthFx.maulSettle(level, mu.anchor, mu.mat);
            if (s == END - 9) {
                // one grinding hit mid-hold
                if (mu.foe.isAlive()) {
                    boolean downed = Dmg.hurt(mu.foe, level, Dmg.by(player, DamageTypes.FALLING_BLOCK),
                            MasteryScaling.scaledDamage(GRIND_DAMAGE, player, balanceKey()));
                    if (downed) MasterySystem.award(player, MasteryReason.HIT, mu.foe);
                }
                EarthFx.maulPress(level, mu.anchor, mu.mat);
            }
        }
        // Incremented after handling, so the branches see the tick index; after the snap tick,
        // step reads 24.
        mu.step++;
    }

    /** A gone foe only counts as crushed after the snap, and only if the <em>caster</em> defeated it. */
    private static boolean crushed(ServerPlayer caster, Maul mu) {
        // If the crush itself kills the foe, the next tick sees step 24 and the kill counts.
        if (mu.step <= CONNECT) return false;
        return Foes.defeatedBy(mu.foe, caster);
    }

    /**
     * The instant of impact: slam effects, the crush on the foe, and splash damage to others nearby.
     */
    private void snapAndCrush(ServerPlayer player, Maul mu) {
        ServerLevel level = player.level();
        EarthFx.maulSlam(level, mu.anchor, mu.mat);
        EarthFx.maulMaterial(level, mu.anchor, mu.mat);   // the material's own bit — once
        if (mu.foe.isAlive()) {
            clampFoe(player, mu);
            // Only this branch sets frozen, so releaseAndDiscard releases only foes frozen here.
            if (!(mu.foe instanceof Player)) {   // players are held by clampFoe's effects instead
                TickFreeze.freeze(mu.foe);
                mu.frozen = true;
            }
            boolean downed = Dmg.hurt(mu.foe, level, Dmg.by(player, DamageTypes.FALLING_BLOCK),
                    MasteryScaling.scaledDamage(CRUSH_BASE + mu.mat.damage(), player, balanceKey()));
            if (downed) MasterySystem.award(player, MasteryReason.HIT, mu.foe);
            mu.mat.stagger(mu.foe);
        }
        // A 7×7×7 box centred on the anchor, so corner entities up to about 6.06 blocks away are
        // hit. The main foe is excluded so it is not hit twice, and splash hits award no mastery.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(mu.anchor, mu.anchor).inflate(SPLASH_RADIUS),
                c -> c != player && c != mu.foe && c.isAlive() && Harm.allowed(player, c))) {
            Dmg.hurt(e, level, Dmg.by(player, DamageTypes.FALLING_BLOCK),
                    MasteryScaling.scaledDamage(SPLASH_DAMAGE, player, balanceKey()));
            mu.mat.stagger(e);
        }
    }

    private static void clampFoe(ServerPlayer player, Maul mu) {
        // pin the foe at the anchor with no motion
        LivingEntity foe = mu.foe;
        // Setting the position directly each tick keeps the foe exactly on the anchor, whatever
        // forces act on it.
        foe.setPos(mu.anchor.x, mu.anchor.y, mu.anchor.z);
        foe.setDeltaMovement(Vec3.ZERO);
        // Marks the zeroed motion so it is synced to clients.
        foe.hurtMarked = true;
        // No fall distance builds up while the foe is pinned in the air, so there is no fall
        // damage on release.
        foe.resetFallDistance();
        foe.setSprinting(false);
        // players are not tick-frozen, so they get short, strong debuffs each tick instead
        if (foe instanceof Player) {
            // These 8-tick effects are renewed every hold tick and lapse within 8 ticks of the
            // hold ending; slowness at amplifier 250 halts movement.
            Harm.effect(player, foe, new MobEffectInstance(MobEffects.SLOWNESS, 8, 250, false, false));
            Harm.effect(player, foe, new MobEffectInstance(MobEffects.WEAKNESS, 8, 4, false, false));
            Harm.effect(player, foe, new MobEffectInstance(MobEffects.MINING_FATIGUE, 8, 4, false, false));
        }
    }

    private static void refreshRoot(ServerPlayer player, LivingEntity foe) {
        // Each call renews the 24-tick slowness (amplifier 5) and weakness (amplifier 2).
        Harm.effect(player, foe, new MobEffectInstance(MobEffects.SLOWNESS, ROOT_TICKS, 5));
        Harm.effect(player, foe, new MobEffectInstance(MobEffects.WEAKNESS, ROOT_TICKS, 2));
    }

    /** Re-centre the maul on a world anchor, keeping its internal composition. (Rendering only — the
     *  crush damage is resolved at the anchor, independent of box motion.) */
    private static void reposition(Maul mu, Vec3 center) {
        // The boxes and worldOff arrays share indexes; boxes already removed are skipped and the
        // rest still move.
        for (int i = 0; i < mu.boxes.length; i++) {
            BlockFxEntity b = mu.boxes[i];
            if (b != null && !b.isRemoved()) {
                Vec3 at = center.add(mu.worldOff[i]);
                b.setPos(at.x, at.y, at.z);
            }
        }
    }

    private void teardown(Maul mu, ServerPlayer player, boolean settled) {
        // Removed first, so later ticks return early at the null check.
        mauls.remove(player.getUUID());
        releaseAndDiscard(mu);
        // Only the normal end at END crumbles, at rest height above the anchor; a vanished foe
        // gets no crumble.
        if (settled) EarthFx.maulCrumble(player.level(), mu.anchor.add(0, MAUL_REST, 0), mu.mat);
    }

    /** Releases the crush freeze and discards every box that is still present. */
    private static void releaseAndDiscard(Maul mu) {
        // The instanceof check matches snapAndCrush, which only freezes non-players.
        if (mu.frozen && !(mu.foe instanceof Player)) TickFreeze.release(mu.foe);
        for (BlockFxEntity b : mu.boxes) if (b != null && !b.isRemoved()) b.discard();
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // a maul with no caster is erased with them
        Maul mu = mauls.remove(player.getUUID());
        // A cleared caster's maul vanishes with no crumble effect.
        if (mu != null) releaseAndDiscard(mu);
        super.clearPlayer(player);
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;   // a maul cannot be carried between worlds
    }

    private static Vec3 flatLook(ServerPlayer player) {
        Vec3 l = player.getLookAngle();
        Vec3 f = new Vec3(l.x, 0, l.z);
        // A horizontal length under 0.01 (looking nearly straight up or down) falls back to +Z, so
        // normalize never divides by near zero.
        return f.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /** The material's accent block, used for boxes without a fixed block. */
    private static Block echoBlock(EarthMaterial mat) {
        return mat.accent();
    }

    /** Live state for one raised maul. */
    private static final class Maul {
        private final BlockFxEntity[] boxes;
        private final Vec3[] worldOff;
        /**
         * The foe's feet position. It follows the foe until step 14 and is fixed from then on, and
         * the hold pins the foe to it.
         */
        private Vec3 anchor;
        private final LivingEntity foe;
        private final EarthMaterial mat;
        private int step;
        private boolean frozen;   // the foe has been tick-frozen by this crush, and must be released

        private Maul(BlockFxEntity[] boxes, Vec3[] worldOff, Vec3 anchor,
                     LivingEntity foe, EarthMaterial mat) {
            this.boxes = boxes;
            this.worldOff = worldOff;
            this.anchor = anchor;
            this.foe = foe;
            this.mat = mat;
        }
    }
}
