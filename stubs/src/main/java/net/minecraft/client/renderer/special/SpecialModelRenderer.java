package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import java.util.function.Consumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3fc;

/** Stand-in for net.minecraft.client.renderer.special.SpecialModelRenderer: an item model drawn by code from an argument taken off the stack. */
public interface SpecialModelRenderer<T> {
    T extractArgument(ItemStack stack);

    void submit(T argument, ItemDisplayContext context, PoseStack poseStack, SubmitNodeCollector collector,
            int packedLight, int packedOverlay, boolean hasFoil, int outlineColor);

    void getExtents(Consumer<Vector3fc> output);

    interface Unbaked {
        MapCodec<? extends Unbaked> type();

        SpecialModelRenderer<?> bake(BakingContext context);
    }

    /**
     * This is empty in this stub, while the real baking context carries the entity model set and
     * other baking inputs.
     */
    interface BakingContext {
    }
}
