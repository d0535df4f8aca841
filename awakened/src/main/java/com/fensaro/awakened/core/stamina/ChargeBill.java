/*
 * Bills a resource step by step as an action's charge level rises, so each call takes only what
 * the new level still owes. The charge is mapped onto the min..max range and payTo takes the
 * shortfall. Once the resource can't cover a shortfall the bill stops taking more. refund returns
 * everything paid.
 */
package com.fensaro.awakened.core.stamina;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.PowerResource;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public final class ChargeBill {

    private static final int SYNC_INTERVAL = 4;

    private final float min;
    private final float max;
    private float paid;
    private boolean dry;

    private ChargeBill(float min, float max) {
        this.min = min;
        this.max = max;
        // Starting at min makes a charge of 0 owe nothing, because its target equals paid.
        this.paid = min;
    }

    public static ChargeBill opened(float min, float max) {
        return new ChargeBill(min, max);
    }

    public void payTo(ServerPlayer player, PowerResource resource, float charge) {
        // With min 2, max 10 and charge 0.5 the target is 6, leaving 4 behind; if only 3 is on
        // hand, take is 3, paid becomes 5 and dry is set.
        float target = Mth.lerp(Mth.clamp(charge, 0.0F, 1.0F), min, max);
        float behind = target - paid;
        if (behind <= 0.0F || dry) {
            return;
        }
        float take = Math.min(behind, resource.current(player));
        if (take > 0.0F) {
            resource.sustain(player, take);
            paid += take;
        }
        // Once dry, later calls return early, even if the resource refills.
        dry = take < behind;
        if (dry || player.tickCount % SYNC_INTERVAL == 0) {
            PowerService.sync(player);
        }
    }

    public float paidCharge() {
        // A zero-width or inverted range reports full charge.
        return max <= min ? 1.0F : Mth.clamp((paid - min) / (max - min), 0.0F, 1.0F);
    }

    public void refund(ServerPlayer player, PowerResource resource) {
        resource.refund(player, paid);
        paid = 0.0F;
        PowerService.sync(player);
    }
}
