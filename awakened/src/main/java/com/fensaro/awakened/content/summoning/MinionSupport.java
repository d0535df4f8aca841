package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;
import com.fensaro.awakened.core.team.EntityOwners;
import com.fensaro.awakened.core.team.TeamService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Everything connecting the passive {@link MinionData} to the world: ownership queries, safe spawning, the draining army,
 * recall, and allegiance. Ownership checks also go through {@link TeamService} so friendly fire is blocked between allies.
 */
public final class MinionSupport {
    private MinionSupport() {}

    /** Stamina drain per second multiplied by each raised minion's summon cost. */
    private static final float DRAIN_PER_SECOND_PER_COST = 0.05F;
    /** Ticks between pushing the stamina bar to the client. */
    private static final int UPKEEP_SYNC_TICKS = 5;
    /** Ticks between upkeep-recall attempts while stamina is drained and minions exist. */
    private static final int UPKEEP_RECALL_TICKS = 20;
    /** How long a minion may follow before it gains the "been held a while" feat (30s). */
    private static final int HELD_TICKS = 20 * 30;
    /** Ticks between held-feat checks. */
    private static final int HELD_CHECK_TICKS = 20;
    /** Tag marking a minion as already credited for the held feat, so it only fires once. */
    private static final String HELD_TAG = "awakened_minion_held";

    /** Query radius around the owner for the ownership scans. */
    private static final double QUERY_RADIUS = 96.0;

    /**
     * Server-wide hold spots keyed by minion UUID. A minion that is not in the map is following.
     */
    private static final Map<UUID, Vec3> HOLDING = new ConcurrentHashMap<>();

    /** The minion's living owner, or {@code null} if it is not a minion or the owner is offline/gone. */
    public static LivingEntity owner(Mob mob) {
        // Only a player in the mob's own level counts as owner, so an owner in another dimension
        // reads as null here.
        MinionData md = SummonAttachments.minion(mob);
        if (!md.isMinion()) return null;
        // Looked up through the mob's level every call, so the result follows the owner logging
        // out or dying with no cached reference to clear.
        Player p = mob.level().getPlayerByUUID(md.owner());
        return (p != null && p.isAlive()) ? p : null;
    }

    /** The owner {@code mob} is allied to: its own owner, else the owner of the minion that summoned it; {@code null} if none. */
    public static UUID allegianceOwner(Mob mob) {
        MinionData self = SummonAttachments.minion(mob);
        if (self.isMinion()) return self.owner(); // the mob is itself a minion.
        // Only one step of ancestry is followed: a child of a child of a minion gets no
        // allegiance.
        if (mob instanceof TraceableEntity te && te.getOwner() instanceof Mob summoner) {
            MinionData parentMd = SummonAttachments.minion(summoner);
            if (parentMd.isMinion()) return parentMd.owner(); // a child of a minion.
        }
        return null;
    }

    /** True if {@code attacker} may not treat {@code target} as an enemy for summon purposes (same owner's family). */
    public static boolean alliedSummonForbidden(LivingEntity attacker, LivingEntity target) {
        if (target == null || !(attacker instanceof Mob mob)) return false;
        UUID owner = allegianceOwner(mob);
        return owner != null && alliedSummonForbidden(owner, target);
    }

    /**
     * True if {@code ownerId}'s summon allegiance forbids striking {@code target}: the owner, a summon they own, or an entity
     * whose owner is protected from them by the team friendly-fire rules.
     */
    public static boolean alliedSummonForbidden(UUID ownerId, LivingEntity target) {
        // A null owner or target never forbids anything, so the callers fall through to their
        // other checks.
        if (target == null || ownerId == null) return false;
        if (target instanceof Player p && p.getUUID().equals(ownerId)) return true;
        if (SummonAttachments.minion(target).isOwnedBy(ownerId)) return true;
        UUID targetOwner = EntityOwners.ownerOf(target);
        // The team rule needs the server, so on a client level only the owner and same-owner
        // checks apply.
        return targetOwner != null && target.level() instanceof ServerLevel sl
            && TeamService.friendlyFireBlocked(sl.getServer(), ownerId, targetOwner);
    }

