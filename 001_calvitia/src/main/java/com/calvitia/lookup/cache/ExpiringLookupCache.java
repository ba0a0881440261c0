/*
 * Extends the soft-reference cache so that each loaded entry is removed again after a set delay.
 * The loading callable registers a removal task for its key, cancelling any earlier one. It hands
 * that task through a thread-local to lookup, which schedules it on a shared daemon timer only
 * after the superclass has stored the result.
 */
package com.calvitia.lookup.cache;

import com.calvitia.lookup.Lookup;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

public class ExpiringLookupCache<I, O> extends SoftLookupCache<I, O> {

  public ExpiringLookupCache() {
    super();
  }

  public ExpiringLookupCache(Lookup<I, O> lookup) {
    super(lookup);
  }


  /**
   * The superclass runs this task inline in the thread that won the race for the key, so the
   * thread-local set here is read by that same thread's lookup.
   */
  protected FutureTask<O> getFutureTask(final I i) {
    return new FutureTask<O>(new Callable<O>() {
      public O call() throws Exception {
        TimerTask task = new TimerTask() {
          public void run() {
            remove(i);
          }
        };
        // Cancelling the task this one replaces keeps an older timer from evicting the freshly
        // loaded entry.
        TimerTask task2 = tasks.put(i, task);
        if (task2 != null)
          task2.cancel();
        O result = lookup.lookup(i);
        loaded.set(task);
        return result;
      }
    });
  }

  // The expiry starts once lookup has stored the result, else it could remove the entry before it is stored
  public O lookup(I i) throws Exception {
    O result = super.lookup(i);
    TimerTask task = loaded.get();
    if (task != null) {
      loaded.remove();
      // expireTime starts at 0, so unless setExpireTime is called the entry is removed as soon as
      // the timer thread gets to it.
      timer.schedule(task, getExpireTime());
    }
    return result;
  }

  private ThreadLocal<TimerTask> loaded = new ThreadLocal<TimerTask>();

  private ConcurrentHashMap<I, TimerTask> tasks = new ConcurrentHashMap<I, TimerTask>();

  private long expireTime;

  private static Timer timer = new Timer("ExpiringLookupCache", true);

  public void setExpireTime(long expireTime) {
    this.expireTime = expireTime;
  }

  public long getExpireTime() {
    return expireTime;
  }

}
