/*
 * Toolbar bound to one PDF view that turns page and zoom requests into calls on that PDF and
 * mirrors its current page back into the controls. Every navigation path (the four buttons and the
 * page field) funnels into gotoPage. gotoPage checks the target against pageCount and the PDF's
 * current page before calling pdf.setPage, then always refreshes the field from pdf.getPage().
 * setPageCount and setPage may be called off the event thread: they store or pass the value and
 * defer all widget updates through SwingUtilities.invokeLater. Until setPageCount is called,
 * pageCount is 0, so gotoPage rejects every page.
 */
package com.calvitia.desktop.view.data;

import com.calvitia.desktop.view.data.AbstractImageView.Zoom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/** the PDF toolbar: page navigation, zoom and a button to open the PDF in an external application
 */
public class PDFTools extends JPanel {
	/**
	 * The view this toolbar controls; its getPage() is the source of truth for the current page
	 * and is read each time rather than cached here.
	 */
	private PDF pdf;
	/**
	 * Highest valid page number, with pages counted from 1; setPageCount writes it on the caller's
	 * thread, and the listeners read it on the event thread.
	 */
	private int pageCount;

	public PDFTools(PDF pdf) {
		this.pdf = pdf;
		initComponents();
	}

	private void initComponents() {
		firstButton = new JButton();
		previousButton = new JButton();
		pageTextField = new JTextField();
		pageCountLabel = new JLabel();
		nextButton = new JButton();
		lastButton = new JButton();
		zoomComboBox = new JComboBox();
		openFileButton = new JButton();

		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		firstButton.setText("|<");
		firstButton.setToolTipText("First Page");
		firstButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				gotoPage(1);
			}
		});

		previousButton.setText("<");
		previousButton.setToolTipText("Previous Page");
		previousButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				gotoPage(pdf.getPage() - 1);
			}
		});

		pageTextField.setColumns(3);
		pageTextField.setHorizontalAlignment(JTextField.RIGHT);
		pageTextField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pageTextFieldActionPerformed(evt);
			}
		});

		nextButton.setText(">");
		nextButton.setToolTipText("Next Page");
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				gotoPage(pdf.getPage() + 1);
			}
		});

		lastButton.setText(">|");
		lastButton.setToolTipText("Last Page");
		lastButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				gotoPage(pageCount);
			}
		});

		zoomComboBox.setModel(new DefaultComboBoxModel(Zoom.values()));
		// The selection is set before the listener below is attached, so this initial value does
		// not call back into pdf.setZoom.
		zoomComboBox.setSelectedItem(pdf.getZoom());
		zoomComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				Zoom zoom = (Zoom) zoomComboBox.getSelectedItem();
				// Skips the call when the combo only re-selects the zoom the PDF already has.
				if (zoom != pdf.getZoom()) {
					pdf.setZoom(zoom);
				}
			}
		});

		openFileButton.setText("Open File");
		openFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				pdf.openTemp();
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The gap before the open-file button stretches up to Short.MAX_VALUE, so extra width
		// pushes that button to the right edge while the navigation controls stay packed at the
		// left; the fixed 18 pixel gap separates zoom from navigation.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(firstButton)
				.add(previousButton)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(pageTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(pageCountLabel)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(nextButton)
				.add(lastButton)
				.add(18, 18, 18)
				.add(zoomComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED, 10, Short.MAX_VALUE)
				.add(openFileButton)
				.addContainerGap())
		);
		// One baseline-aligned row, so the button labels and the page field text line up.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.BASELINE)
			.add(firstButton)
			.add(previousButton)
			.add(pageTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.add(pageCountLabel)
			.add(nextButton)
			.add(lastButton)
			.add(zoomComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.add(openFileButton)
		);
	}

	public void setPageCount(final int pageCount) {
		this.pageCount = pageCount;
		// Widget updates are queued for the event thread; pdf.getPage() is read when the runnable
		// runs, not when the count is set.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pageCountLabel.setText("of " + pageCount);
				updateButtons(pdf.getPage());
			}
		});
	}

	public void setPage(final int page) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pageTextField.setText(String.valueOf(page));
				updateButtons(page);
			}
		});
	}

	/**
	 * On page 1 of 1 all four buttons are disabled; on page 3 of 10 all are enabled; on page 10 of
	 * 10 only first and previous are enabled.
	 */
	private void updateButtons(int page) {
		firstButton.setEnabled(page > 1);
		previousButton.setEnabled(page > 1);
		nextButton.setEnabled(page < pageCount);
		lastButton.setEnabled(page < pageCount);
	}

	private void gotoPage(int page) {
		// Example: on page 10 of 10, next asks for 11, which fails page <= pageCount, so the PDF
		// is left alone and the field is reset to 10. Asking for the current page also skips
		// setPage.
		if (page >= 1 && page <= pageCount && page != pdf.getPage()) {
			pdf.setPage(page);
		}
		// Runs even when the request was rejected, so invalid input in the field is replaced with
		// the real page.
		setPage(pdf.getPage());
	}

	private void pageTextFieldActionPerformed(ActionEvent evt) {
		try {
			// Surrounding spaces are trimmed. Text that is not an integer restores the current
			// page in the catch below, while an out-of-range number is handled by gotoPage.
			gotoPage(Integer.parseInt(pageTextField.getText().trim()));
		} catch (NumberFormatException e) {
			setPage(pdf.getPage());
		}
	}

	private JButton firstButton;
	private JButton previousButton;
	private JTextField pageTextField;
	private JLabel pageCountLabel;
	private JButton nextButton;
	private JButton lastButton;
	private JComboBox zoomComboBox;
	private JButton openFileButton;
}
