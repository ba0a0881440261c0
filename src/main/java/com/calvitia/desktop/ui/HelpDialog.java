/*
 * Displays a title and a scrollable body in a modal dialog that the static showHelp methods build
 * fresh on each call. The key variant reads key_TITLE and key_BODY from the application bundle
 * into a Help value and delegates to the Help variant. That variant creates a dialog on the frame
 * owning the given window and copies the Help into the title bar, header and body pane. It then
 * packs, centres and shows the dialog. The body is rendered with the Help's content type, which is
 * HTML unless changed.
 */
package com.calvitia.desktop.ui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Shows a help title and body, looked up in the application bundle or given by the caller.
 */
public class HelpDialog extends JDialog {

	private JLabel headerLabel;
	private JScrollPane bodyScrollPane;
	private JEditorPane bodyPane;
	private JButton okButton;

	public HelpDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		this.getRootPane().getActionMap().put("Cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				okButtonActionPerformed(e);
			}
		});
		// Packing and positioning are left to showHelp, which does them after setHelp so that
		// sizes are computed with the header text in place.
		getRootPane().setDefaultButton(okButton);
	}

	private void initComponents() {
		headerLabel = new JLabel();
		bodyScrollPane = new JScrollPane();
		bodyPane = new JEditorPane();
		okButton = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");

		headerLabel.setFont(headerLabel.getFont().deriveFont(headerLabel.getFont().getSize() + 3f));

		bodyPane.setEditable(false);
		bodyScrollPane.setViewportView(bodyPane);

		okButton.setText(bundle.getString("OK_BUTTON"));
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(headerLabel).add(bodyScrollPane,
								GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE).add(GroupLayout.TRAILING, okButton))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(headerLabel).addPreferredGap(
						LayoutStyle.RELATED).add(bodyScrollPane, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.RELATED).add(okButton).addContainerGap()));
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		setVisible(false);
		dispose();
	}

	private void setHelp(Help help) {
		// A null title or body is shown as an empty string.
		String title = help.getTitle() == null ? "" : help.getTitle();
		setTitle(title);
		headerLabel.setText(title);
		// The content type is set before the text because setContentType installs a new editor kit
		// and document. Setting it afterwards would discard the text that had just been loaded.
		bodyPane.setContentType(help.getBodyType());
		bodyPane.setText(help.getBody() == null ? "" : help.getBody());
		// Moving the caret to the start opens a long body scrolled to the top.
		bodyPane.setCaretPosition(0);
	}

	/**
	 * Shows the help whose title and body are the bundle entries key_TITLE and key_BODY.
	 */
	public static void showHelp(Window owner, String key) {
		// ResourceBundle.getString throws MissingResourceException if either entry is absent, so
		// both key_TITLE and key_BODY must exist in the bundle.
		ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");
		Help help = new Help();
		help.setTitle(bundle.getString(key + "_TITLE"));
		help.setBody(bundle.getString(key + "_BODY"));
		showHelp(owner, help);
	}

	public static void showHelp(Window owner, Help help) {
		// getFrameForComponent finds a Frame for the constructor's parent argument. Because the
		// dialog is modal, setVisible(true) blocks until OK or Cancel closes it.
		HelpDialog dialog = new HelpDialog(JOptionPane.getFrameForComponent(owner), true);
		dialog.setHelp(help);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	public static class Help {
		private String title;
		private String body;
		/**
		 * This defaults to HTML, so a plain-text body needs setBodyType before showHelp is called.
		 */
		private String bodyType = "text/html";

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}

		public String getBodyType() {
			return bodyType;
		}

		public void setBodyType(String bodyType) {
			this.bodyType = bodyType;
		}
	}
}
