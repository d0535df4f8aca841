package com.fensaro.awakened.content.summoning;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

/**
 * Targets whatever the owner has commanded or needs help against, and keeps at it while the
 * target is alive and is neither the owner nor one of the owner's minions.
 */
public final class MinionAssistGoal extends TargetGoal {

    private LivingEntity wanted;

    public MinionAssistGoal(Mob mob) {
        // The second argument is false, so the target is kept even without line of sight.
        super(mob, false);
    }

    @Override
    public boolean canUse() {
        LivingEntity owner = MinionSupport.owner(mob);
        if (owner == null) return false;
        wanted = MinionSupport.commandedOrAssistTarget(mob, owner);
        return wanted != null;
    }

    @Override
    public void start() {
        // The goal's chosen target is applied before the base start runs.
        mob.setTarget(wanted);
        super.start();
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) return false;
        // The goal stops once the minion may no longer press an attack, even if the target is
        // still alive.
        if (!MinionSupport.canPressAttack(mob)) return false;
        LivingEntity owner = MinionSupport.owner(mob);
        return owner != null && target != owner
                && !SummonAttachments.minion(target).isOwnedBy(owner.getUUID());
    }
}
