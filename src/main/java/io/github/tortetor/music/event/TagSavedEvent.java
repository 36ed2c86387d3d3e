package io.github.tortetor.music.event;

import org.jaudiotagger.audio.AudioFile;

/**
 * Posted after tags were written: flag 1 when a new cover was written, 2 for text fields only.
 */
public class TagSavedEvent {

    private final int flag;

    public TagSavedEvent(int flag, AudioFile audioFile) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
