/*
 * Turns the head straight to the point in one tick, ignoring yMaxRotSpeed and xMaxRotAngle, and
 * never clamps it to the body, while the game turns within those limits each tick and clamps it.
 */
package net.minecraft.world.entity.ai.control;

import java.util.Optional;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Stand-in for net.minecraft.world.entity.ai.control.LookControl, the host's head aim: keeps the point looked at and turns the head to it. */
public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed, xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX, wantedY, wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity e) { setLookAt(e.getX(), e.getEyeY(), e.getZ()); }
    public void setLookAt(Entity e, float yMax, float xMax) { setLookAt(e.getX(), e.getEyeY(), e.getZ(), yMax, xMax); }
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, 10f, mob.getMaxHeadXRot()); }
    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x; wantedY = y; wantedZ = z; yMaxRotSpeed = yMax; xMaxRotAngle = xMax; lookAtCooldown = 2;
    }
    public boolean isLookingAtTarget() { return lookAtCooldown > 0; }

    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            getYRotD().ifPresent(y -> mob.yHeadRot = y);
            getXRotD().ifPresent(mob::setXRot);
        } else {
            mob.yHeadRot = mob.yBodyRot;
        }
        clampHeadRotationToBody();
    }
    protected void clampHeadRotationToBody() {}
    protected Optional<Float> getYRotD() {
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        return dx * dx + dz * dz < 1e-10 ? Optional.empty() : Optional.of((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
    }
    protected Optional<Float> getXRotD() {
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        return Math.abs(dy) < 1e-5 && h < 1e-5 ? Optional.empty() : Optional.of((float) -Math.toDegrees(Math.atan2(dy, h)));
    }
}
