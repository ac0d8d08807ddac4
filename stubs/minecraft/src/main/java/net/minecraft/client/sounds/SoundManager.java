// Stand-in for net.minecraft.client.sounds.SoundManager (outside code that cannot be had here); records the sounds it is asked to play.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** No audio device: every sound asked for is kept in order so it can be read back. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    public void m_120367_(SoundInstance sound) {
        play(sound);
    }

    public List<SoundInstance> played() {
        return Collections.unmodifiableList(played);
    }
}