    /**
     * Whether {@code attacker}'s AUTONOMOUS self-aggro may select {@code target}. Allies and the owner are always forbidden
     * (see {@link #alliedSummonForbidden}); beyond that a SUMMON self-aggro only engages actual {@link Enemy} monsters, never
     * neutral/peaceful mobs. The owner's assist lookups do NOT use this gate, so they can hit a neutral target the owner fights.
     */
    public static boolean autonomousTargetForbidden(LivingEntity attacker, LivingEntity target) {
        // A mob with no allegiance owner is never restricted by this gate.
        if (target == null || !(attacker instanceof Mob mob) || allegianceOwner(mob) == null) return false;
        return alliedSummonForbidden(attacker, target) || !(target instanceof Enemy);
    }

    /** Whether {@code mob} is currently held in place by an order. */
    public static boolean isHolding(Mob mob) {
        return HOLDING.containsKey(mob.getUUID());
    }

    /** Where {@code mob} is holding; {@code null} when it is following rather than holding. */
    public static Vec3 holdSpot(Mob mob) {
        return HOLDING.get(mob.getUUID());
    }

    /** Hold {@code mob} at {@code spot}. */
    public static void setHolding(Mob mob, Vec3 spot) {
        HOLDING.put(mob.getUUID(), spot);
    }

    /**
     * True pins the hold spot to where the mob stands right now; false returns it to following.
     */
    public static void setHolding(Mob mob, boolean value) {
        if (value) {
            HOLDING.put(mob.getUUID(), mob.position());
        } else {
            HOLDING.remove(mob.getUUID());
        }
    }

    /** All living minions belonging to {@code player} within {@link #QUERY_RADIUS} of them. */
    public static List<Mob> minionsOf(ServerPlayer player) {
        UUID id = player.getUUID();
        // The box is a cube grown by 96 on every side, not a sphere. Minions outside it are
        // skipped by counting, upkeep drain, recall-on-empty and the conjured cap.
        AABB box = player.getBoundingBox().inflate(QUERY_RADIUS);
        return player.level().getEntitiesOfClass(Mob.class, box,
            m -> m.isAlive() && SummonAttachments.minion(m).isOwnedBy(id));
    }

    /**
     * All of {@code owner}'s minions in {@code level}. Filters level-wide instead of around the caster.
     */
    public static List<? extends Mob> minionsIn(ServerLevel level, ServerPlayer owner) {
        UUID id = owner.getUUID();
        // No radius limit here, so a bulk recall also reaches minions far from the owner in this
        // level.
        return level.getEntities(EntityTypeTest.forClass(Mob.class),
            m -> m.isAlive() && SummonAttachments.minion(m).isOwnedBy(id));
    }

    /** Number of RAISED (persistent, stamina-drained) minions {@code player} commands. */
    public static int count(ServerPlayer player) {
        int n = 0;
        for (Mob m : minionsOf(player)) if (!SummonAttachments.minion(m).conjured()) n++;
        return n;
    }

    /** Number of CONJURED (free, temporary) minions {@code player} commands. */
    public static int conjuredCount(ServerPlayer player) {
        int n = 0;
        for (Mob m : minionsOf(player)) if (SummonAttachments.minion(m).conjured()) n++;
        return n;
    }

    /**
     * The minion {@code player} is looking at within {@code range}, or {@code null}. Uses an aim cone rather than an exact ray;
     * the player's own mount is never picked.
     */
    public static Mob aimedMinion(ServerPlayer player, double range) {
        // The cone also takes minions slightly off the crosshair; the filter keeps it to this
        // player's own minions and skips the ridden mob.
        LivingEntity e = AimUtil.aimedLivingCone(player, range, 10.0,
            e2 -> e2 instanceof Mob m && e2 != player.getVehicle() && SummonAttachments.minion(m).isOwnedBy(player.getUUID()));
        return e instanceof Mob m ? m : null;
    }

