// Stand-in for Minecraft's sound manager: it counts the sounds played instead of playing them.
package net.minecraft.client.sounds;

public class SoundManager {
    public int played;

    /**
     * Counts the call and plays nothing; the game plays the sound.
     */
    public void play(String sound) { played++; }
}
