// Stand-in for the Fabric loader: the client entrypoint type that mods implement.
package net.fabricmc.api;

/** Created by the loader from a mod's "client" entrypoint and called once when the client starts. */
public interface ClientModInitializer {
    void onInitializeClient();
}
