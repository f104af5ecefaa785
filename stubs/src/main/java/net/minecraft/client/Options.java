// Stand-in for Minecraft's options: the movement keys and the focus pause setting.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUp = new KeyMapping(), keyJump = new KeyMapping(), keySprint = new KeyMapping();
    public boolean pauseOnLostFocus = true;
}
