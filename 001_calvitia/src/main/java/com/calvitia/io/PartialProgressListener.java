package com.calvitia.io;

/**
 * Allows you to set a floor and a gap that is used to relate the progress to a much larger progress.
 * 
 */
public class PartialProgressListener implements ProgressListener {
    
    ProgressListener listener;
    private float floor;
    private float gap;
    
    public PartialProgressListener(ProgressListener listener) {
        this(listener, 0.0f, 1.0f);
    }
    
    public PartialProgressListener(ProgressListener listener, float floor, float gap) {
        this.listener = listener;
        this.floor = floor;
        this.gap = gap;
    }

    @Override
    public void setProgress(float progress, String description) {
        // Maps 0..1 onto floor .. floor + gap. Example: floor 0.5, gap 0.25 and progress 0.4 give
        // 0.6.
        listener.setProgress(floor + progress * gap, description);
    }

    public void setFloor(float floor) {
        this.floor = floor;
    }

    public float getFloor() {
        return floor;
    }
    
    public void setGap(float gap) {
        this.gap = gap;
    }

    public float getGap() {
        return gap;
    }
}
