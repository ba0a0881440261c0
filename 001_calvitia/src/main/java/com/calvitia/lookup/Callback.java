package com.calvitia.lookup;

/**
 * Receiver of an AsyncLookup result. isNeeded is checked once, just before the lookup starts.
 */
public interface Callback<O> {
  /**
   * Called by the lookup as a callback.
   * 
   * @param o the See {@link Lookup#lookup(Object)}.
   */
  public void callback(O o);

  /**
   * Returns true if this callback is still needed/wanted by the caller.  
   */
  public boolean isNeeded();

  /**
   * This is called when an exception is thrown in the lookup callback runnable.
   *   
   * @param throwable The throwable that was thrown.
   */
  public void error(Throwable throwable);
}
