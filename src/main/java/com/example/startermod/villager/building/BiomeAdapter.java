package com.example.startermod.villager.building;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

/**
 * Local building style, read from the ground: snow-covered land builds in spruce and snow,
 * sand in sandstone, red sand and terracotta in terracotta. Blueprints are written in the
 * default materials and adapted block by block as they are placed.
 */
public final class BiomeAdapter {
    public enum Palette { DEFAULT, SNOW, SANDSTONE, BADLANDS }

    /** Of the 9 ground samples, this many must agree on a style. */
    private static final int MIN_AGREEING_SAMPLES = 3;

    private BiomeAdapter() {
    }

    /**
     * The style of the chunk column around pos, from the surface at 9 points across it (so every
     * block of a building in one chunk gets the same style).
     */
    public static Palette paletteFor(class_1937 world, class_2338 pos) {
        int cx = (pos.method_10263() >> 4 << 4) + 8, cz = (pos.method_10260() >> 4 << 4) + 8;
        int snow = 0, sand = 0, red = 0;
        for (int dx = -6; dx <= 6; dx += 6) {
            for (int dz = -6; dz <= 6; dz += 6) {
                int top = world.method_8624(class_2902.class_2903.field_13203, cx + dx, cz + dz);
                class_2680 cover = world.method_8320(new class_2338(cx + dx, top, cz + dz));
                class_2680 ground = world.method_8320(new class_2338(cx + dx, top - 1, cz + dz));
                if (cover.method_27852(class_2246.field_10477) || ground.method_27852(class_2246.field_10491)) snow++;
                else if (ground.method_27852(class_2246.field_10102) || ground.method_27852(class_2246.field_9979)) sand++;
                else if (ground.method_27852(class_2246.field_10534) || ground.method_27852(class_2246.field_10415)) red++;
            }
        }
        int most = Math.max(snow, Math.max(sand, red));
        if (most < MIN_AGREEING_SAMPLES) return Palette.DEFAULT;
        return most == snow ? Palette.SNOW : most == sand ? Palette.SANDSTONE : Palette.BADLANDS;
    }

    /** The template block in the local style: stone and earth become the style's stone, oak logs spruce in the snow. */
    public static class_2680 adapt(class_3218 world, class_2338 pos, class_2680 template) {
        class_2248 b = template.method_26204();
        boolean masonry = b == class_2246.field_10445 || b == class_2246.field_10056 || b == class_2246.field_10566;
        class_2248 to = switch (paletteFor(world, pos)) {
            case SNOW -> b == class_2246.field_10431 ? class_2246.field_10037 : b == class_2246.field_10566 ? class_2246.field_10491 : b;
            case SANDSTONE -> masonry ? class_2246.field_9979 : b;
            case BADLANDS -> masonry ? class_2246.field_10415 : b;
            case DEFAULT -> b;
        };
        return to == b ? template : to.method_9564();
    }
}
