package net.minecraft.world.level.material;

/** Stand-in for net.minecraft.world.level.material.MapColor, the host's class of that name: a map colour as 0xRRGGBB. */
public class MapColor {
    public static final MapColor NONE = new MapColor(0), STONE = new MapColor(0x707070);
    public final int col;

    public MapColor(int col) { this.col = col; }
}
