/*
 * Raises a sphere of thin sculk block-display panels around where the caster stood and keeps
 * creatures inside it until it is taken down. Activation charges stamina up front and works out
 * the radius and panel layout once. It records the dome in the per-player map and in
 * DomainManager. Each server tick then spawns the next batch of panels bottom-up, seals the shell,
 * refreshes effects and drains stamina, and once every panel exists it also damages creatures. A
 * second activation, or running out of stamina, switches the dome to collapsing, which removes
 * panels top-down batch by batch before dropping the dome; clearPlayer instead discards every
 * panel at once.
 */
package com.fensaro.awakened.content.pocket;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TeleportUtil;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Domain Expansion: raises a sculk dome around the caster, built panel by panel from the bottom up. Entities
 *  inside are held in by the shell, creatures take magic damage once the dome is complete, and using the
 *  ability again collapses it. A rippling ring of rune dust sweeps along the edge of the build. */
public final class DomainExpansionAbility extends Ability {
    /**
     * The upfront cost is checked and deducted inside activate, because staminaCost reports 0;
     * DRAIN_PER_TICK is charged through drainSustained on every tick the dome stands.
     */
    private static final float UPFRONT_COST = 30f, DRAIN_PER_TICK = 0.45f; private static final int UNLOCK = 11;
    private static final AbilityScaling.Entry RADIUS = AbilityScaling.radiusPerPointEntry(9.0, 1.2, 20);
    /**
     * Each interval is tested as player.tickCount modulo the value; the 40-tick effect refresh is
     * shorter than the 60-tick darkness it applies, so that effect never lapses in between.
     */
    private static final int SYNC_INTERVAL = 5, RENDER_INTERVAL = 6, EFFECT_REFRESH = 40;
    /**
     * Damage lands once per DAMAGE_INTERVAL (20 ticks), so creatures take the scaled
     * DAMAGE_PER_SECOND as a single hit each second.
     */
    private static final float DAMAGE_PER_SECOND = 1.5f; private static final int DAMAGE_INTERVAL = 20;
    private static final int SIGHT_INTERVAL = 5;
    /**
     * Batch size is ceil(panelCount / 26): 200 panels gives 8 per tick and 25 ticks to finish,
     * while 90 panels gives 4 per tick and 23 ticks.
     */
    private static final int BUILD_TICKS = 26;
    /**
     * Every shell distance is measured from the caster's feet position raised by CENTER_LIFT, but
     * several queries use the unraised center.
     */
    private static final float PANEL_THIN = 0.2f; private static final double CENTER_LIFT = 1.0;

    /** Violet rune dust for the wave front, the edge ring and damage marks. */
    private static final DustParticleOptions RUNE = Fx.dust(0x8A4FFF, 1.6f);

    /**
     * Per-caster dome state: panels are appended in spec order, which is sorted by height, so
     * removing from the end takes the highest panel first. built counts the specs already spawned,
     * held holds the UUIDs latched inside the shell, and collapsing stops building, sealing and
     * damage.
     */
    private static final class Dome {
        private final Vec3 center; private final double radius; private final List<PanelSpec> specs;
        private final List<Display.BlockDisplay> panels = new ArrayList<>();
        private final Set<UUID> held = new HashSet<>(); private int built; private boolean collapsing;

        private Dome(Vec3 center, double radius, List<PanelSpec> specs) {
            this.center = center; this.radius = radius; this.specs = specs;
        }
    }

    /**
     * pos is the panel center on the sphere, normal the unit outward direction from the raised
     * center, size the panel's edge length.
     */
    private record PanelSpec(Vec3 pos, Vector3f normal, float size) {}

    private final Map<UUID, Dome> domes = playerState();

    public DomainExpansionAbility() { super("domain_expansion", UPFRONT_COST, UNLOCK); }
    @Override public float staminaCost(ServerPlayer player) { return 0f; }
    @Override public String activationAnimation(ServerPlayer player) { return null; } // this Ability drives its own animation
    @Override protected boolean cancelsOnDimensionChange() { return true; }

