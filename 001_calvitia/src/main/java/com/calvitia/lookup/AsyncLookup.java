/*
 * Runs a Lookup on an Executor and hands each result, or anything thrown, to a Callback. The
 * callback's isNeeded is checked when the task runs rather than when it is submitted, so work that
 * is no longer wanted is skipped. Queued tasks compare so that higher priority sorts first.
 */
package com.calvitia.lookup;

import java.util.concurrent.Executor;

public class AsyncLookup<I, O> {

  public AsyncLookup(Lookup<I, O> lookup, Executor executor) {
    this.lookup = lookup;
    this.executor = executor;
  }


  public void lookup(I input, Callback<O> callback) {
    executor.execute(new AsyncRunnable(input, callback, 0));
  }

  public void lookup(I input, Callback<O> callback, long priority) {
    executor.execute(new AsyncRunnable(input, callback, priority));
  }

  private class AsyncRunnable implements Runnable, Comparable<AsyncRunnable> {
    final I input;
    final Callback<O> callback;
    final long priority;


    public AsyncRunnable(I input, Callback<O> callback, long priority) {
      this.input = input;
      this.callback = callback;
      this.priority = priority;
    }

    public void run() {
      if (callback.isNeeded()) {
        try {
          callback.callback(lookup.lookup(input));
        } catch (Throwable t) {
          callback.error(t);
        }
      }
    }

    /**
     * Orders by descending priority: a task with priority 5 compares before one with 0, so an
     * executor with a priority-ordered queue runs it first. The two-argument lookup uses 0.
     */
    public int compareTo(AsyncRunnable arg0) {
      if (arg0.priority > priority)
        return 1;
      else if (priority > arg0.priority)
        return -1;
      else
        return 0;
    }
  }

  private Executor executor;
  private Lookup<I, O> lookup;

}