    /**
     * Nearest minion of {@code player} regardless of where they look.
     *
     * <p>Raised minions take precedence over conjured ones: the nearest conjured minion only answers when no raised one
     * exists. Within the same kind the closest wins; the player's mount is never picked.
     */
    public static Mob nearestMinion(ServerPlayer player) {
        Mob best = null;
        double bestSqr = Double.MAX_VALUE;
        boolean bestRaised = false;
        for (Mob m : minionsOf(player)) {
            if (m == player.getVehicle()) continue;
            boolean raised = !SummonAttachments.minion(m).conjured();
            // Once a raised minion is held, no conjured one can replace it, however close.
            if (bestRaised && !raised) continue; // a raised pick is locked; conjured ones only replace conjured
            double d = m.distanceToSqr(player);
            // The first raised minion replaces a conjured pick even when it is farther. With a
            // conjured minion at 2 blocks and a raised one at 30, the raised one wins.
            if ((raised && !bestRaised) || d < bestSqr) {
                bestSqr = d;
                best = m;
                bestRaised = raised;
            }
        }
        return best;
    }

    /**
     * The ground under the point {@code player} aims at within {@code range}: walks down from the aimed point, at most six
     * blocks, while the block and the one below it are empty.
     */
    public static Vec3 groundSpot(ServerPlayer player, double range) {
        Vec3 aim = AimUtil.aimedPosition(player, range);
        net.minecraft.server.level.ServerLevel level = player.level();
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos(
            net.minecraft.util.Mth.floor(aim.x), net.minecraft.util.Mth.floor(aim.y), net.minecraft.util.Mth.floor(aim.z));
        // Moves down only while both the block and the one under it are air, so it stops with the
        // position one block above the first solid block. If the aimed point is already inside a
        // block, it does not move at all.
        for (int steps = 0; steps < 6 && level.isEmptyBlock(pos) && level.isEmptyBlock(pos.below()); steps++) {
            pos.move(0, -1, 0);
        }
        // Only the height snaps to a whole block; x and z keep the exact aimed point.
        return new Vec3(aim.x, pos.getY(), aim.z);
    }

    /**
     * Raise a PERMANENT (not conjured) minion of {@code soulType} at a safe spot near {@code pos}. Returns {@code null} if the
     * type is unknown, no safe spot exists, or the entity could not be created.
     */
    public static Mob spawnRising(ServerPlayer owner, String soulType, Vec3 pos) {
        net.minecraft.world.entity.EntityType<?> t = SummonSouls.type(soulType);
        if (t == null) return null;
        Vec3 safe = safeSpawnSpot(Dmg.serverLevel(owner), pos, t);
        if (safe == null) return null;
        Mob mob = create(owner, soulType, safe);
        if (mob == null) return null;
        // The rise effect is set up before the mob joins the world. Orders are applied only once
        // it is added.
        SummonFx.rise(mob, safe);
        owner.level().addFreshEntity(mob);
        SummonOrders.apply(owner, mob);
        // The apex feat is sent on every apex raise; this code does not dedupe it.
        if (SummonSouls.isApex(soulType)) QuestSystem.feat(owner, "summon_apex_raise");
        return mob;
    }

    /**
     * A spot in {@code desired}'s column, scanning from three blocks above down to six below, where a {@code type} stands on
     * solid ground with room for its height; {@code null} when none is found.
     */
    public static Vec3 safeSpawnSpot(ServerLevel level, Vec3 desired, net.minecraft.world.entity.EntityType<?> type) {
        // The number of body blocks to clear, rounded up and at least one. A height of 1.95 checks
        // 2 blocks, and 0.5 checks 1.
        int height = Math.max(1, net.minecraft.util.Mth.ceil(type.getHeight()));
        net.minecraft.core.BlockPos base = net.minecraft.core.BlockPos.containing(desired);
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
        // Scans from the top down, so the highest standable of the ten candidate heights wins.
        for (int dy = 3; dy >= -6; dy--) {
            p.set(base.getX(), net.minecraft.util.Mth.floor(desired.y) + dy, base.getZ());
            if (standable(level, p, height)) return new Vec3(desired.x, p.getY(), desired.z);
        }
        return null;
    }

