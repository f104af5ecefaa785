// Stand-in for Minecraft's multiplayer server entry; the stand-in game plays single player only.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip = "";
}
