package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/** Stand-in for net.minecraft.client.renderer.SubmitNodeStorage: the frame's submissions; it keeps the name tags and the world text (text and where, relative to the camera), the rest draws nothing. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    public final List<NameTag> nameTags = new ArrayList<>();
    public final List<Text> texts = new ArrayList<>();

    /** A name tag submitted this frame. */
    public record NameTag(Component text, Vec3 at) {}

    /** A text submitted this frame. */
    public record Text(String text, Vec3 at) {}

    @Override
    public void submitNameTag(PoseStack ps, Vec3 attachment, int offset, Component text, boolean seeThrough, int light, double distanceSq, CameraRenderState camera) {
        Vector3f at = ps.last().pose().transformPosition((float) attachment.x, (float) attachment.y, (float) attachment.z, new Vector3f());
        nameTags.add(new NameTag(text, new Vec3(at.x, at.y, at.z)));
    }

    @Override
    public void submitText(PoseStack ps, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode mode, int light, int color, int background, int outlineColor) {
        Vector3f at = ps.last().pose().transformPosition(x, y, 0, new Vector3f());
        texts.add(new Text(text.text(), new Vec3(at.x, at.y, at.z)));
    }

    /** Forgets the last frame's submissions. */
    public void clear() {
        nameTags.clear();
        texts.clear();
    }
}