    private static boolean standable(ServerLevel level, net.minecraft.core.BlockPos feet, int height) {
        net.minecraft.core.BlockPos below = feet.below();
        net.minecraft.world.level.block.state.BlockState floor = level.getBlockState(below);
        // A floor is rejected only when it has neither a sturdy top face nor any collision shape.
        // So partial blocks such as slabs still count as ground.
        if (!floor.isFaceSturdy(level, below, net.minecraft.core.Direction.UP)
            && floor.getCollisionShape(level, below).isEmpty()) return false;
        for (int dy = 0; dy < height; dy++) {
            net.minecraft.core.BlockPos p = feet.above(dy);
            net.minecraft.world.level.block.state.BlockState s = level.getBlockState(p);
            // Every block the body occupies must have no collision and must not suffocate.
            if (s.isSuffocating(level, p) || !s.getCollisionShape(level, p).isEmpty()) return false;
        }
        return true;
    }

    /** Create a minion entity of {@code soulType} owned by {@code owner}, at {@code pos}; null if the type can't spawn. */
    private static Mob create(ServerPlayer owner, String soulType, Vec3 pos) {
        net.minecraft.world.entity.EntityType<?> t = SummonSouls.type(soulType);
        if (t == null) return null;
        // The type may create nothing, or a non-Mob. A non-Mob is discarded so it does not linger
        // half-made.
        net.minecraft.world.entity.Entity e = t.create(owner.level(), EntitySpawnReason.MOB_SUMMONED);
        if (!(e instanceof Mob mob)) {
            if (e != null) e.discard();
            return null;
        }
        // Faces the owner's yaw with a level pitch. The mob is not in the world yet; the caller
        // adds it.
        mob.snapTo(pos.x, pos.y, pos.z, owner.getYRot(), 0.0F);
        markMinion(mob, owner, soulType);
        return mob;
    }

    /** Power bonuses at or below this are treated as no bonus. */
    static final float MIN_BONUS = 0.0001F;

    /** Mark {@code mob} as a PERMANENT (raised) minion of {@code owner}: attach data, keep it from despawning, arm it, and scale it. */
    public static void markMinion(Mob mob, ServerPlayer owner, String soulType) {
        markMinion(mob, owner, soulType, false);
    }

    /**
     * Mark {@code mob} as a minion of {@code owner}. A CONJURED ({@code conjured=true}) minion is temporary: it is not made
     * persistent and drains no stamina. A RAISED ({@code conjured=false}) one is persistent and stamina-drained.
     */
    public static void markMinion(Mob mob, ServerPlayer owner, String soulType, boolean conjured) {
        float bonus = ownerPowerBonus(owner);
        // Data is attached first: the scaling, mount and goal steps below may read it. The stored
        // bonus lets applyStoredScaling rebuild the same health later.
        mob.setData(SummonAttachments.MINION, new MinionData(owner.getUUID(), soulType, bonus, conjured));
        // Conjured minions stay despawnable like ordinary mobs.
        if (!conjured) mob.setPersistenceRequired();
        equipSignatureWeapon(mob);
        applyOwnerScaling(mob, bonus);
        SummonMounts.prepare(mob, owner);
        // Goals are wired last, once ownership and equipment are in place.
        ensureAllyGoals(mob);
    }

    /** The owner's bonus to summon power — the mastery mass bonus plus the owner's ability power. */
    public static float ownerPowerBonus(ServerPlayer owner) {
        int level = AwakenedAttachments.get(owner).masteryLevel();
        return MasteryScaling.massBonus(level) + MasteryScaling.abilityPower(owner);
    }

    private static final Identifier MINION_HEALTH_ID = Identifier.fromNamespaceAndPath("awakened", "minion_power_health");

    /** Hard cap on how many CONJURED (free) minions a single owner may have at once. */
    private static final int MAX_CONJURED = 24;

