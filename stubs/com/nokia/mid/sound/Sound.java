// Stand-in for the Nokia UI API's tone player, a device: it takes the game's calls and plays nothing.
package com.nokia.mid.sound;

public class Sound {

  public static final int FORMAT_TONE = 1;

  public Sound(byte[] data, int type) {
  }

  public void init(byte[] data, int type) {
  }

  /**
   * This stub ignores the tone data and plays nothing, while Nokia's Sound plays the tone.
   */
  public void play(int loop) {
  }
}
