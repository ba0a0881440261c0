/*
 * Shows the archive items (Hash values) held by a Model as a scrollable list of thumbnail cells in
 * a vertically stacked panel, and turns the user's actions on that list into model updates and
 * EventBus events. The constructor works out an optional highlight query from a search result,
 * binds Enter and double-click to publish a ViewEvent, and builds a right-click menu of history
 * queries. Each repaint of the list queues a background warm-up on a shared executor, which
 * requests cell models for rows near the visible range; two flags stop a warm-up that is already
 * running and keep extra ones from piling up. The selection methods convert between Hash values
 * and row indices. setArchivePanel must be called before any event is published, because each
 * ViewEvent and history query takes the stored panel.
 */
package com.calvitia.desktop.view;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchiveSearchList;
import com.calvitia.archive.analyzer.image.ImageAnalyzer;
import com.calvitia.desktop.Model;
import com.calvitia.desktop.event.ViewEvent;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.desktop.ui.model.ArchivedCollectionListModel;
import com.calvitia.desktop.ui.model.ListArchivedCellRenderer;
import com.calvitia.desktop.ui.model.ListArchivedModelFactory;
import com.calvitia.desktop.ui.model.NavigationTree;
import com.calvitia.hash.Hash;
import com.calvitia.lookup.Callback;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.login.FailedLoginException;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicListUI;

