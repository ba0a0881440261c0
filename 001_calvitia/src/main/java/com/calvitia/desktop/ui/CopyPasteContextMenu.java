/*
 * Gives text components a context menu that is rebuilt each time it opens, offering Copy, Paste
 * (editable components only) and Select All, each disabled when it would have no effect. decorate
 * builds one menu per component. The constructor registers a mouse listener on the component, and
 * that listener's reference is what keeps the menu alive.
 */
package com.calvitia.desktop.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class CopyPasteContextMenu extends JPopupMenu {
	private static final long serialVersionUID = -4662367506987974399L;

	public static void decorate(JTextComponent... contexts) {
		for (JTextComponent context : contexts) {
			new CopyPasteContextMenu(context);
		}
	}

	public CopyPasteContextMenu(final JTextComponent context) {
		context.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Both press and release are checked because isPopupTrigger fires on press on some
				// platforms and on release on others.
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					// Items from the previous opening are cleared so they do not pile up.
					CopyPasteContextMenu.this.removeAll();
					JMenuItem copy = new JMenuItem(new AbstractAction("Copy") {
						public void actionPerformed(ActionEvent arg0) {
							context.copy();
						}
					});

					// A zero-length selection leaves nothing to copy.
					if ((context.getSelectionEnd() - context.getSelectionStart()) == 0) {
						copy.setEnabled(false);
					}
					add(copy);

					if (context.isEditable()) {
						JMenuItem paste = new JMenuItem(new AbstractAction(
								"Paste") {
							public void actionPerformed(ActionEvent arg0) {
								context.paste();
							}
						});

						String contents;
						// Any failure to read the clipboard as text, such as an unsupported flavor
						// or a clipboard that is busy, disables Paste instead of stopping the menu
						// from opening.
						try {
							contents = (String) Toolkit.getDefaultToolkit()
									.getSystemClipboard().getData(
											DataFlavor.stringFlavor);
							if (contents == null || contents.length() == 0) {
								paste.setEnabled(false);
							}
						} catch (Exception e1) {
							paste.setEnabled(false);
						}

						add(paste);
					}

					JMenuItem selectAll = new JMenuItem(new AbstractAction(
							"Select All") {
						public void actionPerformed(ActionEvent arg0) {
							// Focus is requested first, since the selection highlight is normally
							// drawn only on a focused text component.
							context.requestFocusInWindow();
							context.selectAll();
						}
					});

					if (context.getText() == null
							|| context.getText().length() == 0) {
						selectAll.setEnabled(false);
					}
					add(selectAll);

					// Opens at the mouse position, measured relative to the component that
					// received the event.
					show(e.getComponent(), e.getX(), e.getY());
				}
			}

		});
	}
}
