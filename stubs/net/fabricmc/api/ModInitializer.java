// Stand-in for the Fabric loader (net.fabricmc:fabric-loader), which no registry here serves.
package net.fabricmc.api;

/** A mod's "main" entrypoint: the loader creates it and calls onInitialize() once at start. */
public interface ModInitializer {
    void onInitialize();
}