    @Override
    public boolean activate(ServerPlayer player) {
        UUID id = player.getUUID();
        // A second activation while a dome exists starts the collapse instead, costs nothing and
        // still reports success; beginCollapse ignores repeats.
        if (domes.containsKey(id)) { beginCollapse(player, domes.get(id)); return true; }
        PowerData data = PowerService.data(player);
        // With infinite stamina both the check and the deduction are skipped.
        if (!data.infiniteStamina() && data.stamina() < UPFRONT_COST) return fail(player, "awakened.feedback.no_stamina");
        if (!data.infiniteStamina()) data.setStamina(data.stamina() - UPFRONT_COST);

        double radius = RADIUS.perPointValue(MasteryScaling.abilityPower(player));
        Vec3 center = player.position();
        ServerLevel level = player.level();
        // The center is fixed at the activation position, so the dome does not follow the caster,
        // and the layout is computed only once.
        Dome dome = new Dome(center, radius, computeSpecs(center, radius));
        domes.put(id, dome);
        // Register the dome right away, before the first panel is built.
        DomainManager.set(id, new DomainManager.Dome(id, level.dimension(), center, radius));

        // Opening burst and sounds; the panels are then built over the following ticks.
        Fx.burst(level, ParticleTypes.SONIC_BOOM, center.add(0, CENTER_LIFT, 0), 1, 0, 0);
        Fx.sound(level, center, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.45f, 0.55f);
        Fx.sound(level, center, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.4f, 0.5f);
        Fx.sound(level, center, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.4f, 0.5f);
        // Applied at once so night vision and darkness start without waiting for the first 40-tick
        // refresh.
        applyEffects(player, level, dome);
        PowerService.playAnimation(player, "domain_expansion");
        player.displayClientMessage(Component.translatable("awakened.pocket.domain_open")
                .withStyle(ChatFormatting.DARK_PURPLE), true);
        PowerService.sync(player);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Dome dome = domes.get(player.getUUID());
        if (dome == null) return;
        ServerLevel level = player.level();
        // While collapsing, there is no sealing, damage or drain; the tick after the last panel is
        // removed, finishCollapse drops the dome.
        if (dome.collapsing) {
            if (dome.panels.isEmpty()) finishCollapse(player, dome);
            else collapseStep(level, dome);
            return;
        }
        // Sealing pipeline (runs every tick, even after the build completes).
        if (dome.built < dome.specs.size()) {
            buildStep(level, dome);
            // Runs exactly once, on the tick the final batch spawns, because built then equals the
            // spec count and this branch is never entered again.
            if (dome.built >= dome.specs.size()) creditSeal(player, level, dome);
        }
        // Sealing starts on the first tick, before the shell is visually complete.
        seal(player, level, dome);

        if (player.tickCount % SIGHT_INTERVAL == 0) DomainSight.dropFar(player, level);
        // Damage waits for the full build, matching the feat check above.
        if (dome.built >= dome.specs.size() && player.tickCount % DAMAGE_INTERVAL == 0) hurtCreatures(player, level, dome);
        if (player.tickCount % RENDER_INTERVAL == 0) render(level, dome);
        if (player.tickCount % EFFECT_REFRESH == 0) applyEffects(player, level, dome);

        // Sustained drain; the dome collapses when stamina runs out.
        PowerData data = PowerService.data(player);
        if (!data.infiniteStamina()) {
            // The returned value is the stamina left; at zero or below the collapse begins, and
            // the early return skips the periodic sync because beginCollapse syncs itself.
            float left = StaminaSystem.drainSustained(data, level.getGameTime(), DRAIN_PER_TICK);
            if (left <= 0f) { beginCollapse(player, dome); return; }
            if (player.tickCount % SYNC_INTERVAL == 0) PowerService.sync(player);
        }
    }

    /** Fibonacci-sphere panel layout, sorted bottom-up so the wave front reads as rising. */
    private List<PanelSpec> computeSpecs(Vec3 center, double radius) {
        List<PanelSpec> specs = new ArrayList<>();
        // Panel count is radius squared times 1.3, clamped to 90..200: radius 9 gives 105.3, so
        // 105 panels, and radius 13 gives about 220, capped at 200.
        int n = (int) Mth.clamp(radius * radius * 1.3, 90, 200);
        double areaPer = (4 * Math.PI * radius * radius) / n;
        // Each panel gets an equal share of the sphere's area, and its edge is 1.7 times the
        // square root of that share, so neighbors overlap; for radius 9 and 105 panels, 1017.9 /
        // 105 is about 9.69, whose root of 3.11 gives an edge of about 5.29.
        float size = (float) (Math.sqrt(areaPer) * 1.7);
        // phi is the golden angle, about 2.4 radians, which spreads successive points around the
        // sphere without lining up.
        double phi = Math.PI * (3 - Math.sqrt(5)); Vec3 origin = center.add(0, CENTER_LIFT, 0);
        for (int i = 0; i < n; i++) {
            // y steps evenly from just below 1 down to just above -1, and rad is the horizontal
            // radius of that latitude; max(0, ...) stops rounding error from producing a NaN
            // square root.
            double y = 1 - ((i + 0.5) * 2 / n), rad = Math.sqrt(Math.max(0, 1 - y * y));
            double th = phi * i, x = Math.cos(th) * rad, z = Math.sin(th) * rad;
            Vector3f normal = new Vector3f((float) x, (float) y, (float) z);
            specs.add(new PanelSpec(origin.add(x * radius, y * radius, z * radius), normal, size));
        }
        // Ascending height gives the bottom-up build order, and collapse walks the panels in
        // reverse.
        specs.sort((a, b) -> Double.compare(a.pos.y, b.pos.y));
        return specs;
    }

