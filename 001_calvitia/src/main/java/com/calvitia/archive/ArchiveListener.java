/*
 * Listener interface with one no-argument method, commitPerformed, which returns nothing.
 */
package com.calvitia.archive;

public interface ArchiveListener {

    public void commitPerformed();
}
