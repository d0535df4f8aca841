package com.fensaro.awakened.content.limitless.blue;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Where a Blue burst happened and the bodies it was holding at that moment.
 */
public record BluePop(Vec3 center, List<LivingEntity> bodies) {}
