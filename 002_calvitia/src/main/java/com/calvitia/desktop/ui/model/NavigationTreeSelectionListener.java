/*
 * Calls NavigationTree.update on every selection change, whatever paths the event added or
 * removed.
 */
package com.calvitia.desktop.ui.model;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class NavigationTreeSelectionListener implements TreeSelectionListener {

    private NavigationTree navigationTree;

    public NavigationTreeSelectionListener(NavigationTree navigationTree) {
        this.navigationTree = navigationTree;
    }

    public void valueChanged(TreeSelectionEvent event) {

        navigationTree.update();
    }

}