import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListView extends JPanel {

    private static Logger log = LoggerFactory.getLogger(ListView.class);

    /**
     * Static, so every ListView shares this one thread and warm-ups from all lists run one at a
     * time in the order they were queued.
     */
    private static Executor warmExecutor = Executors.newSingleThreadExecutor();

    private JScrollPane pane;
    private JList addTo;
    private ArchivedCollectionListModel listModel = new ArchivedCollectionListModel();
    private Model model;
    private ListSelectionListener selectionListener;
    private ArchivePanel archivePanel;

    /**
     * pendingWarm stays true from the moment a paint queues a warm-up until that run starts, so a
     * burst of paints queues only one run; cancelWarm tells a loop that is already running to
     * return early.
     */
    private AtomicBoolean pendingWarm = new AtomicBoolean(false);
    private AtomicBoolean cancelWarm = new AtomicBoolean(false);

    /**
     * Stays null unless the content is an ArchiveSearchList whose query, after unwrapping, does
     * not match all documents.
     */
    Query highlightQuery;

    public ListView(final Model model) {
        this.model = model;

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        List<Hash> content = model.getContent();

        if (content instanceof ArchiveSearchList) {
            Query q = ((ArchiveSearchList)content).getQuery();
            boolean h = !(q instanceof MatchAllDocsQuery);
            // Only one level of FilteredQuery is unwrapped. A FilteredQuery around a
            // MatchAllDocsQuery gives no highlight, and one around any other query highlights that
            // inner query.
            if (h && q instanceof FilteredQuery) {
                q = ((FilteredQuery)q).getQuery();
                h = !(q instanceof MatchAllDocsQuery);
            }
            if (h) {
                highlightQuery = q;
            }
        }

        addTo = new JList(listModel) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Only the first paint after a run has started queues another run. Setting
                // cancelWarm before queuing makes any loop still running quit, so the new run
                // begins from the current scroll position.
                if (pendingWarm.compareAndSet(false, true)) {
                    cancelWarm.set(true);
                    warmExecutor.execute(warmRunnable);
                }
            }
        };

        // With no transfer handler the list has no built-in drag or clipboard transfer; drops are
        // handled through setDropTarget.
        addTo.setTransferHandler(null);

        addTo.getInputMap().put(KeyStroke.getKeyStroke("ENTER"),"details");
        addTo.getActionMap().put("details", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // With no selection the index is -1 and Enter does nothing.
                int i = addTo.getSelectedIndex();
                if (i >= 0) {
                    model.setIndex(i);
                    EventBus.publish(new ViewEvent(model, null, getArchivePanel()));
                }
            }
        });

        addTo.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                JList list = (JList)evt.getSource();
                if (evt.getClickCount() == 2) {
                    // Double-click detected
                    int index = list.locationToIndex(evt.getPoint());
                    model.setIndex(index);
                    EventBus.publish(new ViewEvent(model, null, getArchivePanel()));
                }
            }
            @Override
            public void mousePressed(MouseEvent e) { maybeShowPopup(e); }
            @Override
            public void mouseReleased(MouseEvent e) { maybeShowPopup(e); }
            private void maybeShowPopup(MouseEvent e) {
                // The popup trigger is tested on both press and release because platforms differ
                // in which of the two mouse events carries it.
                if (e.isPopupTrigger()) {
                    int row = addTo.locationToIndex(e.getPoint());
                    if (row != -1) {
                        Hash hash = (Hash)listModel.getElementAt(row);
                        try {
                            // One menu item is added for each CONTEXT metadata value of the
                            // clicked item. An exception from the lookup or while building the
                            // menu is logged and no menu is shown.
                            List<String> contexts = model.getArchive().getMetadataValues(hash, ArchiveSchema.CONTEXT);
                            JPopupMenu popup = new JPopupMenu();
                            for (final String context : contexts) {
                                JMenuItem history = new JMenuItem("Show History of ".concat(context));
                                history.addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent arg0) {
                                        try {
                                            NavigationTree.doHistoryQuery(context, ListView.this.getArchivePanel());
                                        } catch (FailedLoginException e1) {
                                            log.error(e1.getMessage(),e1);
                                        } catch (IOException e1) {
                                            log.error(e1.getMessage(),e1);
                                        }
                                    }
                                });
                                popup.add(history);
                            }
                            popup.show(e.getComponent(), e.getX(), e.getY());
                        } catch (Exception ex) {
                            log.error(ex.getMessage(), ex);
                        }
                    }
                }
            }
        });

        addTo.setMinimumSize(new Dimension(200,200));
        // A fixed cell size means JList never asks the renderer for each row's size; each cell is
        // the thumbnail height plus 8 pixels.
        addTo.setFixedCellHeight(ImageAnalyzer.thumbHeight + 8);
        addTo.setFixedCellWidth(300);
        ListArchivedCellRenderer cellRenderer = new ListArchivedCellRenderer(model.getArchiveConfig(), addTo);

        if (highlightQuery != null)
            cellRenderer.setHighlightQuery(highlightQuery);

        addTo.setCellRenderer(cellRenderer);

        // Disable the copy, cut and paste shortcuts on the list
        addTo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "none");
        addTo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "none");
        addTo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "none");

        // Key listeners whose class is nested in BasicListUI are removed, so typing keys no longer
        // moves the list's selection that way; the bindings in the input map still work.
        KeyListener[] kl = addTo.getKeyListeners();
        for (KeyListener k : kl) {
            if (BasicListUI.class.equals(k.getClass().getEnclosingClass())) {
                addTo.removeKeyListener(k);
            }
        }

        pane = new JScrollPane(addTo, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setMinimumSize(new Dimension(200,200));
        add(pane);

        listModel.setList(model.getContent());

        // Registers any EventBus-annotated handler methods of this instance with the bus.
        AnnotationProcessor.process(this);
    }

    private Runnable warmRunnable = new Runnable() {
        public void run() {
            // Both flags are cleared before the loop starts, so a paint that happens during the
            // loop both cancels this run and queues a fresh one.
            cancelWarm.set(false);
            pendingWarm.set(false); // reset predpainter

            int first = addTo.getFirstVisibleIndex();
            int last = addTo.getLastVisibleIndex();

            // The window reaches three times the visible span on each side. With rows 10 to 19
            // visible, diff is 27, start becomes 0 (from -17) and end becomes 46, capped at the
            // list size; the loops then request rows 20 to 45 and then rows 9 down to 0. With one
            // row or no row visible, diff is 0 and nothing is requested.
            int diff = (last-first)*3;
            if (diff > 0) { // check for valid value of list not empty
                int start = first - diff;
                if (start<0) start = 0;

                int end = last + diff;
                if (end > listModel.getSize())
                    end = listModel.getSize();

                // Rows after the visible range are requested before the rows above it, and each
                // request first checks whether a newer paint has cancelled this run.
                for (int i=last+1; i<end; i++) {
                    if (cancelWarm.get()) return;
                    final int index = i;
                    // The image handed to the callback is ignored; only the request itself
                    // matters. isNeeded works out the widened window again each time it is asked,
                    // so it follows the list's current scroll position, not the one this run
                    // started with.
                    ListArchivedModelFactory.getListArchivedModel(
                            model.getArchiveConfig(),
                            (Hash)listModel.getElementAt(i),
                            highlightQuery,
                            new Callback<BufferedImage>() {
                                public void callback(BufferedImage object) {
                                }
                                public void error(Throwable t) {
                                }
                                public boolean isNeeded() { // stop if outside current scope
                                    int min = addTo.getFirstVisibleIndex();
                                    int max = addTo.getLastVisibleIndex();
                                    int diff = (max - min) * 3;
                                    min -= diff;
                                    max += diff;
                                    // The bounds are exclusive here but inclusive in the backward
                                    // loop, so a row exactly on the edge counts as needed only
                                    // when it lies before the visible range.
                                    if (index > min && index < max) {
                                        return true;
                                    }
                                    return false;
                                }
                            }, 0);
                }
                for (int i=first-1; i>=start; i--) {
                    if (cancelWarm.get()) return;
                    final int index = i;
                    ListArchivedModelFactory.getListArchivedModel(
                            model.getArchiveConfig(),
                            (Hash)listModel.getElementAt(i),
                            highlightQuery,
                            new Callback<BufferedImage>() {
                                public void callback(BufferedImage object) {
                                }
                                public void error(Throwable t) {
                                }
                                public boolean isNeeded() {
                                    int min = addTo.getFirstVisibleIndex();
                                    int max = addTo.getLastVisibleIndex();
                                    int diff = (max - min) * 3;
                                    min -= diff;
                                    max += diff;
                                    if (index >= min && index <= max) {
                                        return true;
                                    }
                                    return false;
                                }
                            }, 0);
                }
            }
        }
    };

    private ArchivePanel getArchivePanel() {
        return archivePanel;
    }

    public void setArchivePanel(ArchivePanel panel) {
        archivePanel = panel;
    }

    public void autoScroll() {
        int index = this.getModel().getIndex();
        // Scrolls only when the model's index is off screen, and selects it only if it is not
        // already selected, so the selection listener gets no needless change.
        if (index >= 0) {
            if ((addTo.getFirstVisibleIndex() > index) ||
                    (addTo.getLastVisibleIndex() < index)) {
                addTo.ensureIndexIsVisible(index);
            }
            if (! addTo.isSelectedIndex(index)) {
                addTo.setSelectedIndex(index);
            }
        }
    }

    @Override
    public void setDropTarget(DropTarget dropTarget) {
        // Null, or the target already set, is ignored. The same target is given to the panel, the
        // scroll pane and the list, so a drop lands wherever it is released.
        if (dropTarget != null && dropTarget != getDropTarget()) {
            super.setDropTarget(dropTarget);
            pane.setDropTarget(dropTarget);
            addTo.setDropTarget(dropTarget);
        }
    }

    public List<Hash> getSelected() {
        // Values come back in ascending row order.
        Object[] selectedHashes = addTo.getSelectedValues();
        List<Hash> rlist = new ArrayList<Hash>(selectedHashes.length);
        for (Object o : selectedHashes) rlist.add((Hash)o);
        return rlist;
    }

    /**
     * Hashes not found in the model's content are skipped, and each lookup is a linear indexOf.
     * For hashes at positions 7 and 3, the list scrolls to row 3 and selects {7, 3}.
     */
    public void setSelected(List<Hash> hashes) {
        int len = hashes.size();
        List<Integer> positions = new ArrayList<Integer>(hashes.size());
        int min = -1;
        for (int i=0; i<len; i++) {
            int pos = model.getContent().indexOf(hashes.get(i));
            if (pos != -1) {
                positions.add(pos);
                if (min == -1 || pos < min) min = pos;
            }
        }
        if (min != -1) {
            addTo.ensureIndexIsVisible(min);
        }

        int[] sel = new int[positions.size()];
        for (int i=0; i<sel.length; i++)
            sel[i] = positions.get(i);
        addTo.setSelectedIndices(sel);
    }

    public int[] getSelectedIndices() {
        return addTo.getSelectedIndices();
    }

    public void setSelectedIndices(int[] indices) {
        // Scrolls to the first index in the given array, which is not always the lowest one.
        if (indices.length > 0)
            addTo.ensureIndexIsVisible(indices[0]);
        addTo.setSelectedIndices(indices);
    }

    public void selectAll() {
        addTo.setSelectionInterval(0, model.getContent().size()-1);
    }

    public void selectNone() {
        // Also resets the model's current index, not just the list's highlighted rows.
        model.setIndex(-1);
        addTo.clearSelection();
    }

    public void setSelectionListener(ListSelectionListener listener) {
        // Passing the listener that is already set changes nothing; any other listener replaces
        // the previous one.
        if (listener != selectionListener) {
            if (selectionListener != null) {
                addTo.removeListSelectionListener(selectionListener);
            }
            selectionListener = listener;
            addTo.addListSelectionListener(selectionListener);
        }
    }

    public int getAnchorSelectionIndex() {
        return addTo.getAnchorSelectionIndex();
    }

    public int getLeadSelectionIndex() {
        return addTo.getLeadSelectionIndex();
    }

    public Model getModel() {
        return model;
    }
    /**
     * Despite its name, this returns nothing; it asks for keyboard focus to go to the list.
     */
    public void getFocus() { addTo.requestFocusInWindow(); }

}
