package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Stand-in for net.minecraft.world.entity.ai.control.MoveControl, the host's walk steering: keeps the wanted position and faces it. */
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
        } else if (operation == Operation.JUMPING) {
            operation = Operation.WAIT;
        }
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
