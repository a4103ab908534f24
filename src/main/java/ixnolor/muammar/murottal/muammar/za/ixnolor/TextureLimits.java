/*
 * Shared mutable bounds, in pixels, that ThumbnailLoadTask reads to keep decoded bitmaps within
 * what can be drawn.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * The largest bitmap the hardware canvas can draw. MaxTextureSizeLinearLayout records it from the
 * first hardware-accelerated draw; until then it holds a size every GPU supports.
 */
public final class TextureLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;

    private TextureLimits() {
    }
}
