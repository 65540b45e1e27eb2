// Stand-in for the phone's Nokia UI API tone player (com.nokia.mid.sound.Sound), a device that is
// not emulated here: it takes the tone data and plays nothing.
package com.nokia.mid.sound;

public class Sound
{
	public Sound(byte[] data, int type)
	{
	}

	public void play(int loops)
	{
	}
}
