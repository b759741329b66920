/*
 * A sound to play, as a wav file name and repeat count.
 */
package com.pelbezo.accudart.entries;

public class SoundCommand {
    public String fileName;
    public int    playCount;
}
