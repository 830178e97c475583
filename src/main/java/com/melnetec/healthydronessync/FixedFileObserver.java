package com.melnetec.healthydronessync;

import android.os.FileObserver;

/**
 * Watches one folder for all of FileObserver's events. Subclasses override onEvent(int, String),
 * which receives FileObserver's event codes and the name of the file inside the folder.
 */
public abstract class FixedFileObserver extends FileObserver {

    /**
     * The path-only constructor watches every FileObserver event on this one folder.
     */
    public FixedFileObserver(String path) {
        super(path);
    }
}
