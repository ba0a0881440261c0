/*
 * Displays an image from archived data inside a scroll pane, scaled by the chosen Zoom mode and
 * rotated by the item's stored orientation. Subclasses supply the raw image through getImage.
 * prepare scales it synchronously for a given size. Painting calls asyncResize, which rescales on
 * a background thread whenever the view's size or orientation changes. Both paths write the shared
 * curImage, curW, curH and orientation fields, and the inner ImagePanel centres curImage and sizes
 * the scroll pane's content to it.
 */
package com.calvitia.desktop.view.data;

import com.calvitia.archive.ArchivedData;
import com.calvitia.archive.analyzer.image.ImageSchema;
import com.calvitia.archive.analyzer.image.ImageUtil;
import com.calvitia.desktop.activity.UIService;
import com.calvitia.desktop.activity.UITask;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractImageView extends ArchivedDataView {
	/**
	 * FIT_PAGE and FIT_WIDTH carry multiplier 0 because scaleImage handles them by mode, not by
	 * factor; the other constants scale the raw image by their multiplier.
	 */
	public static enum Zoom {
		FIT_PAGE(0, bundle.getString("ZOOM_FIT_PAGE")), 
		FIT_WIDTH(0, bundle.getString("ZOOM_FIT_WIDTH")), 
		PERCENT_10(.10, bundle.getString("ZOOM_10")), 
		PERCENT_25(.25, bundle.getString("ZOOM_25")), 
		PERCENT_50(.50, bundle.getString("ZOOM_50")), 
		PERCENT_75(.75, bundle.getString("ZOOM_75")), 
		PERCENT_100(1, bundle.getString("ZOOM_100")),
		PERCENT_125(1.25, bundle.getString("ZOOM_125")), 
		PERCENT_150(1.5, bundle.getString("ZOOM_150")), 
		PERCENT_200(2, bundle.getString("ZOOM_200")), 
		PERCENT_400(4, bundle.getString("ZOOM_400"));
		
		private final double multiplier;
		private final String label;
		Zoom(double multiplier, String label) {
			this.multiplier = multiplier;
			this.label = label;
		}
		public double getMultiplier() {
			return multiplier;
		}
		public String toString() {
			return label;
		}
	}
	
	private static Logger log = LoggerFactory.getLogger(AbstractImageView.class);
	private static Dimension min = new Dimension(10, 10);
	private Dimension dimension;
	/**
	 * The size that curImage was last prepared for, compared against in prepare and asyncResize to
	 * skip needless rescaling.
	 */
	protected int curW, curH;
	private BufferedImage curImage;
	/**
	 * Allows only one background resize thread at a time.
	 */
	private AtomicBoolean resizing = new AtomicBoolean(false);
	private int orientation = 1;
	protected Zoom zoom = Zoom.FIT_PAGE;
	protected JScrollPane scrollPane;
	private ImagePanel imagePanel;
	/**
	 * Space taken by a scrollbar plus the viewport border insets, subtracted from the available
	 * area when the image overflows.
	 */
	protected int scrollbarWidth, scrollbarHeight;
	protected int scrollbarHorizontalInset = 0, scrollbarVerticalInset = 0;
	protected boolean useOrientation = true;
	private static ResourceBundle bundle = ResourceBundle.getBundle("CalviTiaApplication");

	protected AbstractImageView(ArchivedData data) {
		super(data);
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBackground(Color.black);
		
		orientation = getOrientation();

		imagePanel = new ImagePanel();
		scrollPane = new JScrollPane(imagePanel);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		Border border = scrollPane.getViewportBorder();
		if (border != null) {
			Insets insets = border.getBorderInsets(this);
			scrollbarHorizontalInset = insets.right+insets.left;
			scrollbarVerticalInset = insets.top+insets.bottom;
		}
		
		scrollbarWidth = scrollPane.getVerticalScrollBar().getPreferredSize().width +
				scrollbarHorizontalInset;
		scrollbarHeight = scrollPane.getHorizontalScrollBar().getPreferredSize().height +
				scrollbarVerticalInset;
		
		add(scrollPane);
	}

	/**
	 * Falls back to 1 when no orientation is stored or reading it fails.
	 */
	private int getOrientation() {
		try {
			Integer o = data.getValue(ImageSchema.ORIENTATION);
			if (o == null) return 1;
			else return o;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return 1;
	}
	
	public Dimension getMaximumSize() {
		return dimension;
	}
	
	/**
	 * Reports the current size, so the view does not grow to fit the image; the scroll pane
	 * handles any overflow.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(getWidth(), getHeight());
	}
	
	public Dimension getMinimumSize() {
		return min;
	}
	
	abstract protected BufferedImage getImage() throws Exception;

	/**
	 * Skips zero sizes and repeats for the same size and orientation once an image exists.
	 */
	public void prepare(int width, int height) {
		try {
			int newO = getOrientation();
			if (width == 0 || height == 0 || 
					(curImage != null && curH == height && curW == width &&
					 orientation == newO))
				return;
			curH = height;
			curW = width;
			orientation = newO;
			curImage = getImage();
			if (curImage != null) {
				dimension = new Dimension(width, height);
				try {
					// If scaling throws while zooming above 100%, the view falls back to
					// PERCENT_100 and retries. Clearing curImage first keeps the retry from
					// hitting the early return, since the size and orientation are unchanged.
					curImage = scaleImage(curImage, width, height, orientation);
				} catch (Throwable th) {
					if (zoom.getMultiplier() > 1) {
						curImage = null;
						Zoom z = zoom;
						zoom = Zoom.PERCENT_100;
						prepare(width, height);
					}
				}
			}
			imagePanel.revalidate();
		} catch (InterruptedException ie) {
			//ignore
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * FIT_PAGE fits the image inside the viewport minus the border insets. FIT_WIDTH uses the
	 * rotated width: for an 800x600 viewport and a 1000x2000 image with orientation 1, factor 0.8
	 * gives height 1600, which exceeds 600, so the width becomes 800 minus scrollbarWidth. Percent
	 * modes multiply the raw size, so PERCENT_50 of 1000x2000 asks for 500x1000.
	 */
	private BufferedImage scaleImage(BufferedImage image, int viewportWidth, int viewportHeight, int orientation) {
		if (!useOrientation) orientation = 1;
		if (zoom == Zoom.FIT_PAGE) {
			return ImageUtil.scaleAndRotate(image, 
					viewportWidth-scrollbarHorizontalInset, 
					viewportHeight-scrollbarVerticalInset, orientation);
		}
		else if (zoom == Zoom.FIT_WIDTH) {
			int w = image.getWidth();
			int h = image.getHeight();
			// Orientations 6 and 8 swap width and height, so the fit is computed on the image as
			// it will be shown.
			if (orientation == 8 || orientation == 6) {
				h=image.getWidth();
				w=image.getHeight();
			}

			double factor = ((double)viewportWidth)/w;
			int width = viewportWidth;
			int height = (int)Math.round(h*factor);
			if (height > viewportHeight)
				width -= scrollbarWidth;
			else width -= scrollbarHorizontalInset;
			return ImageUtil.scaleAndRotate(image, width, height, orientation);
		}
		else if (zoom == Zoom.PERCENT_100) {
			return ImageUtil.rotate(image, orientation);
		}
		else {
			double multiplier = zoom.getMultiplier();
			return ImageUtil.scaleAndRotate(image, 
					(int)Math.round(image.getWidth()*multiplier),
					(int)Math.round(image.getHeight()*multiplier),
					orientation);
		}
	}
	
	/**
	 * Clearing curImage makes prepare rescale even at the same size. The task's prep rescales, and
	 * its run returns the viewport to the top-left and repaints.
	 */
	protected void reloadImage() {
		curImage = null;
		UIService.submit(new UITask() {
			public void run() {
				scrollPane.getViewport().setViewPosition(new Point(0, 0));
				repaint();
			}
			public void prep() {
				prepare(curW, curH);
			}
		});
	}
	
	protected void setZoom(Zoom zoom) {
		this.zoom = zoom;
		reloadImage();
	}
	
	protected Zoom getZoom() {
		return zoom;
	}
	
	/**
	 * Returns early when the view has no area, nothing changed, or a resize is already running.
	 * The finally block clears the flag and repaints; that repaint calls back here, so a size
	 * change made during the work starts another resize.
	 */
	private void asyncResize() {
		int newO = getOrientation();
		if (getHeight() <= 0 || getWidth() <= 0 || 
				(curH == getHeight() && curW == getWidth() &&
				 orientation == newO))
			return;
		else if (!resizing.compareAndSet(false, true))
			return;
		
		orientation = newO;
		new Thread(new Runnable() {
			public void run() {
				try {
					curH = getHeight();
					curW = getWidth();
					BufferedImage image = getImage();
					if (image != null) {
						dimension = new Dimension(curW, curH);
						curImage = scaleImage(image, curW, curH, orientation);
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				} finally {
					resizing.set(false);
					imagePanel.revalidate();
					repaint();
				}
			}
		}).start();
	}
	
	public void close() {
		super.close();
	}
	
	private class ImagePanel extends JPanel {
		/**
		 * An image taller than the viewport narrows the width available for centring by a vertical
		 * scrollbar, and sets the scroll step to 1/75 of the image height (3000 px gives 40, never
		 * below 1). Width works the same way. The black fill covers the larger of the viewport and
		 * the image.
		 */
		protected void paintComponent(Graphics g) {
			asyncResize();
			
			int vw = scrollPane.getWidth();
			int vh = scrollPane.getHeight();
			int fillw = vw, fillh = vh;
			int unit;
			if (curImage != null && curImage.getHeight() > vh) {
				vw -= scrollbarWidth;
				fillh = curImage.getHeight();
				unit = curImage.getHeight()/75;
				if (unit < 1) unit = 1;
				scrollPane.getVerticalScrollBar().setUnitIncrement(unit);
			}
			if (curImage != null && curImage.getWidth() > vw) {
				vh -= scrollbarHeight;
				fillw = curImage.getWidth();
				unit = curImage.getWidth()/75;
				if (unit < 1) unit = 1;
				scrollPane.getHorizontalScrollBar().setUnitIncrement(unit);
			}

			g.setColor(Color.black);
			g.fillRect(0, 0, fillw, fillh);
			
			if (curImage != null) {
				int l = 0; int t = 0;
				// Centres smaller images: an 800-wide area with a 600-wide image gives a left
				// offset of 100.
				if (curImage.getWidth() < vw) {
					l = (vw - curImage.getWidth())/2;
				} 
				if (curImage.getHeight() < vh) {
					t = (vh - curImage.getHeight())/2;
				}
				g.drawImage(curImage, l, t, this);
			}
		}
		/**
		 * The scroll pane scrolls over the scaled image's size; with no image yet the size is 0x0.
		 */
		public Dimension getPreferredSize() {
			if (curImage != null)
				return new Dimension(curImage.getWidth(), curImage.getHeight());
			else return new Dimension(0, 0);
		}
	};
}
