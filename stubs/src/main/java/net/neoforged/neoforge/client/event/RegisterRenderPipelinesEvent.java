package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's RegisterRenderPipelinesEvent: keeps the render pipelines registered. */
public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {
    public final List<RenderPipeline> pipelines = new ArrayList<>();

    public void registerPipeline(RenderPipeline pipeline) { pipelines.add(pipeline); }
}
