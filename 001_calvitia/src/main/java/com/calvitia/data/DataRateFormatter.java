/*
 * Formats a transfer rate and, when the total is known, a remaining-time estimate, using a sliding
 * window of samples of elapsed time and bytes done. Each format call records one sample, so the
 * rate is smoothed over the last sampleCount calls.
 */
package com.calvitia.data;

public class DataRateFormatter {
  private static int DEFAULT_SAMPLE_COUNT= 10;
  
  private int sampleCount= DEFAULT_SAMPLE_COUNT;
  private long[] timeSamples= new long[DEFAULT_SAMPLE_COUNT];
  private long[] bytesSamples= new long[DEFAULT_SAMPLE_COUNT];
  private int samplePointer= 0;
  
  /**
   * The rate is bytes per millisecond, which equals kB/s, and above 2000 it is shown as MB/s. For
   * example, 2,500,000 bytes in 1000 ms gives 2500 and prints 2 MB/s. A zero or negative elapsed
   * time returns "..." without taking a sample.
   */
  public String format(long elapsedTime, long totalBytes, long bytesSoFar) {
    if (elapsedTime > 0) {
      takeSample(elapsedTime, bytesSoFar);
      long bytesPerMilli= getBytesPerMilli();
      // An unknown total (zero or less) or a zero rate leaves remainingMillis at -1, so no time
      // estimate is appended.
      long remainingBytes= totalBytes > 0 ? totalBytes - bytesSoFar : -1;
      long remainingMillis= remainingBytes > 0 && bytesPerMilli > 0 ? remainingBytes / bytesPerMilli : -1;
      StringBuilder mb= new StringBuilder();
      if (bytesPerMilli > 2000) {
        mb.append( bytesPerMilli / 1000).append(" MB/s");
      } else {
        mb.append(bytesPerMilli).append(" kB/s");
      }
      // At most two units are shown, and a zero unit does not use up precision. For example,
      // 3,725,000 ms left is 0 d, 1 h and 2 m, so the text is 1 h 2 m and the 5 s are dropped.
      if (remainingMillis > 0) {
        mb.append(" - ");
        int precision= 2;
        int days= (int) Math.floor(remainingMillis / (1000l * 60 * 60 * 24));
        if (days > 0) {
          mb.append(days).append(" d ");
          precision--;
        }
        remainingMillis= remainingMillis % (1000l * 60 * 60 * 24);
        int hours= (int) Math.floor(remainingMillis / (1000l * 60 * 60));
        if (hours > 0) {
          mb.append(hours).append(" h ");
          precision--;
        }
        if (precision > 0) {
          remainingMillis= remainingMillis % (1000l * 60 * 60);
          int minutes= (int) Math.floor(remainingMillis / (1000l * 60));
          if (minutes > 0) {
            mb.append(minutes).append(" m ");
            precision--;
          }
          if (precision > 0) {
            remainingMillis= remainingMillis % (1000l * 60);
            int seconds= (int) Math.floor(remainingMillis / 1000l);
            if (seconds > 0)
              mb.append(seconds).append(" s");
          }
        }
      }
      return mb.toString();
    } else {
      return "...";
    }
  }
  
  /**
   * Once the window is full, both arrays shift left by one, dropping the oldest sample, so the
   * newest always lands at the end.
   */
  private void takeSample(long time, long bytes) {
    if (samplePointer == sampleCount) {
      System.arraycopy(timeSamples, 1, timeSamples, 0, sampleCount - 1);
      System.arraycopy(bytesSamples, 1, bytesSamples, 0, sampleCount - 1);
      samplePointer--;
    }
    timeSamples[samplePointer]= time;
    bytesSamples[samplePointer]= bytes;
    samplePointer++;
  }
  
  /**
   * Until the window fills, returns the cumulative rate of the newest sample. After that it
   * returns the mean of the sampleCount minus one per-interval rates.
   */
  private int getBytesPerMilli() {
    if (samplePointer < sampleCount) {
      return Math.round((float) bytesSamples[samplePointer - 1] / timeSamples[samplePointer - 1]);
    } else { // use the average rates over time.
      int calcs= sampleCount - 1;
      float avg= 0;
      for (int i= 0; i < calcs; i++) {
        avg+= (float) (bytesSamples[i + 1] - bytesSamples[i]) / (timeSamples[i + 1] - timeSamples[i]);
      }
      return Math.round(avg / calcs);
    }
  }
  
  /**
   * Replaces both arrays and resets the pointer, discarding all samples taken so far.
   */
  public void setSampleCount(int sampleCount) {
    this.sampleCount= sampleCount;
    this.bytesSamples= new long[sampleCount];
    this.timeSamples= new long[sampleCount];
    this.samplePointer= 0;
  }
  public int getSampleCount() {
    return sampleCount;
  }
}
