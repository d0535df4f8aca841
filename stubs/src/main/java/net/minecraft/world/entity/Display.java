package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.util.Brightness;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for net.minecraft.world.entity.Display, the host's display entity: its look is client-only, so the setters keep nothing. */
public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) { super(type, level); }

    public void setTransformation(Transformation t) {}
    public void setBrightnessOverride(Brightness b) {}
    public void setViewRange(float r) {}

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }
        public void setBlockState(BlockState state) {}
    }
}
