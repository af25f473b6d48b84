package sound;

import com.lightcone.vavcomposition.audio.AudioMixer;

/**
 * The audio of an export: every sound added to its mixer, mixed into one PCM stream.
 */
public final class AudioSource {
    /**
     * Made with the source and never replaced.
     */
    public final AudioMixer mixer = new AudioMixer();
}
