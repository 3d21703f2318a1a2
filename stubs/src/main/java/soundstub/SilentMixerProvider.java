/*
 * A stand-in sound output device for machines without a sound card (these build machines and CI).
 * Java's MIDI software synthesizer, which the emulator plays "audio/midi" through, opens a
 * javax.sound.sampled SourceDataLine; where there is no sound card there is none, and the
 * emulator prints MidiUnavailableException. This provider (registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider) offers one mixer whose lines take the
 * bytes at playing pace and drop them. It is not part of the game.
 */
package soundstub;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

    private static final Mixer MIXER = new SilentMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {SilentMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(SilentMixer.INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }
}