    private void buildStep(ServerLevel level, Dome dome) {
        int perTick = Math.max(1, (int) Math.ceil(dome.specs.size() / (double) BUILD_TICKS));
        int end = Math.min(dome.specs.size(), dome.built + perTick);
        // frontY ends as the height of the last panel spawned this tick, which is the highest so
        // far because specs are sorted.
        double frontY = dome.center.y;
        for (int k = dome.built; k < end; k++) {
            PanelSpec s = dome.specs.get(k);
            dome.panels.add(spawnPanel(level, s.pos, s.normal, s.size));
            frontY = s.pos.y;
        }
        dome.built = end;
        sweepFront(level, dome, frontY);
        Fx.sound(level, dome.center, SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.PLAYERS, 0.4f, 0.6f);
    }

    /** A rippling ring of rune dust at the current build height, around the dome edge. */
    private void sweepFront(ServerLevel level, Dome dome, double frontY) {
        Vec3 center = dome.center.add(0, CENTER_LIFT, 0);
        double dy = frontY - center.y;
        // rr is the sphere's horizontal radius at frontY, sqrt(r² − dy²), floored at 0.5 near the
        // poles: for r = 9 and dy = 5 it is sqrt(56), about 7.48.
        double rr = Math.sqrt(Math.max(0.25, dome.radius * dome.radius - dy * dy)); // hugs the sphere shell
        Vec3 u = new Vec3(1, 0, 0), v = new Vec3(0, 0, 1);
        // About eight points per block of ring radius, capped at 96; the 7.48 ring above gets 59
        // points.
        int points = (int) Math.min(96, rr * 8);
        // The ripple completes one turn every 40 game ticks.
        double phase = (level.getGameTime() % 40) / 40.0 * Math.PI * 2;
        Fx.ring(level, RUNE, new Vec3(center.x, frontY, center.z), u, v, rr, points, phase);
    }

