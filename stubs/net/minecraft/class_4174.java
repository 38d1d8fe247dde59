// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** FoodComponent: nutrition, saturation, canAlwaysEat. */
public record class_4174(int comp_2491, float comp_2492, boolean comp_2493) {
}