    /** How close a mob must already be to an adopting parent — keeps allegiance from leaping across the map. */
    private static final double ADOPT_RANGE_SQR = 256.0;

    /** Apply a fixed-percent ADD_MULTIPLIED_BASE bonus to a minion's max health and heal it to full. */
    private static void applyOwnerScaling(Mob mob, float bonus) {
        // A bonus at or below the threshold returns before scaleAttribute, so any modifier already
        // on the mob is left as it is.
        if (bonus <= MIN_BONUS) return;
        scaleAttribute(mob, Attributes.MAX_HEALTH, MINION_HEALTH_ID, bonus);
        // Raising max health alone would leave the mob at its old health. This refills it to the
        // new maximum.
        mob.setHealth(mob.getMaxHealth());
    }

    /** Re-apply scaling from a minion's stored bonus. */
    public static void applyStoredScaling(Mob mob) {
        applyOwnerScaling(mob, SummonAttachments.minion(mob).powerBonus());
    }

    /**
     * Replace the modifier {@code id} on {@code attr} with a fixed-percent bonus (remove it when {@code bonus ≤ 0}).
     * The removal comes first, so re-applying never re-compounds. Does nothing if the body has no such attribute.
     */
    static void scaleAttribute(Mob mob, Holder<Attribute> attr, Identifier id, double bonus) {
        AttributeInstance inst = mob.getAttribute(attr);
        if (inst == null) return;
        // Removing by id first keeps one modifier per id. Calling it twice gives +50%, not +125%.
        inst.removeModifier(id);
        if (bonus <= 0.0) return;
        // ADD_MULTIPLIED_BASE scales the base value. A bonus of 0.5 on base 20 health adds 10,
        // giving 30 before other modifiers.
        inst.addPermanentModifier(new AttributeModifier(id, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /** Give a fresh minion the signature weapon for its body — never overriding what it already bears. */
    private static void equipSignatureWeapon(Mob mob) {
        // An item the mob already holds is never replaced, and its drop chance is not touched.
        if (!mob.getMainHandItem().isEmpty()) return; // already armed — leave it.
        net.minecraft.world.entity.EntityType<?> t = mob.getType();
        Item weapon = null;
        if (t == net.minecraft.world.entity.EntityType.SKELETON || t == net.minecraft.world.entity.EntityType.STRAY
            || t == net.minecraft.world.entity.EntityType.BOGGED || t == net.minecraft.world.entity.EntityType.ILLUSIONER) {
            weapon = Items.BOW;
        } else if (t == net.minecraft.world.entity.EntityType.PILLAGER || t == net.minecraft.world.entity.EntityType.PIGLIN) {
            weapon = Items.CROSSBOW;
        } else if (t == net.minecraft.world.entity.EntityType.WITHER_SKELETON) {
            weapon = Items.STONE_SWORD;
        } else if (t == net.minecraft.world.entity.EntityType.VEX) {
            weapon = Items.IRON_SWORD;
        } else if (t == net.minecraft.world.entity.EntityType.ZOMBIFIED_PIGLIN) {
            weapon = Items.GOLDEN_SWORD;
        } else if (t == net.minecraft.world.entity.EntityType.PIGLIN_BRUTE) {
            weapon = Items.GOLDEN_AXE;
        } else if (t == net.minecraft.world.entity.EntityType.VINDICATOR) {
            weapon = Items.IRON_AXE;
        }
        if (weapon != null) {
            mob.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(weapon));
            mob.setDropChance(net.minecraft.world.entity.EquipmentSlot.MAINHAND, 0.0F); // a conjured weapon must never drop.
        }
    }

    /** Inherit {@code parent}'s allegiance; delegates to {@link #adopt}. */
    public static void inheritAllegiance(Mob parent, Mob child) {
        adopt(parent, child);
    }

    // ---- Allegiance adoption (the horde) -------------------------------------------------------------

    /**
     * Adopt {@code child} into {@code parent}'s allegiance as a CONJURED minion, if {@code parent} is a raised minion and
     * {@code child} is near. Returns {@code true} on success; {@code false} if rejected — parent is not a raised minion, child
     * already owned, child farther than {@link #ADOPT_RANGE_SQR}, the owner is not online, or the owner is at the per-owner
     * conjured cap ({@link #MAX_CONJURED}).
     */
    public static boolean adopt(Mob parent, Mob child) {
        // Rejects self-adoption, client-side calls and parents in another level before any data is
        // read.
        if (parent == child || child.level().isClientSide() || child.level() != parent.level()) return false;
        MinionData pmd = SummonAttachments.minion(parent);
        if (!pmd.isMinion() || pmd.conjured()) return false; // only raised minions adopt.
        // The child's own minion flag is checked, not its allegiance through a summoner.
        if (SummonAttachments.minion(child).isMinion()) return false; // one master, forever.
        if (child.distanceToSqr(parent) > ADOPT_RANGE_SQR) return false;
        // The owner must be an online player in the parent's level. The cap counts only conjured
        // minions within the query box around the owner, so ones farther out do not count against
        // it.
        if (!(owner(parent) instanceof ServerPlayer sp) || conjuredCount(sp) >= MAX_CONJURED) return false;
        // Adopted children are always conjured, so they never drain stamina or return a soul on
        // recall.
        markMinion(child, sp, SummonSouls.typeId(child), true);
        SummonOrders.apply(sp, child);
        return true;
    }

    /**
     * Make sure {@code mob} runs the minion goals: a warden gets {@link WardenMinionGoal}; any other mob gets
     * {@link MinionFollowGoal} plus {@link MinionAssistGoal}, with its vanilla target goals and current target dropped.
     * Does nothing more if the matching goal is already present.
     */
    public static void ensureAllyGoals(Mob mob) {
        // Runs before the early return below, so every call refreshes the warden's dig cooldown,
        // even when its goals already exist.
        keepWardenFromBurrowing(mob);
        // Clear NoAI so the minion can move, unless it is piloted or still rising. A minion saved or
        // moved mid-rise also sheds the rise's invulnerability here.
        if (mob.isNoAi() && !PossessControl.isPiloted(mob) && !SummonFx.isRising(mob)) mob.setNoAi(false);
        if (!SummonFx.isRising(mob)) mob.setInvulnerable(false);
        boolean warden = isBrainControlled(mob);
        Class<?> marker = warden ? WardenMinionGoal.class : MinionFollowGoal.class;
        // The marker goal makes the wiring idempotent. Target goals are stripped and new goals
        // added only on the first call.
        for (var wg : mob.goalSelector.getAvailableGoals()) if (marker.isInstance(wg.getGoal())) return;
        // Every target goal is removed, vanilla ones included, so only the minion assist goal
        // picks targets.
        mob.targetSelector.removeAllGoals(g -> true);
        mob.setTarget(null); // shed any vanilla target so assist re-acquisition isn't blocked by stale state.
        if (warden) mob.goalSelector.addGoal(1, new WardenMinionGoal((net.minecraft.world.entity.monster.warden.Warden) mob, 1.0));
        else {
            mob.goalSelector.addGoal(2, new MinionFollowGoal(mob, 1.0));
            mob.targetSelector.addGoal(1, new MinionAssistGoal(mob));
        }
    }

    private static boolean isBrainControlled(Mob mob) {
        return mob instanceof net.minecraft.world.entity.monster.warden.Warden;
    }

    /**
     * The foe {@code mob} (a summon of {@code owner}) should help its owner against: what the owner last hurt, else what last
     * hurt the owner, else what hurt this minion — validated alive, not the owner/self, not an allied summon, and one its own
     * body can attack. {@code null} to stand down.
     */
    public static LivingEntity assistTarget(Mob mob, LivingEntity owner) {
        // Order sets priority: what the owner last hurt, then what last hurt the owner, then what
        // last hurt this minion.
        LivingEntity c = validAssistTarget(mob, owner, owner.getLastHurtMob());
        if (c != null) return c;
        c = validAssistTarget(mob, owner, owner.getLastHurtByMob());
        if (c != null) return c;
        return validAssistTarget(mob, owner, mob.getLastHurtByMob());
    }

    /** The attack target for a given summon: the owner's ordered attack target first, otherwise the assist target. */
    public static LivingEntity commandedOrAssistTarget(Mob mob, LivingEntity owner) {
        if (!canPressAttack(mob)) return null;
        // Orders are read only on the server; on a client only the assist chain applies.
        LivingEntity foe = mob.level() instanceof ServerLevel sl ? SummonOrders.attackTarget(sl, owner.getUUID()) : null;
        if (foe == null) foe = assistTarget(mob, owner);
        // An ordered target gets the same allegiance and canAttack checks as an assist target.
        if (foe == null || alliedSummonForbidden(mob, foe) || !mob.canAttack(foe)) return null;
        return foe;
    }

    /** Per-body attack eligibility that is separate from the shared reachability/movement check. */
    public static boolean canPressAttack(Mob mob) {
        // A stung bee has lost its attack.
        return !(mob instanceof Bee bee) || !bee.hasStung();
    }

    private static LivingEntity validAssistTarget(Mob mob, LivingEntity owner, LivingEntity candidate) {
        if (candidate == null || !candidate.isAlive() || candidate == owner || candidate == mob) return null;
        // Checked against the owner's id, so the owner's allies and other summons are never
        // chosen.
        if (alliedSummonForbidden(owner.getUUID(), candidate)) return null;
        return mob.canAttack(candidate) ? candidate : null;
    }

    /**
     * Keep a minion warden from digging itself into the ground by holding its dig cooldown, and make it persistent.
     */
    private static void keepWardenFromBurrowing(Mob mob) {
        if (!(mob instanceof Warden)) return;
        // A dig cooldown of 1200 ticks (60 seconds), refreshed each time ensureAllyGoals runs.
        mob.getBrain().setMemoryWithExpiry(MemoryModuleType.DIG_COOLDOWN, net.minecraft.util.Unit.INSTANCE, 1200L);
        mob.setPersistenceRequired();
    }

    // ---- Recall + draining army -----------------------------------------------------------

    /**
     * Return a minion to its owner: a raised minion adds its soul back to {@link SoulData}; then any hold and piloting are
     * cleared, the dissolve effect plays, and the mob is removed from the world.
     */
    public static void recall(ServerPlayer owner, Mob mob) {
        MinionData md = SummonAttachments.minion(mob);
        if (!md.conjured()) {
            // only a RAISED minion returns its soul. A conjured one is free — no stock to feed.
            SoulData souls = SummonAttachments.souls(owner);
            // The soul stock is changed on the fetched copy and then stored back on the owner with
            // setData.
            souls.add(md.soulType(), 1, 100);
            owner.setData(SummonAttachments.SOULS, souls);
        }
        // HOLDING is static and keyed by UUID. Without this removal the entry would outlive the
        // discarded mob.
        setHolding(mob, false);
        PossessControl.stopPiloting(mob);
        SummonFx.cancel(mob); // recalled mid-rise: stop the pending rise effect.
        if (mob.level() instanceof ServerLevel sl) dissolveFx(sl, mob);
        mob.discard();
        // Runs after discard: a discarded mob is not alive, so it is already left out. Minions
        // outside the query box still count as gone.
        if (minionsOf(owner).isEmpty()) SummonOrders.clear(owner); // last one gone — clear the orders.
    }

    /**
     * Recall EVERY minion of {@code owner} in {@code level}. Returns how many were recalled.
     */
    public static int recallAllIn(ServerLevel level, ServerPlayer owner) {
        // The list is taken once before any recall, so discarding during the loop does not change
        // it.
        List<? extends Mob> out = minionsIn(level, owner);
        for (Mob m : out) recall(owner, m);
        return out.size();
    }

    /**
     * The recall dissolve: soul flecks off the body, a smoke puff at the feet, and a soft soul-escape sound.
     */
    public static void dissolveFx(ServerLevel level, Mob mob) {
        net.minecraft.world.phys.Vec3 c = mob.position().add(0, mob.getBbHeight() * 0.5, 0);
        Fx.burst(level, net.minecraft.core.particles.ParticleTypes.SCULK_SOUL, c, 18, 0.3, 0.02);
        Fx.burst(level, net.minecraft.core.particles.ParticleTypes.SMOKE, mob.position().add(0, 0.1, 0), 10, 0.25, 0.01);
        Fx.sound(level, mob.position(), net.minecraft.sounds.SoundEvents.SOUL_ESCAPE.value(),
            net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 0.5F);
    }

    /**
     * Per-owner minion tick. Shows soul particles at each minion's feet, credits the held feat, and drains stamina in
     * proportion to the summed cost of the RAISED army (the drain is skipped with Infinite Stamina). While the bar is empty,
     * the FARTHEST unpiloted raised minion is recalled.
     */
    public static void tick(ServerPlayer player, PowerData data) {
        List<Mob> minions = minionsOf(player);
        if (minions.isEmpty()) return;
        // Ambient soul particles at each minion's feet.
        if (player.level() instanceof ServerLevel sl && player.tickCount % 4 == 0) {
            for (Mob m : minions) {
                sl.sendParticles(ParticleTypes.SCULK_SOUL, m.getX(), m.getY() + 0.08, m.getZ(), 1, 0.18, 0.02, 0.18, 0.0);
            }
        }
        // Held feat: only a RAISED minion that has existed long enough counts, once per minion.
        if (player.tickCount % HELD_CHECK_TICKS == 0) {
            for (Mob m : minions) {
                // Checks age and kind first, so only eligible minions get the tag. addTag returns
                // false once the tag is present, which makes the feat fire once per minion.
                if (m.tickCount >= HELD_TICKS && !SummonAttachments.minion(m).conjured() && m.addTag(HELD_TAG)) {
                    QuestSystem.feat(player, "summon_minion_held");
                }
            }
        }
        // Infinite stamina skips the drain, the upkeep recall and the stamina sync. Particles and
        // the held feat still run.
        if (data.infiniteStamina()) return;
        // UPKEEP: only the RAISED army drains.
        float drain = armyDrainPerSecond(minions) / 20.0F;
        // An army of only conjured minions costs nothing, so stamina is left alone.
        if (drain <= 0.0F) return;
        StaminaSystem.drainSustained(data, player.level().getGameTime(), drain);
        // Out of stamina: recall the farthest unpiloted RAISED minion.
        if (data.stamina() <= 0.0F && player.tickCount % UPKEEP_RECALL_TICKS == 0) {
            Mob farthest = farthestRecallable(player, minions);
            if (farthest != null) {
                recall(player, farthest);
                player.displayClientMessage(Component.translatable("awakened.summon.upkeep_recall"), true);
            }
        }
        // Push the stamina bar to the client on a slow cadence during sustained drain.
        if (player.tickCount % UPKEEP_SYNC_TICKS == 0) PowerService.sync(player);
    }

    /** Total stamina/sec drain across the RAISED army — a raised minion costs its summon cost; a conjured one is free. */
    private static float armyDrainPerSecond(List<Mob> minions) {
        float cost = 0.0F;
        for (Mob m : minions) {
            if (SummonAttachments.minion(m).conjured()) continue;
            cost += (float) SummonSouls.summonCost(m.getType());
        }
        return cost * DRAIN_PER_SECOND_PER_COST;
    }

    /** The farthest minion that may be auto-recalled to relieve upkeep — never a piloted or conjured one. */
    private static Mob farthestRecallable(ServerPlayer player, List<Mob> minions) {
        Mob best = null;
        // Starting below zero lets a minion at distance 0 still be picked.
        double bestSqr = -1.0;
        for (Mob m : minions) {
            // Null when every minion is piloted or conjured, and then nothing is recalled.
            if (PossessControl.isPiloted(m) || SummonAttachments.minion(m).conjured()) continue;
            double d = m.distanceToSqr(player);
            if (d > bestSqr) {
                bestSqr = d;
                best = m;
            }
        }
        return best;
    }
}
