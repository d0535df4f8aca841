package net.minecraft.network.chat;

/** Stand-in for net.minecraft.network.chat.CommonComponents: shared components. */
public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component SPACE = Component.literal(" ");

    private CommonComponents() {}
}
