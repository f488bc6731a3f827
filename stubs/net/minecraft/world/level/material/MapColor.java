// Stand-in for Minecraft's MapColor (a block's colour on maps): only the members bsp_core calls.
package net.minecraft.world.level.material;

/** The colours are plain greys: which block shows which colour is only drawn on the client. */
public final class MapColor {

    /** None: not drawn. */
    public static final MapColor f_283808_ = new MapColor(0);
    public static final MapColor f_283818_ = new MapColor(0x707070);
    public static final MapColor f_283825_ = new MapColor(0x909090);
    public static final MapColor f_283927_ = new MapColor(0x404040);
    /** Metal. */
    public static final MapColor f_283906_ = new MapColor(0xA7A7A7);
    public static final MapColor f_283821_ = new MapColor(0x808080);
    public static final MapColor f_283875_ = new MapColor(0x606060);
    public static final MapColor f_283889_ = new MapColor(0xA0A0A0);

    public static final MapColor f_283743_ = new MapColor(0x606060);
    public static final MapColor f_283750_ = new MapColor(0x808080);

    /** col: the RGB colour. */
    public final int f_283871_;

    private MapColor(int rgb) {
        this.f_283871_ = rgb;
    }
}
