/*
 * A stand-in sound output device for machines without a sound card: a source data line that
 * takes the bytes written to it at playing pace (a buffer's worth ahead, as a sound card's line
 * does) and drops them. Java's software synthesizer opens it (open, isOpen, start, isActive,
 * getBufferSize), writes to it from its audio thread and closes it; the other members are what
 * the SourceDataLine interface asks for.
 */
package soundstub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

public class SilentLine implements SourceDataLine {

    private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
    private int bufferSize;
    private volatile boolean open;
    private volatile boolean running;
    private long bytesWritten;
    /** System.nanoTime() at which the bytes written so far would have finished playing. */
    private long playedUntil;

    @Override
    public void open(AudioFormat format, int bufferSize) {
        this.format = format;
        // half a second when the caller leaves it open, and whole frames
        int frame = Math.max(1, format.getFrameSize());
        this.bufferSize = bufferSize > 0 ? bufferSize - bufferSize % frame : frame * (int) (bytesPerSecond() / 2 / frame);
        this.open = true;
        this.bytesWritten = 0;
        this.playedUntil = System.nanoTime();
    }

    @Override
    public int write(byte[] data, int offset, int length) {
        if (!open) {
            return 0;
        }
        bytesWritten += length;
        long now = System.nanoTime();
        playedUntil = Math.max(playedUntil, now) + length * 1_000_000_000L / bytesPerSecond();
        long wait = playedUntil - now - bufferSize * 1_000_000_000L / bytesPerSecond();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return length;
    }

    private long bytesPerSecond() {
        return Math.max(1L, (long) (format.getFrameSize() * format.getFrameRate()));
    }

    @Override public void open(AudioFormat format) { open(format, 0); }
    @Override public void open() { open(format, 0); }
    @Override public void close() { open = false; running = false; }
    @Override public boolean isOpen() { return open; }
    @Override public void start() { running = true; }
    @Override public void stop() { running = false; }
    @Override public boolean isRunning() { return running; }
    @Override public boolean isActive() { return running; }
    @Override public void drain() { }
    @Override public void flush() { }
    @Override public AudioFormat getFormat() { return format; }
    @Override public int getBufferSize() { return bufferSize; }
    @Override public int available() { return bufferSize; }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public long getLongFramePosition() { return bytesWritten / Math.max(1, format.getFrameSize()); }
    @Override public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1_000_000L / Math.max(1f, format.getFrameRate()));
    }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public Line.Info getLineInfo() { return SilentMixer.LINE_INFO; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls");
    }
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
