/*
 * Plays one of six tone clips by index, loading them all into a shared static array on the first
 * play request; errors are printed or swallowed, not thrown.
 */
package square;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

public class SoundManager
{
  private static Sound[] sounds;
  
  static void loadSounds()
  {
    try
    {
      sounds = new Sound[6];
      
      // Each resource is read with its exact byte length; type 1 is the tone format
      sounds[0] = new Sound(readResource("/bk.ott", 172), 1);
      sounds[1] = new Sound(readResource("/start.ott", 21), 1);
      sounds[2] = new Sound(readResource("/down.ott", 25), 1);
      sounds[3] = new Sound(readResource("/clean.ott", 51), 1);
      sounds[4] = new Sound(readResource("/gameover.ott", 18), 1);
      sounds[5] = new Sound(readResource("/splash.ott", 18), 1);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private static byte[] readResource(String path, int length)
  {
    byte[] buffer = new byte[length];
    try
    {
      // The leading slash makes each path resolve from the classpath root.
      InputStream stream = path.getClass().getResourceAsStream(path);
      // readFully fails if the resource is shorter than length, so null is returned.
      new DataInputStream(stream).readFully(buffer);
      stream.close();
      return buffer;
    }
    catch (Exception e) {}
    return null;
  }
  
  public static void playSound(int soundIndex, boolean play)
  {
    if (play)
    {
      // The array is assigned before any clip is read, so loading runs only once even if a read
      // fails.
      if (sounds == null) {
        loadSounds();
      }
      try
      {
        // An index outside 0 to 5 throws, and the exception is only printed.
        sounds[soundIndex].play(1);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
