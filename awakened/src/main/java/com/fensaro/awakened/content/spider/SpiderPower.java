package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Spider: web-swinging traversal and web weapons. Kit in unlock order: Web Swing, Web Shot, Web
 * Zip, Web Strike and Web Wings. The secondary key opens the web-type wheel on the client, whose
 * pick arrives through {@link SpiderTypeSync}.
 */
public final class SpiderPower extends Power {
    public SpiderPower() {
        super("spider", List.of(
                new WebSwingAbility(),   // 0
                new WebShotAbility(),    // 3
                new WebZipAbility(),     // 5
                new WebStrikeAbility(),  // 7
                new WebWingsAbility())); // 10
    }

    @Override public int themeColor() { return 0xFFD0343A; }
    @Override public int signatureSlot() { return 0; }

    @Override
    public void passiveTick(ServerPlayer player, PowerData data) {
        super.passiveTick(player, data);
        SpiderFreefall.tick(player);
        SpiderSense.tick(player);
    }

    @Override
    public void onAwaken(ServerPlayer player) {
        SpiderTypeSync.push(player);
        SpiderFx.twang(player.level(), player.getEyePosition());
    }

    @Override
    public void onLogin(ServerPlayer player, PowerData data) {
        SpiderTypeSync.push(player);
    }

    @Override
    public void onRespawn(ServerPlayer player, PowerData data) {
        SpiderTypeSync.push(player);
    }

    @Override
    protected void onAbilityStateCleared(ServerPlayer player) {
        SpiderVisualState.clearAll(player);
    }
}
