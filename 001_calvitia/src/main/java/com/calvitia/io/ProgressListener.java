package com.calvitia.io;

/**
 * Listener for keeping track fo progress for operations that take a long time.
 * Progress can be with a percentage or indeterminate where progress is negative.
 */
public interface ProgressListener {
    
    /**
     * Any negative progress is indeterminate; -1 is the usual value.
     */
    public static final float INDETERMINATE = -1;
    
    public static final float COMPLETE = 1.0f;

    public void setProgress(float progress, String description);
    
}
