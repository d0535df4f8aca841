package com.fensaro.awakened.client;

import com.fensaro.awakened.content.summoning.SummonAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * One answer to which summoned minions are the local player's. Reads the client's
 * synced minion attachments only.
 */
public final class MinionView {
  private MinionView() {}

  /** The local player's living owned minions. Empty when the client lacks the world. */
  public static List<Mob> owned(Minecraft mc) {
    List<Mob> out = new ArrayList<>();
    if (mc.player == null || mc.level == null) return out;
    UUID self = mc.player.getUUID();
    // Only entities the client has for rendering are scanned, so minions outside that set are not
    // counted.
    for (Entity e : mc.level.entitiesForRendering()) {
      // Dead minions are excluded.
      if (e instanceof Mob m
          && m.isAlive()
          && SummonAttachments.minion(m).isOwnedBy(self)) {
        out.add(m);
      }
    }
    return out;
  }

  /** Fielded (non-conjured) minions of the local player. */
  public static int fielded(Minecraft mc) {
    return fielded(owned(mc));
  }

  /** {@link #fielded} over an already-scanned list. */
  public static int fielded(List<Mob> owned) {
    int n = 0;
    for (Mob m : owned) if (!SummonAttachments.minion(m).conjured()) n++;
    return n;
  }
}
