package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Stand-in for net.minecraft.world.entity.ai.control.FlyingMoveControl, the host's steering for flying mobs: flies straight at the wanted position without gravity. */
public class FlyingMoveControl extends MoveControl {
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) { super(mob); this.hoversInPlace = hoversInPlace; }

    /** Faces the wanted position and flies at it, up or down too, at its flying speed (its walk speed on the ground); with no move it hovers, or falls again when it doesn't hover in place. */
    @Override public void tick() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            mob.setNoGravity(true);
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
            if (dx * dx + dy * dy + dz * dz < 2.5e-7) { mob.setYya(0); mob.setZza(0); return; }
            mob.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
            float speed = (float) (speedModifier * mob.getAttributeValue(mob.onGround() ? Attributes.MOVEMENT_SPEED : Attributes.FLYING_SPEED));
            mob.setSpeed(speed);
            mob.setYya(Math.abs(dy) < 1e-5 ? 0 : dy > 0 ? speed : -speed);
        } else {
            if (!hoversInPlace) mob.setNoGravity(false);
            mob.setYya(0);
            mob.setZza(0);
        }
    }
}
