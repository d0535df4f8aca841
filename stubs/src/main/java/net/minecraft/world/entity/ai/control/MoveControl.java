package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Stand-in for net.minecraft.world.entity.ai.control.MoveControl, the host's walk steering: keeps the wanted position, faces it and steps toward it. */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x; wantedY = y; wantedZ = z; speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void tick() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
            if (dx * dx + dz * dz > 2.5e-7) mob.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
            // A straight step toward the wanted position at the mob's speed (no collisions, no friction).
            double d = Math.sqrt(dx * dx + dz * dz), step = Math.min(d, speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
            if (d > 1e-4) mob.setPos(mob.getX() + dx / d * step, mob.getY(), mob.getZ() + dz / d * step);
        } else if (operation == Operation.JUMPING) {
            operation = Operation.WAIT;
        }
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
