// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** ActionResult: what a use of an item or entity came to. */
public enum class_1269 {
    field_5812, // SUCCESS
    field_5811, // PASS
    field_5814  // FAIL
}