    private Display.BlockDisplay spawnPanel(ServerLevel level, Vec3 pos, Vector3f normal, float size) {
        Display.BlockDisplay d = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, level);
        d.setPos(pos.x, pos.y, pos.z);
        d.setBlockState(Blocks.SCULK.defaultBlockState());
        // Rotates the local +Z axis onto the outward normal, so each panel's thin side faces away
        // from the center.
        Quaternionf rot = new Quaternionf().rotationTo(0, 0, 1, normal.x, normal.y, normal.z);
        // A block display draws its block from its origin corner, so shifting by the rotated
        // half-extents of the scaled box centers the panel on pos.
        org.joml.Vector3f off = rot.transform(new org.joml.Vector3f(size / 2f, size / 2f, PANEL_THIN / 2f), new org.joml.Vector3f());
        d.setTransformation(new Transformation(new org.joml.Vector3f(-off.x, -off.y, -off.z), rot,
                new org.joml.Vector3f(size, size, PANEL_THIN), new Quaternionf()));
        // Full block and sky light, so panels stay bright whatever the surrounding light.
        d.setBrightnessOverride(new Brightness(15, 15));
        d.setViewRange(3f);
        d.addTag("awakened_domain");
        level.addFreshEntity(d);
        return d;
    }

    /** Shell seal: push anyone at or beyond the surface inward, and latch everyone held inside, then return
     *  any held entity that got out (see {@link #pullBackEscaped}). */
    private void seal(ServerPlayer caster, ServerLevel level, Dome dome) {
        double r = dome.radius; Vec3 center = dome.center.add(0, CENTER_LIFT, 0);
        // The search box reaches two blocks past the radius; distances themselves are measured
        // from the raised center.
        AABB box = new AABB(dome.center, dome.center).inflate(r + 2.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            double dist = Math.sqrt(e.position().distanceToSqr(center));
            // Outside the shell (or on its surface): shove straight back in.
            if (dist > r - 0.6 && dist > 0.01) {
                Vec3 inward = center.subtract(e.position()).normalize().scale(0.6);
                Harm.setMotion(caster, e, inward.x, inward.y, inward.z);
            }
            // Inside: latch the caster and anyone the caster may harm.
            if (dist <= r && (e == caster || Harm.allowed(caster, e))) dome.held.add(e.getUUID());
        }
        // Runs after the push so that held entities still beyond the tolerance are moved back on
        // the same tick.
        pullBackEscaped(caster, level, dome, center);
    }

    /** Returns any held entity that got past the shell to just inside it. If that spot doesn't fit, the nearest
     *  safe spot inside the dome is used, otherwise the dome center. Dead or missing entities stop being held. */
    private static void pullBackEscaped(ServerPlayer caster, ServerLevel level, Dome dome, Vec3 center) {
        double r = dome.radius;
        // The predicate removes only dead or missing entities; escaped ones are teleported as a
        // side effect and stay held.
        dome.held.removeIf(id -> {
            Entity target = level.getEntity(id);
            if (!(target instanceof LivingEntity e) || !e.isAlive()) return true; // died or vanished — drop from holding
            Vec3 out = e.position().subtract(center);
            // Up to 0.5 blocks past the radius counts as still inside, so entities pressed against
            // the shell are not teleported every tick.
            if (out.length() <= r + 0.5) return false; // still inside
            // The return point lies on the escape direction, max(1, r − 1.5) from the raised
            // center: for r = 9, 7.5 blocks out.
            Vec3 back = center.add(out.normalize().scale(Math.max(1.0, r - 1.5))); // project onto the shell, step in
            if (!TeleportUtil.fits(e, back)) {
                Vec3 safe = TeleportUtil.nearestSafeSpot(e, back, 3.0, 4);
                // A safe spot is accepted only if it lies strictly within the radius; otherwise
                // the unraised dome center is used.
                back = (safe != null && safe.distanceTo(center) < r) ? safe : dome.center; // else the dome center
            }
            TeleportUtil.moveBody(e, back);
            e.setDeltaMovement(Vec3.ZERO);
            // hurtMarked makes the server send the zeroed velocity to the client, so leftover
            // momentum does not carry the entity out again.
            e.hurtMarked = true;
            if (e instanceof ServerPlayer sp) TeleportUtil.unwedge(sp);
            return false;
        });
    }

    /** When the build completes, grants the {@code rift_domain_seal} feat if 3 or more foes are caught inside. */
    private void creditSeal(ServerPlayer player, ServerLevel level, Dome dome) {
        double r = dome.radius;
        // Counts foes within the radius of the unraised center at the moment the build completes;
        // entities arriving later are not counted.
        List<LivingEntity> caught = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(dome.center, dome.center).inflate(r),
                e -> e.isAlive() && Foes.counts(player, e) && e.position().distanceToSqr(dome.center) <= r * r);
        if (caught.size() >= 3) QuestSystem.feat(player, "rift_domain_seal");
    }

    private void hurtCreatures(ServerPlayer caster, ServerLevel level, Dome dome) {
        double r = dome.radius; Vec3 center = dome.center.add(0, CENTER_LIFT, 0);
        // Players and armor stands are excluded here; Harm.hostilesOnly narrows the list further
        // before damage.
        List<LivingEntity> inside = level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(r),
                e -> e.isAlive() && !(e instanceof Player) && !(e instanceof ArmorStand)
                        && e.position().distanceToSqr(center) <= r * r);
        // Although named perTick, this amount is dealt once per DAMAGE_INTERVAL call.
        float perTick = MasteryScaling.scaledDamage(DAMAGE_PER_SECOND, caster, balanceKey());
        DomainSight.ambient(() -> {
            for (LivingEntity e : Harm.hostilesOnly(caster, inside)) {
                // Magic damage with no knockback, so it can't shove them out.
                if (Dmg.hurtNoKnockback(e, level, Dmg.by(caster, DamageTypes.MAGIC), perTick)) tickMark(level, e);
            }
        });
    }

    /** Faint body-sized burst each damage tick to show *who* the dome is harming. */
    private void tickMark(ServerLevel level, LivingEntity e) {
        // Width is floored at 0.5 so very thin mobs still get a visible burst.
        double w = Math.max(0.5, e.getBbWidth());
        Vec3 body = e.position().add(0, e.getBbHeight() * 0.5, 0);
        Fx.burst(level, RUNE, body, 5, w * 0.45, 0.01);
        Fx.burst(level, ParticleTypes.REVERSE_PORTAL, body, 3, w * 0.4, 0.02);
    }

    private void applyEffects(ServerPlayer caster, ServerLevel level, Dome dome) {
        // 400 ticks refreshed every 40 never runs out while the dome stands; beginCollapse and end
        // remove it.
        caster.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false));
        double r = dome.radius;
        for (ServerPlayer other : level.getEntitiesOfClass(ServerPlayer.class, new AABB(dome.center, dome.center).inflate(r),
                p -> p != caster && p.isAlive() && p.position().distanceToSqr(dome.center) <= r * r)) {
            Harm.effect(caster, other, new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
        }
    }

    /** Rotating rune ring at the dome's base plus sculk souls drifting inside. */
    private void render(ServerLevel level, Dome dome) {
        Vec3 u = new Vec3(1, 0, 0), v = new Vec3(0, 0, 1);
        // One point per quarter block of radius, capped at 80, for a ring one block inside the
        // radius, turning once every 80 ticks.
        int ringPoints = (int) Math.min(80, dome.radius * 4);
        double phase = (level.getGameTime() % 80) / 80.0 * Math.PI * 2;
        Fx.ring(level, RUNE, dome.center.add(0, 0.1, 0), u, v, dome.radius - 1.0, ringPoints, phase);
        Fx.burst(level, ParticleTypes.SCULK_SOUL, dome.center.add(0, CENTER_LIFT, 0), 4, dome.radius * 0.5, 0.02);
    }

    private void beginCollapse(ServerPlayer player, Dome dome) {
        // Both a second activation and running out of stamina can reach here, and the guard keeps
        // the sounds, animation and registry clear to a single run.
        if (dome.collapsing) return;
        // The registry entry goes at the start of the collapse, so DomainManager lookups stop
        // seeing the dome while its panels are still coming down.
        dome.collapsing = true; DomainManager.clear(player.getUUID());
        ServerLevel level = player.level();
        player.removeEffect(MobEffects.NIGHT_VISION);
        PowerService.playAnimation(player, "domain_expansion_close");
        Fx.sound(level, dome.center, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.45f, 1.2f);
        Fx.sound(level, dome.center, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.4f, 0.6f);
        PowerService.sync(player);
    }

    private void collapseStep(ServerLevel level, Dome dome) {
        // Uses the build's batch size, so collapsing takes about as long as building; if the build
        // was cut short, only the panels already spawned exist.
        int perTick = Math.max(1, (int) Math.ceil(dome.specs.size() / (double) BUILD_TICKS));
        double frontY = dome.center.y;
        for (int i = 0; i < perTick && !dome.panels.isEmpty(); i++) {
            // Taking from the end removes the highest remaining panel, so the wave front sweeps
            // downward.
            Display.BlockDisplay panel = dome.panels.remove(dome.panels.size() - 1);
            frontY = panel.getY();
            discardPanel(panel);
        }
        sweepFront(level, dome, frontY);
        Fx.sound(level, dome.center, SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.PLAYERS, 0.4f, 0.5f);
    }

    private static void discardPanel(Display.BlockDisplay panel) {
        // Discards whatever block display the level now tracks under this panel's UUID as well as
        // the stored reference, so the panel is removed even if the two objects differ.
        if (panel.level() instanceof ServerLevel sl && sl.getEntity(panel.getUUID()) instanceof Display.BlockDisplay live)
            live.discard();
        panel.discard();
    }

    private void finishCollapse(ServerPlayer player, Dome dome) {
        // Removing the map entry ends ticking for this dome; the registry was already cleared when
        // the collapse began.
        domes.remove(player.getUUID());
        ServerLevel level = player.level();
        Fx.burst(level, ParticleTypes.REVERSE_PORTAL, dome.center.add(0, CENTER_LIFT, 0), 40, dome.radius * 0.3, 0.2);
        Fx.sound(level, dome.center, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.5f, 0.7f);
        PowerService.sync(player);
    }

    private void end(ServerPlayer player) {
        // Immediate teardown with no collapse animation; the registry entry is cleared even when
        // no local dome exists.
        Dome dome = domes.remove(player.getUUID()); DomainManager.clear(player.getUUID());
        if (dome == null) return;
        // Only spawned panels are in the list, so a dome ended mid-build leaves none behind.
        for (Display.BlockDisplay panel : dome.panels) discardPanel(panel);
        player.removeEffect(MobEffects.NIGHT_VISION);
    }

    @Override public void clearPlayer(ServerPlayer player) {
        if (domes.containsKey(player.getUUID())) end(player);
        // Cleared again to cover a registry entry left without a matching local dome.
        DomainManager.clear(player.getUUID());
        super.clearPlayer(player);
    }

    @Override
    public AbilityScaling scalingInfo() {
        // Reports the unscaled damage per second alongside the radius entry used for the
        // mastery-based size.
        return AbilityScaling.of()
                .value("damage_per_second", AbilityScaling.Unit.RAW, DAMAGE_PER_SECOND)
                .add(RADIUS)
                .build();
    }
}
