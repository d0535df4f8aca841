package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/** Stand-in for net.minecraft.client.renderer.SubmitNodeStorage: the frame's submissions; it keeps the name tags (text and where, relative to the camera), the rest draws nothing. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    public final List<NameTag> nameTags = new ArrayList<>();

    /** A name tag submitted this frame. */
    public record NameTag(Component text, Vec3 at) {}

    @Override
    public void submitNameTag(PoseStack ps, Vec3 attachment, int offset, Component text, boolean seeThrough, int light, double distanceSq, CameraRenderState camera) {
        Vector3f at = ps.last().pose().transformPosition((float) attachment.x, (float) attachment.y, (float) attachment.z, new Vector3f());
        nameTags.add(new NameTag(text, new Vec3(at.x, at.y, at.z)));
    }

    /** Forgets the last frame's submissions. */
    public void clear() { nameTags.clear(); }
}
