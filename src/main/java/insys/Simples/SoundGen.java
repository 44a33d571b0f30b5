/*
 * Plays tones on a background thread: the UI thread adds pairs of integers to the shared queue, a
 * duration in milliseconds first and then a frequency in Hz. run checks every 100 ms until at
 * least two entries are waiting, removes both and passes them to genTone. genTone builds a 16-bit
 * mono sine wave at 8000 samples per second, fading it in and out over a twentieth of the samples
 * at each end. It plays the wave through a static AudioTrack and blocks until playback ends.
 * Errors are shown in a dialog posted to the UI thread.
 */
package insys.Simples;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class SoundGen extends Thread
{
  private byte generatedSnd[] = null;
  private Context context;
  /**
   * Sets both the buffer size (8 samples for each millisecond) and the AudioTrack rate of
   * sampleRate * 1000 = 8000 Hz.
   */
  private final int sampleRate = 8;   // Samples per millisecond
  public Queue<Integer> queue = new ConcurrentLinkedQueue<Integer>();  // Added to by the UI thread

  SoundGen(Context context)
  {
    super("SoundGen");
    this.context = context;
  }

  public void run()
  {
    int duration;

    while (true)
    {
      if (queue.size() < 2)
      {
        try
        {
          sleep(100);
        }
        catch (InterruptedException ex)
        {
          ex.printStackTrace();
        }
        continue;
      }

      // The queue order is duration first and frequency second, so producers must always add
      // values in that order.
      duration = queue.remove().intValue();
      genTone(queue.remove().intValue(), duration);
    }
  } // run

  void genTone(int freq, int ms)
  { // Play a sine wave of freq Hz for ms milliseconds
    if (freq <= 0 || ms <= 0)
    {
      return;
    }

    // For ms = 250 this gives 2000 samples, 4000 bytes and a ramp of 100 samples at each end.
    final double dnumSamples = (int)Math.ceil(sampleRate * ms);
    final int numBytes = (int)dnumSamples * 2; // 1 short per sample
    final double sample[] = new double[(int)dnumSamples];
    short valShort;
    int rampRegionSamples = (int)dnumSamples / 20;
    int i;

    for (i = 0; i < dnumSamples; i++)
    { // fill out the array
      sample[i] = Math.sin(freq * 2 * Math.PI * i / (sampleRate * 1000.0));
    }

    // convert to 16 bit pcm sound array
    // assumes the sample buffer is normalised.
    generatedSnd = new byte[numBytes];
    int idx = 0;

    for (i = 0; i < rampRegionSamples; i++)
    { // gradually increase amplitude to avoid clicking
      valShort = (short)((sample[i] * Short.MAX_VALUE) * i / rampRegionSamples);
      // The low byte goes first, giving the little-endian layout that ENCODING_PCM_16BIT reads.
      generatedSnd[idx++] = (byte)(valShort & 0x00ff);
      generatedSnd[idx++] = (byte)((valShort & 0xff00) >>> 8);
    }

    for (i = rampRegionSamples; i < dnumSamples - rampRegionSamples; i++)
    {
      valShort = (short)(sample[i] * Short.MAX_VALUE);
      generatedSnd[idx++] = (byte)((valShort) & 0x00ff);
      generatedSnd[idx++] = (byte)((valShort & 0xff00) >>> 8);
    }

    for (i = (int)dnumSamples - rampRegionSamples; i < dnumSamples; i++)
    { // gradually decrease amplitude
      // (dnumSamples - i) counts down from rampRegionSamples to 1, so the amplitude falls linearly
      // to nearly zero.
      valShort = (short)((sample[i] * Short.MAX_VALUE) * (dnumSamples - i) / rampRegionSamples);
      generatedSnd[idx++] = (byte)(valShort & 0x00ff);
      generatedSnd[idx++] = (byte)((valShort & 0xff00) >>> 8);
    }

    AudioTrack audioTrack = null;

    try
    {
      audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate * 1000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, numBytes, AudioTrack.MODE_STATIC);
      audioTrack.write(generatedSnd, 0, generatedSnd.length);
      audioTrack.play();
    }
    catch (Exception ex)
    {
      if (audioTrack != null) audioTrack.release();
      messageBox(ex.toString());
      return;
    }

    // The playback head is measured in frames, and one mono frame is one sample, so the loop ends
    // once every sample has been played.
    while (audioTrack.getPlaybackHeadPosition() < dnumSamples)
    {
      try
      {
        sleep(100);
      }
      catch (Exception ex)
      {
        ex.getLocalizedMessage();
      }
    } // playing

    audioTrack.release();
  } // genTone

  /**
   * context must be a SimplesActivity, since the cast is needed to call runOnUiThread.
   */
  void messageBox(final String msg)
  {
    // Called on this thread, which has no looper: the dialog is shown from the UI thread
    ((SimplesActivity)context).runOnUiThread(new Runnable() { public void run() {
      new AlertDialog.Builder(context)
        .setMessage(msg)
        .setPositiveButton("OK", null)
        .show();
    }});
  }
}
