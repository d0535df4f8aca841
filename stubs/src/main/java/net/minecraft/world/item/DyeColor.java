package net.minecraft.world.item;

/** Stand-in for net.minecraft.world.item.DyeColor, the host's enum of that name: the sixteen dyes with an id and a colour. */
public enum DyeColor {
    WHITE(0xF0F0F0), ORANGE(0xF08020), MAGENTA(0xC040C0), LIGHT_BLUE(0x40B0E0), YELLOW(0xF0D030), LIME(0x80C020),
    PINK(0xF0A0C0), GRAY(0x404848), LIGHT_GRAY(0xA0A098), CYAN(0x20A0A0), PURPLE(0x8030B0), BLUE(0x3040A0),
    BROWN(0x805030), GREEN(0x507020), RED(0xB03028), BLACK(0x202024);

    private final int rgb;

    DyeColor(int rgb) { this.rgb = rgb; }

    public static DyeColor byId(int id) { return id >= 0 && id < values().length ? values()[id] : WHITE; }
    public int getId() { return ordinal(); }
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public int getTextureDiffuseColor() { return 0xFF000000 | rgb; }
}
