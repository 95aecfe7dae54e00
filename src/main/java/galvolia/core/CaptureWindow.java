/*
 * Keeps the latest 16-bit PCM samples as floats in a fixed-size ring: append writes from next and
 * wraps, and snapshot returns them oldest first.
 */
package galvolia.core;

import java.util.Arrays;

public final class CaptureWindow {
  private final float[] history;
  private int next;
  public CaptureWindow(int maxSamples) {
    if (maxSamples <= 0) throw new IllegalArgumentException("empty capture window");
    history = new float[maxSamples];
  }
  public void clear() { Arrays.fill(history, 0f); next = 0; }
  public void append(short[] input, int offset, int valid) {
    int source = offset;
    int remaining = valid;
    while (remaining > 0) {
      int copied = Math.min(remaining, history.length - next);
      for (int ordinal = 0; ordinal < copied; ordinal++) {
        // Dividing by 32768 maps -32768..32767 to -1.0 up to just under 1.0.
        history[next + ordinal] = input[source + ordinal] / 32768f;
      }
      source += copied;
      remaining -= copied;
      next += copied;
      // Wrapping keeps next within 0..length-1, which the tail split in snapshot relies on.
      if (next == history.length) next = 0;
    }
  }
  public float[] snapshot() {
    float[] out = new float[history.length];
    // For length 4 and next 1, this copies history[1..3] and then history[0]; slots not yet
    // written read as zero.
    int tail = history.length - next;
    System.arraycopy(history, next, out, 0, tail);
    System.arraycopy(history, 0, out, tail, next);
    return out;
  }
}
