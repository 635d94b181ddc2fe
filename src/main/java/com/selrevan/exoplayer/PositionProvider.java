package com.selrevan.exoplayer;

/**
 * A provider of the current playback position.
 */
public interface PositionProvider {

  /**
   * Returns the current playback position.
   *
   * @return The current position.
   */
  long getPositionUs();
}
