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
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
            if (dx * dx + dz * dz < 2.5e-7) { mob.setZza(0); return; }
            // Faces the wanted position and walks toward it at its speed (the mob's travel moves it); jumps up a block in the way.
            mob.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (dy > 0.6 && dx * dx + dz * dz < 1 || mob.horizontalCollision && mob.onGround()) mob.getJumpControl().jump();
        } else {
            if (operation == Operation.JUMPING) operation = Operation.WAIT;
            mob.setZza(0);
        }
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
