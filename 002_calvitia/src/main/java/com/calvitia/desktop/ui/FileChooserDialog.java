/*
 * Shows a modal, undecorated dialog for choosing files or folders. It has a table of the current
 * directory, a drop-down of that directory's ancestors, a name filter, a hidden-items toggle and
 * an optional new-folder button. Navigation by double-click, the path drop-down, Home,
 * setCurrentDirectory or setSelectedFile goes through updateTableModel, which lists the directory
 * through the Mode filter and passes the result to FileTableModel, where the filter text narrows
 * it again. The selection filter does not hide rows; instead both renderers grey them and
 * validateSelection disables OK. Callers configure the dialog, show it, then read ok() and
 * getSelectedFiles() after it closes.
 */
package com.calvitia.desktop.ui;

import com.calvitia.desktop.ui.model.TextFieldChangeListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileChooserDialog extends javax.swing.JDialog {

	private static Logger log = LoggerFactory.getLogger(FileChooserDialog.class);

	/**
	 * Each constant supplies two filters for listing a directory: one keeps items the file system
	 * view reports as hidden and one drops them. DIRECTORIES_ONLY also drops anything that is not
	 * a directory, while FILES_AND_DIRECTORIES and FILES_ONLY accept both kinds of item. Every
	 * call returns a new filter object.
	 */
	public enum Mode {

		FILES_AND_DIRECTORIES {
			public FileFilter getHideHiddenFilter() {
				return new FileFilter() {

					private FileSystemView view = FileSystemView.getFileSystemView();

					public boolean accept(File file) {
						return !view.isHiddenFile(file);
					}
				};
			}

			public FileFilter getShowHiddenFilter() {
				return new FileFilter() {

					public boolean accept(File file) {
						return true;
					}
				};
			}
		},
		FILES_ONLY {
			public FileFilter getHideHiddenFilter() {
				return new FileFilter() {

					private FileSystemView view = FileSystemView.getFileSystemView();

					public boolean accept(File file) {
						return !view.isHiddenFile(file);
					}
				};
			}

			public FileFilter getShowHiddenFilter() {
				return new FileFilter() {

					public boolean accept(File file) {
						return true;
					}
				};
			}
		},

		DIRECTORIES_ONLY {
			public FileFilter getHideHiddenFilter() {
				return new FileFilter() {

					private FileSystemView view = FileSystemView.getFileSystemView();

					public boolean accept(File file) {
						return file.isDirectory() && !view.isHiddenFile(file);
					}
				};
			}

			public FileFilter getShowHiddenFilter() {
				return new FileFilter() {

					public boolean accept(File file) {
						return file.isDirectory();
					}
				};
			}
		};

		public abstract FileFilter getShowHiddenFilter();

		public abstract FileFilter getHideHiddenFilter();
	}
	/**
	 * These are the values doClose stores in returnStatus; returnStatus starts at 0, so ok() stays
	 * false unless OK closed the dialog.
	 */
	private static int CANCEL = -1;
	private static int OK = 1;
	/**
	 * Looked up by reflection once, when the class loads; it stays null when JTable has no such
	 * method, and the table is then built without automatic row sorting.
	 */
	private static Method autoSorterMethod = null;

	static {
		try {
			autoSorterMethod = JTable.class.getDeclaredMethod("setAutoCreateRowSorter", boolean.class);
		} catch (Exception ex) {
		}
	}
	/**
	 * The mode and the hidden-items checkbox together decide currentFilter, and setMode and the
	 * checkbox handler each rebuild that filter and relist.
	 */
	private Mode mode = Mode.FILES_AND_DIRECTORIES;
	private int returnStatus;
	private File currentDirectory;
	private FileTableModel tableModel;
	private FileSystemView view = FileSystemView.getFileSystemView();
	private JFileChooser chooser = new JFileChooser();
	/**
	 * currentFilter decides which items are listed; selectionFilter, where null accepts all, only
	 * decides which listed rows may be chosen.
	 */
	private FileFilter currentFilter;
	private FileFilter selectionFilter;
	private boolean multiSelectEnabled = false;
	private boolean readOnly = true;
	private HelpDialog.Help help;

	/**
	 * The table model is built before initComponents because initComponents installs it on the
	 * table and fills the path box from currentDirectory. The selection-mode, read-only and
	 * listener calls come after it because they reach components that initComponents creates.
	 */
	public FileChooserDialog(Frame parent, boolean modal) {
		super(parent, modal);
		// On macOS the path list is cut at /Volumes and ends with the host name minus ".local".
		// Field initializers such as mac = false run before this body, so the assignment here is
		// not overwritten.
		if (System.getProperty("os.name").toLowerCase().startsWith("mac os x")) {
			mac = true;
			volumes = new File("/Volumes/");
			try {
				hostName = InetAddress.getLocalHost().getHostName().replace(".local", "");
				computerIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage("NSImage://NSComputer").getScaledInstance(16, 16, Image.SCALE_SMOOTH));
			} catch (UnknownHostException ex) {
			}
		}
		help = new HelpDialog.Help();
		help.setBodyType("text/html");
		currentDirectory = new File(System.getProperty("user.home"));
		// Starts with hidden items excluded, matching the unchecked hidden-items box.
		currentFilter = mode.getHideHiddenFilter();
		tableModel = new FileTableModel(currentDirectory.listFiles(currentFilter));

		initComponents();
		setMultiSelectEnabled(false);
		setReadOnly(true);
		// Every change in row selection re-checks whether OK may be enabled.
		fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				validateSelection();
			}
		});
		fileTable.setRowHeight(18);

		// Run once so OK starts disabled, since no row is selected yet.
		validateSelection();

		filterTextField.getDocument().addDocumentListener(filterListener);

		fileTable.getColumnModel().getColumn(0).setCellRenderer(new FileTableCellRenderer());
		fileTable.getColumnModel().getColumn(1).setCellRenderer(new DateTableCellRenderer());

		fileTable.addMouseListener(new java.awt.event.MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				// Double-clicking a directory opens it; double-clicking a file does nothing here.
				if (e.getClickCount() == 2) {
					int row = fileTable.rowAtPoint(e.getPoint());
					// a double click below the last row hits no row
					if (row < 0) {
						return;
					}
					// JTable.getValueAt takes a view row and maps it to the model, so this stays
					// correct when the table is sorted.
					File file = (File) fileTable.getValueAt(row, 0);
					if (file.isDirectory()) {
						currentDirectory = file;
						// The filter text is cleared before relisting so the new directory is not
						// narrowed by the old text.
						filterTextField.setText("");
						updateTableModel();
					}
				}
			}
		});

		// Binds the name "Cancel" in the root pane's action map to the same close-with-CANCEL path
		// as the Cancel button.
		getRootPane().getActionMap().put("Cancel", new AbstractAction() {

			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		// Enter in the dialog presses OK, which is enabled only for a valid selection.
		getRootPane().setDefaultButton(okButton);
		pathComboBox.setRenderer(new FileListRenderer());
		pathComboBox.requestFocusInWindow();

		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Set only on macOS, where it marks the directory at which getPath stops climbing.
	 */
	private File volumes;
	private boolean mac = false;
	/**
	 * Null except on macOS when the local host name resolves; when set it becomes the last path
	 * box entry.
	 */
	private String hostName;
	private Icon computerIcon;

	/**
	 * Builds the path box entries from the given file up through its parents, nearest first, then
	 * appends the host name if there is one. On macOS the walk stops before /Volumes, so
	 * /Volumes/Data/docs gives docs, /Volumes/Data, then the host. Elsewhere volumes is never read
	 * because mac is false. A null file yields only the host name, or an empty array when there is
	 * none.
	 */
	public Object[] getPath(File file) {
		ArrayList path = new ArrayList();
		while ((file != null) && (!mac || !volumes.equals(file))) {
			path.add(file);
			file = view.getParentDirectory(file);
		}
		if (hostName != null) {
			path.add(hostName);
		}
		return path.toArray();
	}

	private void initComponents() {//GEN-BEGIN:initComponents
		this.jScrollPane1 = new JScrollPane();
		this.fileTable = new JTable();
		// With automatic sorting on, clicking a header reorders rows in the view only; lookups
		// elsewhere use JTable.getValueAt, which maps view rows back to the model.
		if (autoSorterMethod != null) {
			try {
				autoSorterMethod.invoke(fileTable, true);
			} catch (Exception ex) {
				log.error("Cannot invoke table autosort", ex);
			}
		}

		this.headerLabel = new JLabel();
		this.okButton = new JButton();
		this.cancelButton = new JButton();
		this.pathComboBox = new JComboBox<>();
		this.homeButton = new JButton();
		this.newFolderButton = new JButton();
		this.showHiddenCheckBox = new JCheckBox();
		this.filterTextField = new JTextField();
		this.jLabel1 = new JLabel();
		this.clearFilterButton = new JButton();
		this.helpButton = new JButton();

		// 2 is DISPOSE_ON_CLOSE; closing still runs formWindowClosing, which records CANCEL.
		setDefaultCloseOperation(2);
		setResizable(false);
		setUndecorated(true);
		addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		this.fileTable.setForeground(new Color(0, 0, 0));
		// The table model must already exist here; the constructor creates it before calling this
		// method.
		this.fileTable.setModel(this.tableModel);
		this.fileTable.setShowVerticalLines(false);

		this.fileTable.getTableHeader().setReorderingAllowed(false);
		this.jScrollPane1.setViewportView(this.fileTable);
		this.fileTable.getColumnModel().getColumn(0).setResizable(false);
		this.fileTable.getColumnModel().getColumn(1).setResizable(false);

		this.headerLabel.setFont(this.headerLabel.getFont().deriveFont(this.headerLabel.getFont().getSize() + 3.0F));
		this.headerLabel.setText("Choose File");

		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		this.okButton.setText(bundle.getString("OK_BUTTON"));
		this.okButton.setSelected(true);
		this.okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		this.cancelButton.setText(bundle.getString("CANCEL_BUTTON"));
		this.cancelButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		// Filled from currentDirectory, so that field must be set before this method runs.
		this.pathComboBox.setModel(new DefaultComboBoxModel<>(getPath(currentDirectory)));
		this.pathComboBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				pathComboBoxActionPerformed(evt);
			}
		});

		this.homeButton.setText("Home");
		this.homeButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				homeButtonActionPerformed(evt);
			}
		});

		this.newFolderButton.setText("New Folder");
		this.newFolderButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				newFolderButtonActionPerformed(evt);
			}
		});

		this.showHiddenCheckBox.setText("Show hidden items");
		this.showHiddenCheckBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				showHiddenCheckBoxActionPerformed(evt);
			}
		});

		this.jLabel1.setText("Filter");

		this.clearFilterButton.setIcon(new ImageIcon(getClass().getResource("/clear-icon.png")));
		this.clearFilterButton.setToolTipText("Clear filter");
		this.clearFilterButton.setPreferredSize(new Dimension(24, 24));
		this.clearFilterButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				clearFilterButtonActionPerformed(evt);
			}
		});

		this.helpButton.setIcon(new ImageIcon(getClass().getResource("/iconHelp.png")));
		// Stays disabled until setHelp supplies a body.
		this.helpButton.setEnabled(false);
		this.helpButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				helpButtonActionPerformed(evt);
			}
		});

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// In these size triples -1 and -2 stand for the default and preferred size, and 32767 lets
		// the component stretch with the dialog.
		layout.setHorizontalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(1).add(this.jScrollPane1, -1, 480, 32767).add(layout.createSequentialGroup().add(layout.createParallelGroup(1).add(layout.createSequentialGroup().add(this.pathComboBox, 0, 277, 32767).addPreferredGap(0).add(this.newFolderButton).addPreferredGap(0).add(this.homeButton)).add(layout.createSequentialGroup().add(this.headerLabel, -1, 370, 32767).add(52, 52, 52))).add(18, 18, 18).add(this.helpButton)).add(2, layout.createSequentialGroup().add(this.jLabel1).addPreferredGap(0).add(this.filterTextField, -2, 81, -2).addPreferredGap(0).add(this.clearFilterButton, -2, -1, -2).add(18, 18, 18).add(this.showHiddenCheckBox).addPreferredGap(0, 66, 32767).add(this.cancelButton).addPreferredGap(1).add(this.okButton))).addContainerGap()));

		layout.setVerticalGroup(layout.createParallelGroup(1).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(1).add(layout.createSequentialGroup().add(this.headerLabel).add(7, 7, 7).add(layout.createParallelGroup(3).add(this.newFolderButton).add(this.homeButton).add(this.pathComboBox, -2, -1, -2))).add(this.helpButton)).add(7, 7, 7).add(this.jScrollPane1, -2, 217, -2).addPreferredGap(0).add(layout.createParallelGroup(1).add(layout.createSequentialGroup().add(this.showHiddenCheckBox).addContainerGap()).add(layout.createParallelGroup(1).add(layout.createParallelGroup(1).add(layout.createSequentialGroup().addPreferredGap(0, 21, 32767).add(layout.createParallelGroup(3).add(this.okButton).add(this.cancelButton)).addContainerGap()).add(layout.createSequentialGroup().add(layout.createParallelGroup(3).add(this.filterTextField, -2, -1, -2).add(this.jLabel1)).addContainerGap())).add(layout.createSequentialGroup().add(this.clearFilterButton, -2, -1, -2).addContainerGap())))));

		pack();
	}//GEN-END:initComponents

	private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		doClose(CANCEL);
	}//GEN-LAST:event_cancelButtonActionPerformed

	private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
		doClose(OK);
	}//GEN-LAST:event_okButtonActionPerformed

	private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
		doClose(CANCEL);
	}//GEN-LAST:event_formWindowClosing

	private void pathComboBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_pathComboBoxActionPerformed
		// Entries are directories as File objects or, from getPath, the macOS host name string.
		// Choosing any non-File entry lists the mounts under /Volumes without the mode or hidden
		// filters and cuts the path box down to the host name alone.
		Object o = pathComboBox.getSelectedItem();
		if (o instanceof File) {
			File file = (File) o;
			if (file.isDirectory()) {
				currentDirectory = file;
				updateTableModel();
			}
		} else {
			File[] files = volumes.listFiles();
			tableModel.update(files);
			pathComboBox.setModel(new DefaultComboBoxModel<>(getPath(null)));
		}
	}//GEN-LAST:event_pathComboBoxActionPerformed

	private void homeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_homeButtonActionPerformed
		setCurrentDirectory(new File(System.getProperty("user.home")));
	}//GEN-LAST:event_homeButtonActionPerformed

	private void showHiddenCheckBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showHiddenCheckBoxActionPerformed
		// Chooses the show-hidden or hide-hidden filter of the current mode to match the checkbox,
		// and relists when it differs from the filter in use.
		FileFilter toUse = showHiddenCheckBox.isSelected() ? mode.getShowHiddenFilter() : mode.getHideHiddenFilter();
		if (toUse != currentFilter) {
			currentFilter = toUse;
			updateTableModel();
		}
	}//GEN-LAST:event_showHiddenCheckBoxActionPerformed

	private void newFolderButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_newFolderButtonActionPerformed
		// Offers "untitled folder" as the default name; a null result means the prompt was
		// cancelled.
		String newFolder = (String) JOptionPane.showInputDialog(this, "New Folder Name", "Create New Folder", JOptionPane.QUESTION_MESSAGE, null, null, "untitled folder");
		if (newFolder != null) {
			File newDir = new File(currentDirectory, newFolder);
			// An existing folder of that name is reused. Either way setSelectedFile then opens the
			// parent and selects the folder if it appears in the listing.
			if (!newDir.exists()) {
				newDir.mkdirs();
			}
			setSelectedFile(newDir);
		}
	}//GEN-LAST:event_newFolderButtonActionPerformed

	private void clearFilterButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_clearFilterButtonActionPerformed
		// Clearing the text reaches the table model through filterListener rather than directly.
		filterTextField.setText("");
	}//GEN-LAST:event_clearFilterButtonActionPerformed

	private void helpButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_helpButtonActionPerformed
		HelpDialog.showHelp(this, help);
	}//GEN-LAST:event_helpButtonActionPerformed

	/**
	 * Relists the current directory and rebuilds the path box. The table model reapplies the
	 * current filter text to the new listing, so the text carries over unless a caller clears it
	 * first.
	 */
	private void updateTableModel() {
		tableModel.update(getFiles(currentDirectory));
		pathComboBox.setModel(new DefaultComboBoxModel<>(getPath(currentDirectory)));
	}

	/**
	 * Filters in two stages: the file system view's own hidden-file option, on while the box is
	 * unchecked, then currentFilter from the mode, which may also drop non-directories. Returns an
	 * empty array when nothing passes.
	 */
	private File[] getFiles(File dir) {
		ArrayList<File> files = new ArrayList<>();
		File[] fs = view.getFiles(dir, !showHiddenCheckBox.isSelected());
		for (File f : fs) {
			if (currentFilter.accept(f)) {
				files.add(f);
			}
		}
		return files.toArray(new File[0]);

	}

	/**
	 * Records the status before hiding and disposing, so ok() still reports how the dialog closed
	 * after it is gone.
	 */
	private void doClose(int status) {
		returnStatus = status;
		setVisible(false);
		dispose();
	}

	public boolean ok() {
		return (returnStatus == OK);
	}

	/**
	 * Reads rows through the table, which maps view rows to the model, so the order follows the
	 * on-screen order. Returns an empty array when nothing is selected. The selection filter is
	 * not applied here; it is enforced only by OK being disabled.
	 */
	public File[] getSelectedFiles() {
		int[] rows = fileTable.getSelectedRows();
		File[] files = new File[rows.length];
		for (int i = 0; i < rows.length; i++) {
			files[i] = (File) fileTable.getValueAt(rows[i], 0);
		}
		return files;
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Shows a modal ImportURLDialog on the event dispatch thread with a new owner frame and
		// exits the process when that window closes.
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				ImportURLDialog dialog = new ImportURLDialog(new JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {

					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}

	public File getCurrentDirectory() {
		return currentDirectory;
	}

	/**
	 * Does not clear the filter text, so the new listing is narrowed by whatever text is in the
	 * field.
	 */
	public void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
		updateTableModel();
	}

	/**
	 * Opens the parent of the file and selects the first row equal to it; nothing is selected when
	 * the filter text or mode keeps the file out of the listing.
	 */
	public void setSelectedFile(File file) {
		setCurrentDirectory(file.getParentFile());
		for (int i = 0; i < fileTable.getRowCount(); i++) {
			File f = (File) fileTable.getValueAt(i, 0);
			if (f.equals(file)) {
				fileTable.getSelectionModel().addSelectionInterval(i, i);
				break;
			}
		}
	}

	/**
	 * Keeps the header label and the help dialog's title in step with the window title.
	 */
	public void setTitle(String title) {
		super.setTitle(title);
		headerLabel.setText(title);
		help.setTitle(title);
	}

	/**
	 * Supplying a help body is what enables the help button; the body is shown as HTML, the type
	 * set in the constructor.
	 */
	public void setHelp(String help) {
		this.help.setBody(help);
		helpButton.setEnabled(true);
	}

	public void setSelectionFilter(FileFilter selectionFilter) {
		this.selectionFilter = selectionFilter;
	}

	public FileFilter getSelectionFilter() {
		return selectionFilter;
	}

	/**
	 * Rebuilds currentFilter for the new mode while keeping the hidden-items choice, then relists.
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
		currentFilter = showHiddenCheckBox.isSelected() ? mode.getShowHiddenFilter() : mode.getHideHiddenFilter();
		updateTableModel();
	}

	public Mode getMode() {
		return this.mode;
	}

	/**
	 * Single selection is the default; the constructor calls this with false once the table
	 * exists.
	 */
	public void setMultiSelectEnabled(boolean multiSelectEnabled) {
		this.multiSelectEnabled = multiSelectEnabled;
		if (multiSelectEnabled) {
			fileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			fileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
	}

	public boolean isMultiSelectEnabled() {
		return multiSelectEnabled;
	}

	/**
	 * When TextFieldChangeListener calls doUpdate, the field's text goes to the table model as its
	 * name filter; any exception is logged rather than thrown.
	 */
	private DocumentListener filterListener = new TextFieldChangeListener() {

		protected void doUpdate() {
			try {
				tableModel.setFilter(filterTextField.getText());
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}
	};

	/**
	 * OK is enabled only when at least one row is selected and, if a selection filter is set,
	 * every selected file passes it. For example, with a filter that accepts only directories,
	 * selecting a folder and a file together disables OK.
	 */
	private void validateSelection() {
		boolean isValid = fileTable.getSelectedRowCount() > 0;
		int[] rows = fileTable.getSelectedRows();
		for (int r : rows) {
			File f = (File) fileTable.getValueAt(r, 0);
			if (selectionFilter != null) {
				if (!selectionFilter.accept(f)) {
					isValid = false;
					break;
				}
			}
		}
		if (isValid) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
	}

	/**
	 * Read-only only hides the New Folder button; it starts true, so the button stays hidden until
	 * setReadOnly(false).
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		newFolderButton.setVisible(!readOnly);
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Holds allFiles, the full listing handed in by the dialog, and files, the subset whose names
	 * match the filter text; every row is read from files.
	 */
	public static class FileTableModel extends AbstractTableModel {

		File[] files;
		File[] allFiles;
		String filter;

		public FileTableModel(File[] files) {
			this.allFiles = files;
			doFilter();
		}

		/**
		 * Skips refiltering when the text is unchanged; filter starts null, so the first call with
		 * an empty string still refilters.
		 */
		public void setFilter(String filter) {
			if (!filter.equals(this.filter)) {
				this.filter = filter;
				doFilter();
			}
		}

		/**
		 * Matching is a case-insensitive substring test on the name, and null or empty text keeps
		 * everything; "doc" keeps "MyDocs.txt" but not "notes.txt". Firing the data-changed event
		 * makes the table redraw and clear its selection, which in turn disables OK.
		 */
		private void doFilter() {
			ArrayList<File> filtered = new ArrayList<File>();
			for (File file : allFiles) {
				if ((filter == null) || ("".equals(filter)) || (file.getName().toLowerCase().contains(filter.toLowerCase()))) {
					filtered.add(file);
				}
			}
			this.files = filtered.toArray(new File[0]);
			fireTableDataChanged();
		}

		public int getRowCount() {
			if (files == null) {
				return 0;
			}
			return files.length;
		}

		public int getColumnCount() {
			return 2;
		}

		/**
		 * Column 0 returns the File itself, which the name renderer turns into an icon and display
		 * name; column 1 builds a new Date from lastModified on every call.
		 */
		public Object getValueAt(int row, int column) {
			if (column == 0) {
				return files[row];
			} else {
				return new Date(files[row].lastModified());
			}
		}

		/**
		 * Column classes let the row sorter compare the first column as Files and the second as
		 * Dates.
		 */
		public Class getColumnClass(int index) {
			if (index == 0) {
				return File.class;
			} else {
				return Date.class;
			}
		}

		public String getColumnName(int index) {
			if (index == 0) {
				return "Name";
			} else {
				return "Modified";
			}
		}

		public void update(File[] files) {
			this.allFiles = files;
			doFilter();
		}
	}

	/**
	 * Shows the file system's icon and display name for each File. Rows the selection filter
	 * rejects are drawn unselected and disabled, except directories, which stay enabled so they
	 * still look openable.
	 */
	public class FileTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {

			File file = (File) value;
			final boolean selectable = selectionFilter == null ? true : selectionFilter.accept(file);

			super.getTableCellRendererComponent(table, value, (selectable && isSelected), hasFocus, row, column);
			setIcon(chooser.getIcon(file));
			setText(chooser.getName(file));
			setEnabled(selectable || file.isDirectory());

			return this;
		}
	}

	/**
	 * Formats the modified date and greys the cell by the same rule as the name column, reading
	 * the row's File through the table.
	 */
	public class DateTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {

			Date date = (Date) value;
			File file = (File) table.getValueAt(row, 0);
			final boolean selectable = selectionFilter == null ? true : selectionFilter.accept(file);

			super.getTableCellRendererComponent(table, value, (selectable && isSelected), hasFocus, row, column);
			setText(new SimpleDateFormat("MMM, dd yyy hh:mm a").format(date));
			setEnabled(selectable || file.isDirectory());

			return this;
		}
	}

	/**
	 * Renders path box entries: Files get the file system icon and name, and the host-name string
	 * gets the computer icon, which is null unless it was loaded on macOS.
	 */
	public class FileListRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof File) {
				File file = (File) value;
				setIcon(chooser.getIcon(file));
				setText(chooser.getName(file));
			} else {
				setText((String) value);
				setIcon(computerIcon);
			}
			return this;
		}
	}
	private javax.swing.JButton cancelButton;
	private javax.swing.JButton clearFilterButton;
	private javax.swing.JTable fileTable;
	private javax.swing.JTextField filterTextField;
	private javax.swing.JLabel headerLabel;
	private javax.swing.JButton helpButton;
	private javax.swing.JButton homeButton;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JButton newFolderButton;
	private javax.swing.JButton okButton;
	private javax.swing.JComboBox pathComboBox;
	private javax.swing.JCheckBox showHiddenCheckBox;

}
