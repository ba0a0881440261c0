/*
 * Base for panels that display one archived item. getView picks the concrete subclass from the
 * item's stored content type, subtype and text. Subclasses implement prepare for a given size.
 * openTemp exports the item to a temporary file and opens it with the desktop. close deletes that
 * file.
 */
package com.calvitia.desktop.view.data;

import com.calvitia.archive.ArchiveSchema;
import com.calvitia.archive.ArchivedData;
import com.calvitia.desktop.util.DesktopIntegration;
import com.calvitia.desktop.util.TempExporter;

import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ArchivedDataView extends JPanel implements ArchiveSchema {
	private static final Logger log = LoggerFactory.getLogger(ArchivedDataView.class);
	protected ArchivedData data;
	protected File tempFile;
	
	protected ArchivedDataView(ArchivedData data) {
		this.data = data;
	}
	
	/**
	 * The checks run in order, so the content type wins over the subtype: an item typed "image"
	 * gets the Image view whatever its subtype. Any stored text selects the Text view.
	 */
	public static ArchivedDataView getView(ArchivedData data)
	throws IOException {
		
		String contentType = data.getValue(CONTENT_TYPE);
		String subType = data.getValue(CONTENT_SUB_TYPE);
		String text = data.getValue(TEXT);
		
		if ("image".equals(contentType))
			return new Image(data);
		else if ("video".equals(contentType))
			return new Video(data);
		else if ("pdf".equals(subType))
			return new PDF(data);
		else if ("html".equals(subType))
			return new HTML(data);
		else if ("text".equals(contentType) || text != null)
			return new Text(data);
		else
			return new Default(data);
	}
	
	public abstract void prepare(int width, int height);
	
	/**
	 * Returns null unless a subclass provides a toolbar.
	 */
	public JComponent getTools() {
		return null;
	}
	
	/**
	 * The export happens once and the file is reused on later calls. A failed export or open, or a
	 * desktop that cannot open files, ends in the error dialog.
	 */
	protected void openTemp() {
		boolean opened = false;
		if (DesktopIntegration.canOpen()) {
			if (tempFile == null) {
				try {
					tempFile = TempExporter.exportTemp(data);
					tempFile.deleteOnExit();
				} catch (Exception e) {
					//pass through and handle
				}
			}
			if (tempFile != null) {
				try {
					DesktopIntegration.open(tempFile);
					opened = true;
				} catch (Exception e) {
					//pass through
				}
			}
		}
		if (!opened) {
			JOptionPane.showMessageDialog(this, "Could not open file", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Clearing the field makes the next openTemp export afresh.
	 */
	public void close() {
		if (tempFile != null) {
			tempFile.delete();
			tempFile = null;
		}
	}
}
