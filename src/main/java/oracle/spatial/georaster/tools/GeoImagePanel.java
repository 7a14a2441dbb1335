/*
 * Displays a raster in a scroll pane, with pyramid zoom, contrast enhancement, masks, a block grid
 * and a drag-selected rectangle. The raster is either read window by window from a database
 * GeoRaster object or given whole as an in-memory image. The outer panel owns the scroll pane and
 * turns scroll, zoom and resize events into origins for the inner ImagePanel, which holds all
 * image state. Pyramid level n shows the raster at 1/2^n resolution. Origins are kept in
 * full-resolution pixels and scroll values in pixels of the current level, so the code converts
 * between them by that power of two. Fetching runs on a worker thread that stores the new window
 * and re-applies the current enhancement chain before repainting.
 */
package oracle.spatial.georaster.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.CompositeDescriptor;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import oracle.spatial.georaster.JGeoRaster;

/**
 * Receives adjustment events from both scroll bars and resize events from the scroll pane, all
 * registered in the constructor.
 */
public class GeoImagePanel extends JPanel
	implements AdjustmentListener, ComponentListener
{
	/**
	 * Shown in a warning dialog when an enhancement is asked of an image whose colour model is an
	 * IndexColorModel.
	 */
	static final String PSEUDOCOLOR_ERROR =
		"This operation can't be applied to the pseudocolor layer!";
	/**
	 * Operation codes passed to ImagePanel.setOperation and switched on in redraw; RESET is acted
	 * on once and leaves the status at NONE.
	 */
	static final int RESET = -1;
	static final int NONE = 0;
	static final int NORMALIZED = 1;
	static final int EQUALIZED = 2;
	static final int LINEAR_STRETCH = 3;
	static final int PIECEWISE_MATCH = 4;
	/**
	 * Mask operation codes; the inner panel's m_maskOp starts at MASK_ADD.
	 */
	static final int MASK_ADD = 0;
	static final int MASK_SUBTRACT = 1;
	static final int MASK_MULTIPLY = 2;
	static final int MASK_DIVIDE = 3;
	/**
	 * The scrolled view holding every image field; the outer panel's methods mostly forward to it
	 * or move its origin.
	 */
	private ImagePanel m_imagePanel = new ImagePanel();
	JScrollPane m_scrollPane;
	// flag which indicates whether scrollbar event is caused by 
	// right-sliding or zoom operation
	private boolean m_isScroll = true;
	// keep scrollbar value, used to compare
	private int m_oldH = 0;
	private int m_oldV = 0;
	/**
	 * Last seen getValueIsAdjusting of each bar, compared with the current one so
	 * adjustmentValueChanged can drop events that change neither the position nor the dragging
	 * state.
	 */
	private boolean m_isHScroll = false;
	private boolean m_isVScroll = false;
	/**
	 * While true, both custom scroll models store any value without clamping, so the zoom code can
	 * set a position computed for the new pyramid level before the scroll range reflects the
	 * resized panel.
	 */
	private boolean m_isZoom = false;

	/**
	 * Puts the image panel in a scroll pane that fills this panel, replaces both bar models before
	 * attaching listeners, and watches the scroll pane for resizes.
	 */
	public GeoImagePanel()
	{

		setLayout(new GridBagLayout());
		m_scrollPane = new JScrollPane(m_imagePanel);
		m_scrollPane.addComponentListener(this);
		add(
			m_scrollPane,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				1.0,
				1.0,
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		// change model property before adding change listener
		m_scrollPane.getHorizontalScrollBar().setModel(new DefaultBoundedRangeModel()
				{
					// Own copy of the position, returned by getValue whatever the superclass
					// holds.
					int mm_value = 0;

					public int getValue()
					{
						return mm_value;
					}

					// Outside a zoom the value is clamped to minimum..maximum-extent: with range
					// 0..1000 and extent 400, a request of 700 stores 600. setRangeProperties then
					// passes the value on to the superclass, which notifies the change listeners
					// the scroll bar relies on.
					public void setValue(int n)
					{
						if (m_isZoom)
						{
							mm_value = n;
						}
						else
						{
							mm_value = Math.max(n, this.getMinimum());
							if (mm_value + this.getExtent() > this.getMaximum())
							{
								mm_value = this.getMaximum() - this.getExtent();
							}
						}
						setRangeProperties(
							mm_value,
							getExtent(),
							getMinimum(),
							getMaximum(),
							getValueIsAdjusting());
					}
				});
		// Vertical model with the same clamping rules as the horizontal one.
		m_scrollPane.getVerticalScrollBar().setModel(new DefaultBoundedRangeModel()
				{
					int mm_value = 0;

					public int getValue()
					{
						return mm_value;
					}

					public void setValue(int n)
					{
						if (m_isZoom)
						{
							mm_value = n;
						}
						else
						{
							mm_value = Math.max(n, this.getMinimum());
							if (mm_value + this.getExtent() > this.getMaximum())
							{
								mm_value = this.getMaximum() - this.getExtent();
							}
						}
						setRangeProperties(
							mm_value,
							getExtent(),
							getMinimum(),
							getMaximum(),
							getValueIsAdjusting());
					}
				});
		// Scroll changes made by the user or by code both reach adjustmentValueChanged.
		m_scrollPane.getHorizontalScrollBar().addAdjustmentListener(this);
		m_scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
		// Each arrow click moves 8 pixels of the current pyramid level.
		m_scrollPane.getHorizontalScrollBar().setUnitIncrement(8);
		m_scrollPane.getVerticalScrollBar().setUnitIncrement(8);

	}

	// grid related methods
	public void setGridOn(boolean gridOn)
	{
		// Grid lines are painted only over a database raster, not over a file image.
		m_imagePanel.setGridOn(gridOn);
	}

	/**
	 * The vector holds the layer numbers that build the mask; null or empty removes it, otherwise
	 * the mask for the current window is fetched at once.
	 */
	public void setMask(Vector layerNo) 
	{
    m_imagePanel.setMask(layerNo); 
	}

	public Vector getMask() 
	{
    return m_imagePanel.getMask(); 
	}

	/**
	 * Grey levels displayed for mask values 0 and 1; the inner panel starts them at 0 and 255 and
	 * recolours an existing mask without refetching it.
	 */
	public void setMask0Mapping(int mode) 
	{
    m_imagePanel.setMask0Mapping(mode); 
	}

	public int getMask0Mapping() 
	{
    return m_imagePanel.getMask0Mapping(); 
	}

	public void setMask1Mapping(int mode) 
	{
    m_imagePanel.setMask1Mapping(mode); 
	}

	public int getMask1Mapping() 
	{
    return m_imagePanel.getMask1Mapping(); 
	}
  
	boolean isGridOn()
	{
		return m_imagePanel.isGridOn();
	}

	void setGridColor(Color color)
	{
		m_imagePanel.setGridColor(color);
	}

	Color getGridColor()
	{
		return m_imagePanel.getGridColor();
	}

	// Zoom related methods

	public boolean isZoomInable()
	{
		// True above level 0, since zooming in means moving to a finer level.
		return m_imagePanel.isZoomInable();
	}

	boolean isZoomOutable()
	{
		// True while a coarser pyramid level than the current one exists.
		return m_imagePanel.isZoomOutable();
	}

	/**
	 * Zooms in one level around the viewport centre. The new origin is worked out in
	 * full-resolution pixels before the level changes; the inner panel then changes level and
	 * starts the fetch, and finally the scroll bars are moved to the origin divided by the new
	 * scale.
	 */
	void zoomIn()
	{
		// Nothing moves unless the level can change.
		if (!isZoomInable())
			return;
		// With m_isScroll false the scroll changes below only update the baseline in
		// adjustmentValueChanged instead of fetching again, and m_isZoom lets the models take
		// positions outside the old range.
		m_isScroll = false;
		m_isZoom = true;
		int x = 0;
		int y = 0;
		// Scale of the level shown now; the next level's scale is half of it.
		int scale = (int) Math.pow(2, m_imagePanel.m_pyramidLevel);
		// Left edge at the next level that keeps the viewport centre fixed: the centre value + w/2
		// doubles to 2*value + w, minus w/2. Example: value 100 and viewport 400 give centre 300,
		// then 600 at the new level, so the left edge is 400.
		x =
			Math.max(
				m_scrollPane.getHorizontalScrollBar().getModel().getValue() * 2
					+ (int) (m_scrollPane.getViewport().getSize().getWidth() / 2),
				0);
		y =
			Math.max(
				m_scrollPane.getVerticalScrollBar().getModel().getValue() * 2
					+ (int) (m_scrollPane.getViewport().getSize().getHeight() / 2),
				0);
		// dimension 1 is the x (column) axis, dimension 0 the y (row) axis.
		// if the image width on the next level pyramid is less than visible 
		// portion of the window, no need to shift its origin. Otherwise it has
		// to do it.
		if (m_imagePanel
			.m_jgeor
			.getMetadataObject()
			.getRasterInfo()
			.getDimensionSize(
				1)
			/ scale
			* 2
			< m_scrollPane.getViewport().getSize().getWidth())
			m_imagePanel.m_oriPixX = 0;
		else
			m_imagePanel.m_oriPixX =
				Math.min(
					x * scale / 2,
					(int) (m_imagePanel
						.m_jgeor
						.getMetadataObject()
						.getRasterInfo()
						.getDimensionSize(
							1)
						.longValue()
						- m_scrollPane.getViewport().getSize().getWidth() * scale / 2));
		// if the image height on the next level pyramid is less than visible
		// portion of the window, no need to shift its origin. Otherwise it has 
		// to do it.
		if (m_imagePanel
			.m_jgeor
			.getMetadataObject()
			.getRasterInfo()
			.getDimensionSize(
				0)
			/ scale
			* 2
			< m_scrollPane.getViewport().getSize().getHeight())
			m_imagePanel.m_oriPixY = 0;
		else
			m_imagePanel.m_oriPixY =
				Math.min(
					y * scale / 2,
					(int) (m_imagePanel
						.m_jgeor
						.getMetadataObject()
						.getRasterInfo()
						.getDimensionSize(
							0)
						.longValue()
						- m_scrollPane.getViewport().getSize().getHeight() * scale / 2));
		// hide both panes while the pyramid level changes
		m_scrollPane.setVisible(false);
		m_imagePanel.setVisible(false);
		// Decrements the level, resizes the panel and starts the worker fetch at the origin just
		// set.
		m_imagePanel.zoomIn();

		// Scroll positions are the origin in pixels of the new level, set through the models so
		// they are not clamped to the old range.
		scale = (int) Math.pow(2, m_imagePanel.m_pyramidLevel);
		x = m_imagePanel.m_oriPixX / scale;
		y = m_imagePanel.m_oriPixY / scale;
		m_scrollPane.getHorizontalScrollBar().getModel().setValue(x);
		m_scrollPane.getVerticalScrollBar().getModel().setValue(y);
		m_scrollPane.setVisible(true);
		m_imagePanel.setVisible(true);
		m_scrollPane.repaint();

		// From here on scroll events are treated as user scrolling again.
		m_isZoom = false;
		m_isScroll = true;

	}
	/**
	 * Zooms in one level so that the given point, in pixels of the current level, ends up at the
	 * viewport centre.
	 */
	void zoomIn(int x, int y)
	{
		if (!isZoomInable())
			return;
		m_isScroll = false;
		m_isZoom = true;
		// x, y is the pixel coordinate of the center of the scrollbar in the image
		int scale = (int) Math.pow(2, m_imagePanel.m_pyramidLevel);
		// The point doubles at the finer level and subtracting half the viewport centres it.
		// Example: point 500 and viewport width 400 give left edge 1000 - 200 = 800, never below
		// 0.
		x = Math.max(x * 2 - (int) (m_scrollPane.getViewport().getSize().getWidth() / 2), 0);
		y = Math.max(y * 2 - (int) (m_scrollPane.getViewport().getSize().getHeight() / 2), 0);
		m_imagePanel.m_oriPixY = y * scale / 2;
		// The origin is then bounded by the image borders as in zoomIn().
		if (m_imagePanel
			.m_jgeor
			.getMetadataObject()
			.getRasterInfo()
			.getDimensionSize(
				1)
			/ scale
			* 2
			< m_scrollPane.getViewport().getSize().getWidth())
			m_imagePanel.m_oriPixX = 0;
		else
			m_imagePanel.m_oriPixX =
				Math.min(
					x * scale / 2,
					(int) (m_imagePanel
						.m_jgeor
						.getMetadataObject()
						.getRasterInfo()
						.getDimensionSize(
							1)
						.longValue()
						- m_scrollPane.getViewport().getSize().getWidth() * scale / 2));
		if (m_imagePanel
			.m_jgeor
			.getMetadataObject()
			.getRasterInfo()
			.getDimensionSize(
				0)
			/ scale
			* 2
			< m_scrollPane.getViewport().getSize().getHeight())
			m_imagePanel.m_oriPixY = 0;
		else
			m_imagePanel.m_oriPixY =
				Math.min(
					y * scale / 2,
					(int) (m_imagePanel
						.m_jgeor
						.getMetadataObject()
						.getRasterInfo()
						.getDimensionSize(
							0)
						.longValue()
						- m_scrollPane.getViewport().getSize().getHeight() * scale / 2));
		// hide both panes while the pyramid level changes
		m_scrollPane.setVisible(false);
		m_imagePanel.setVisible(false);
		m_imagePanel.zoomIn();

		scale = (int) Math.pow(2, m_imagePanel.m_pyramidLevel);
		x = m_imagePanel.m_oriPixX / scale;
		y = m_imagePanel.m_oriPixY / scale;
		m_scrollPane.getHorizontalScrollBar().getModel().setValue(x);
		m_scrollPane.getVerticalScrollBar().getModel().setValue(y);
		m_scrollPane.setVisible(true);
		m_imagePanel.setVisible(true);
		m_scrollPane.repaint();
		// Besides repainting, the scroll pane is laid out again for the new panel size.
		m_scrollPane.revalidate();

		m_isZoom = false;
		m_isScroll = true;

	}
	/**
	 * Zooms out one level keeping the viewport centre, then lets the inner panel bound the origin
	 * to the coarser image.
	 */
	void zoomOut()
	{
		if (!isZoomOutable())
			return;
		m_isScroll = false;
		m_isZoom = true;
		int x = 0;
		int y = 0;
		int scale = (int) Math.pow(2, m_imagePanel.m_pyramidLevel);
		// The centre value + w/2 halves to value/2 + w/4 at the coarser level; minus w/2 gives
		// this left edge. Example: value 800 and width 400 give centre 1000, 500 at the next
		// level, left edge 300.
		x =
			Math.max(
				m_scrollPane.getHorizontalScrollBar().getModel().getValue()
					/ 2
					- (int) (m_scrollPane.getViewport().getSize().getWidth() / 4),
				0);
		y =
			Math.max(
				m_scrollPane.getVerticalScrollBar().getModel().getValue()
					/ 2
					- (int) (m_scrollPane.getViewport().getSize().getHeight() / 4),
				0);

		// The next level's scale is scale*2, so this turns the left edge back into full-resolution
		// pixels; at level 1, an edge of 300 at level 2 becomes 1200.
		m_imagePanel.m_oriPixX = x * scale * 2;
		m_imagePanel.m_oriPixY = y * scale * 2;

		// hide both panes while the pyramid level changes
		m_scrollPane.setVisible(false);
		m_imagePanel.setVisible(false);
		// Increments the level and may move the origin again to fit the image before fetching; the
		// scroll values below read that final origin.
		m_imagePanel.zoomOut();
		scale = (int) Math.pow(2, m_imagePanel.m_pyramidLevel);
		x = m_imagePanel.m_oriPixX / scale;
		y = m_imagePanel.m_oriPixY / scale;

		m_scrollPane.getHorizontalScrollBar().setValue(x);
		m_scrollPane.getVerticalScrollBar().setValue(y);
		m_scrollPane.setVisible(true);
		m_imagePanel.setVisible(true);
		m_scrollPane.repaint();
		m_isZoom = false;
		m_isScroll = true;

	}
	/**
	 * Zooms out one level; the given point, in pixels of the current level, is halved and offset
	 * by half the viewport width and height to form the new left and top edges.
	 */
	void zoomOut(int x, int y)
	{
		if (!isZoomOutable())
			return;
		m_isScroll = false;
		m_isZoom = true;
		// x, y is the pixel coordinate of the center of the scrollbar in the image
		int scale = (int) Math.pow(2, m_imagePanel.m_pyramidLevel);
		// Example: point 1000 and viewport width 400 give 500 - 200 = 300 at the coarser level.
		x = Math.max(x / 2 - (int) (m_scrollPane.getViewport().getSize().getWidth() / 2), 0);
		y = Math.max(y / 2 - (int) (m_scrollPane.getViewport().getSize().getHeight() / 2), 0);
		m_imagePanel.m_oriPixX = x * scale * 2;
		m_imagePanel.m_oriPixY = y * scale * 2;
		// hide both panes while the pyramid level changes
		m_scrollPane.setVisible(false);
		m_imagePanel.setVisible(false);
		m_imagePanel.zoomOut();

		scale = (int) Math.pow(2, m_imagePanel.m_pyramidLevel);
		x = m_imagePanel.m_oriPixX / scale;
		y = m_imagePanel.m_oriPixY / scale;
		m_scrollPane.getHorizontalScrollBar().setValue(x);
		m_scrollPane.getVerticalScrollBar().setValue(y);
		m_scrollPane.setVisible(true);
		m_imagePanel.setVisible(true);
		m_scrollPane.repaint();

		m_isZoom = false;
		m_isScroll = true;

	}

	/**
	 * Jumps straight to the coarsest pyramid level, keeping the viewport centre where it maps at
	 * that level.
	 */
	public void overview()
	{
		// jump to the highest pyramid level; isZoomOutable also checks that the maximum level is set
		if (!isZoomOutable())
			return;
		// Same flag protocol as zoomIn: scrolling is code-driven and the models are unclamped
		// until the end.
		m_isScroll = false;
		m_isZoom = true;
		int scale = (int) Math.pow(2, m_imagePanel.m_pyramidLevel);
		int max_scale =
			(int) Math.pow(
				2,
				m_imagePanel.m_jgeor.getMetadataObject().getRasterInfo().getPyramidMaxLevel().intValue());

		int halfHeight = (int) (m_scrollPane.getViewport().getSize().getHeight() / 2);
		int halfWidth = (int) (m_scrollPane.getViewport().getSize().getWidth() / 2);

		// Viewport centre in pixels of the current level.
		int x = m_scrollPane.getHorizontalScrollBar().getModel().getValue() + halfWidth;
		int y = m_scrollPane.getVerticalScrollBar().getModel().getValue() + halfHeight;
		// Scaling the centre by scale/max_scale moves it to the coarsest level before half the
		// viewport is subtracted. Example: level 0 and maximum level 3 (max_scale 8) turn centre
		// 4000 into 500; minus a half width of 200 gives 300, stored below as origin 2400.
		x = Math.max(x * scale / max_scale - halfWidth, 0);
		y = Math.max(y * scale / max_scale - halfHeight, 0);

		m_imagePanel.m_oriPixX = x * max_scale;
		m_imagePanel.m_oriPixY = y * max_scale;
		// Sets the level to the maximum, resizes the panel and starts the fetch at this origin.
		m_imagePanel.overview();

		scale = (int) Math.pow(2, m_imagePanel.m_pyramidLevel);
		x = m_imagePanel.m_oriPixX / scale;
		y = m_imagePanel.m_oriPixY / scale;
		m_scrollPane.getHorizontalScrollBar().setValue(x);
		m_scrollPane.getVerticalScrollBar().setValue(y);
		m_scrollPane.repaint();

		m_isZoom = false;
		m_isScroll = true;
	}

	/**
	 * Shows an in-memory image instead of a raster and returns both bars to the top left.
	 */
	public void setImageFile(RenderedImage image)
	{
		m_imagePanel.setImageFile(image);
		m_scrollPane.getHorizontalScrollBar().setValue(0);
		m_scrollPane.getVerticalScrollBar().setValue(0);
	}

	public void updateImagePanel()
	{
		// Forces a fetch at the current scroll position; a file image is left as it is.
		if (m_imagePanel.isImageFile())
			return;
		// force is true, so the fetch happens even if the window already covers the view.
		m_imagePanel.updateImagePanel(
			m_scrollPane.getHorizontalScrollBar().getValue(),
			m_scrollPane.getVerticalScrollBar().getValue(),
			this.getSize().width,
			this.getSize().height,
			true);
	}

	/**
	 * Loads a new raster at level 0. m_isScroll stays false while the bars are reset to 0, so
	 * resetting them does not start a second fetch beside the one the inner panel starts at x, y.
	 */
	public void updateImagePanel(
		GeoRasterTool tool,
		Connection conn,
		JGeoRaster jgeor,
		String tableName,
		String columnName,
		String rasterID,
		String rdt,
		GeoCellValuePanel cellValuePanel,
		GeoLayerMappingPanel layerMappingPanel,
		JTextArea statusArea,
		int x,
		int y)
	{
		m_isScroll = false;
		m_imagePanel.updateImagePanel(
			tool,
			conn,
			jgeor,
			tableName,
			columnName,
			rasterID,
			rdt,
			cellValuePanel,
			layerMappingPanel,
			statusArea,
			x,
			y);
		// The layer mapping panel is given this panel and the new raster after the inner panel has
		// taken them over.
		layerMappingPanel.setList(this, jgeor);
		m_scrollPane.getHorizontalScrollBar().setValue(0);
		m_scrollPane.getVerticalScrollBar().setValue(0);
		m_isScroll = true;
	}

	/**
	 * Turns user scrolling into window fetches. When scrolling comes from code (m_isScroll false)
	 * the new positions only become the baseline, so the next real event is compared with the
	 * state the code left.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e)
	{

		if (!m_isScroll)
		{
			m_oldH = m_scrollPane.getHorizontalScrollBar().getValue();
			m_oldV = m_scrollPane.getVerticalScrollBar().getValue();
			m_isHScroll = m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting();
			m_isVScroll = m_scrollPane.getVerticalScrollBar().getValueIsAdjusting();
			return;
		}
		// skip events that change nothing
		if (m_scrollPane.getHorizontalScrollBar().getValue() == m_oldH
			&& m_scrollPane.getVerticalScrollBar().getValue() == m_oldV
			&& m_isHScroll == m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting()
			&& m_isVScroll == m_scrollPane.getVerticalScrollBar().getValueIsAdjusting())
			return;

		// The new baseline is stored before deciding whether to fetch.
		m_oldH = m_scrollPane.getHorizontalScrollBar().getValue();
		m_oldV = m_scrollPane.getVerticalScrollBar().getValue();
		m_isHScroll = m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting();
		m_isVScroll = m_scrollPane.getVerticalScrollBar().getValueIsAdjusting();

		// update only when neither scroll bar is being dragged
		if (!m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting()
			&& !m_scrollPane.getVerticalScrollBar().getValueIsAdjusting())
		{
			// A file image is held whole, so scrolling does not fetch for it.
			if (!m_imagePanel.isImageFile())
			{
				// Not forced: the inner panel fetches only when the visible area leaves the window
				// already fetched.
				m_imagePanel.updateImagePanel(
					m_scrollPane.getHorizontalScrollBar().getModel().getValue(),
					m_scrollPane.getVerticalScrollBar().getModel().getValue(),
					this.getSize().width,
					this.getSize().height,
					false);
			}
		}
	}

	/**
	 * Keeps the origin valid after the viewport changes size, then forces a fetch if the origin
	 * moved.
	 */
	public void componentResized(ComponentEvent e)
	{
		// no raster loaded yet, or a file is shown
		if (m_imagePanel.m_jgeor == null || m_imagePanel.isImageFile())
			return;
		// keep the origin inside the image when the viewport size changes
		boolean toUpdate = false;
		int scale = (int) Math.pow(2, m_imagePanel.m_pyramidLevel);
		// A hidden bar means the whole width fits, so the origin goes back to 0.
		if (!m_scrollPane.getHorizontalScrollBar().isVisible() && m_imagePanel.m_oriPixX != 0)
		{
			toUpdate = true;
			m_imagePanel.m_oriPixX = 0;
		}
		if (!m_scrollPane.getVerticalScrollBar().isVisible() && m_imagePanel.m_oriPixY != 0)
		{
			toUpdate = true;
			m_imagePanel.m_oriPixY = 0;
		}
		// The condition compares the last valid left edge (image width at this level minus
		// viewport width) with the origin at this level. Example: width 4000 at scale 2 is 2000;
		// viewport 600 leaves 1400; origin 3000 maps to 1500, so the origin becomes 4000 - 1200 =
		// 2800 and the bar 1400.
		if (m_scrollPane.getHorizontalScrollBar().isVisible())
			if (m_imagePanel
				.m_jgeor
				.getMetadataObject()
				.getRasterInfo()
				.getDimensionSize(
					1)
				/ scale
				- m_scrollPane.getViewport().getSize().getWidth()
				< m_imagePanel.m_oriPixX / scale)
		{
			toUpdate = true;
			m_imagePanel.m_oriPixX =
				(int) (m_imagePanel
					.m_jgeor
					.getMetadataObject()
					.getRasterInfo()
					.getDimensionSize(
						1)
					.longValue()
					- m_scrollPane.getViewport().getSize().getWidth() * scale);
			m_scrollPane.getHorizontalScrollBar().getModel().setValue(m_imagePanel.m_oriPixX / scale);
		}
		// Same bounding for rows, using dimension 0 and the viewport height.
		if (m_scrollPane.getVerticalScrollBar().isVisible())
			if (m_imagePanel
				.m_jgeor
				.getMetadataObject()
				.getRasterInfo()
				.getDimensionSize(
					0)
				/ scale
				- m_scrollPane.getViewport().getSize().getHeight()
				< m_imagePanel.m_oriPixY / scale)
		{
			toUpdate = true;
			m_imagePanel.m_oriPixY =
				(int) (m_imagePanel
					.m_jgeor
					.getMetadataObject()
					.getRasterInfo()
					.getDimensionSize(
						0)
					.longValue()
					- m_scrollPane.getViewport().getSize().getHeight() * scale);
			m_scrollPane.getVerticalScrollBar().getModel().setValue(m_imagePanel.m_oriPixY / scale);
		}
		// The changed positions become the baseline for adjustmentValueChanged before the forced
		// fetch at the corrected origin.
		if (toUpdate)
		{
			m_oldH = m_scrollPane.getHorizontalScrollBar().getValue();
			m_oldV = m_scrollPane.getVerticalScrollBar().getValue();
			m_isHScroll = m_scrollPane.getHorizontalScrollBar().getValueIsAdjusting();
			m_isVScroll = m_scrollPane.getVerticalScrollBar().getValueIsAdjusting();
			m_imagePanel.updateImagePanel(
				m_imagePanel.m_oriPixX / scale,
				m_imagePanel.m_oriPixY / scale,
				this.getSize().width,
				this.getSize().height,
				true);
		}

	}

	public void componentShown(ComponentEvent e)
	{
	}

	public void componentHidden(ComponentEvent e)
	{
	}

	public void componentMoved(ComponentEvent e)
	{
	}

	/**
	 * Replaces the database image; the inner panel drops its backup so the next redraw treats this
	 * image as the original.
	 */
	protected void setGeoRasterImager(RenderedImage image)
	{
		m_imagePanel.setGeoRasterImage(image);
	}

	/**
	 * Automatic stretch from the measured band extrema to 0..256; the 0 and 255 given here are
	 * stored but redraw does not read them in automatic mode.
	 */
	public boolean amplitudeRescaling()
	{
		m_imagePanel.setLinearStretch(0, 255, true);
		return (m_imagePanel.setOperation(LINEAR_STRETCH));
	}
	/**
	 * Manual stretch: low and high replace the measured extrema as the input range used by the
	 * next redraw.
	 */
	public boolean amplitudeRescaling(double low, double high)
	{
		m_imagePanel.setLinearStretch(low, high, false);
		return (m_imagePanel.setOperation(LINEAR_STRETCH));
	}
	public boolean normalize()
	{
		return (m_imagePanel.setOperation(NORMALIZED));
	}
	public boolean equalize()
	{
		return (m_imagePanel.setOperation(EQUALIZED));
	}
	public boolean picewise()
	{
		return (m_imagePanel.setOperation(PIECEWISE_MATCH));
	}
	public boolean reset()
	{
		return (m_imagePanel.setOperation(RESET));
	}
	public boolean setBrightness(int brightness)
	{
		return (m_imagePanel.setBrightness(brightness));
	}
	public int getBrightness()
	{
		return m_imagePanel.getBrightness();
	}
	/**
	 * The contrast is truncated to an int; redraw uses it as the width of an input window centred
	 * on 128.
	 */
	public boolean setContrast(double contrast, double save1)
	{
		return (m_imagePanel.setContrast((int) contrast));
	}
	public int getContrast()
	{
		return m_imagePanel.getContrast();
	}
	/**
	 * Pixels from 0 to this value become 0; refused on indexed colour images.
	 */
	public boolean setThreshold(double threshold)
	{
		return (m_imagePanel.setThreshold((int) threshold));
	}
	public int getThreshold()
	{
		return m_imagePanel.getThreshold();
	}
	void setPopupMenu(JPopupMenu popup)
	{
		m_imagePanel.setPopupMenu(popup);
	}

	// Following four methods return the selected rectangle
	int getWindowStartX()
	{
		// Truncated from the doubles stored by the mouse handlers.
		return (int) m_imagePanel.r_startX;
	}
	int getWindowStartY()
	{
		return (int) m_imagePanel.r_startY;
	}
	int getWindowEndX()
	{
		return (int) m_imagePanel.r_endX;
	}
	int getWindowEndY()
	{
		return (int) m_imagePanel.r_endY;
	}
	int getPLevel()
	{
		// 0 is full resolution; each step up halves it.
		return m_imagePanel.m_pyramidLevel;
	}

	/**
	 * The scrolled view. It keeps either a fetched window of a database raster (m_image, placed at
	 * m_oriPixX/m_oriPixY) or a whole file image (m_fileImage), selected by m_isFile, plus a
	 * backup of each so enhancement can be re-applied from the unfiltered pixels.
	 */
	class ImagePanel
		extends JPanel
		implements Runnable, MouseListener, MouseMotionListener
	{

		/**
		 * Screen size in pixels: a fetched window reaches this far right and down from the origin,
		 * so scrolling within a screen's worth needs no new fetch.
		 */
		private int m_screenWidth;
		private int m_screenHeight;

		/**
		 * Top-left of the fetched window in full-resolution pixels; divided by 2^m_pyramidLevel it
		 * is the panel position where the window is drawn.
		 */
		int m_oriPixX = 0;
		int m_oriPixY = 0;
		int m_pyramidLevel = 0;
		private GeoRasterTool m_tool; // owner of dialogs and the mouse adapter

		private JGeoRaster m_jgeor = null;
		private Connection m_conn = null;
		private String m_tableName = "";
		private String m_columnName = "";
		private String m_rasterID = "";
		private String m_rdt = "";
		/**
		 * Displayed database image, after any enhancements.
		 */
		private RenderedImage m_image = null;
		//Image Filter
		private RenderedImage m_originalImage = null;
		private RenderedImage m_originalBrightnessImage = null;

		/**
		 * Displayed file image, after any enhancements.
		 */
		private RenderedImage m_fileImage = null;
		//Image Filter
		private RenderedImage m_originalFileImage = null;
		private RenderedImage m_originalBrightnessFileImage = null;
		/**
		 * Mask for the fetched window; paint composites it with the image as alpha.
		 */
		private RenderedImage m_maskImage = null;
		// none
		private int m_operation_status = GeoImagePanel.NONE;
		/**
		 * Linear stretch settings from setLinearStretch; m_low and m_high are the input range when
		 * not automatic.
		 */
		private boolean m_linearstretch_auto = true;
		private double m_low = 0;
		private double m_high = 100;
		/**
		 * 0, 256 and 0 mean no adjustment; redraw skips the brightness, contrast and threshold
		 * step only when all three hold these values.
		 */
		private int m_brightness = 0;
		private int m_contrast = 256;
		private int m_threshold = 0;
		private GeoCellValuePanel m_cellValuePanel;

		/**
		 * Chooses whether enhancements and paint work on m_fileImage or m_image.
		 */
		private boolean m_isFile = false;
		// GUI related variables
		private boolean m_gridOn = false;
		private boolean m_mask = false;
		private int m_maskOp = MASK_ADD;
		/**
		 * Grey levels given to mask values 0 and 1 when the mask is built or recoloured.
		 */
		private int m_mask0Mapping = 0;
		private int m_mask1Mapping = 255;
		/**
		 * Layer numbers the mask is built from; null or empty means no mask.
		 */
		private Vector m_layerNo = null;
		private Color m_gridColor = new Color(255, 255, 255);
		/**
		 * Vertical and horizontal block boundary lines, built by calculateGridLine.
		 */
		private Line2D[] m_gridLinesX;
		private Line2D[] m_gridLinesY;
		/**
		 * Three-band lookup table rebuilt by changeBrightness.
		 */
		private byte[][] m_lutData = new byte[3][256];

		// Thread related definitions
		private Connection t_conn;
		/**
		 * Arguments handed from runFetchImageThread to run, since Runnable.run takes none;
		 * t_return holds the fetch result.
		 */
		private JGeoRaster t_jgeor;
		private int t_oriX;
		private int t_oriY;
		private boolean t_return;
		private GeoProgressWindow t_progressDialog;
		private Thread t_thread;
		private JTextArea t_statusArea;
		// These coordinates are relative to the whole image.
		// Used to drag a rect window to select region of interest
		boolean r_isTrack = false;
		/**
		 * Selection corners; start equal to end means no rectangle.
		 */
		double r_startX = 0;
		double r_startY = 0;
		double r_endX = 0;
		double r_endY = 0;

		private JPopupMenu m_popupMenu = null;
		/**
		 * The preferred size 680x560 holds until a raster or file sets the image size; the screen
		 * size is read once here.
		 */
		ImagePanel()
		{
			setPreferredSize(new Dimension(680, 560));
			m_screenHeight =
				(int) (Toolkit
					.getDefaultToolkit()
					.getScreenSize()
					.getHeight());
			m_screenWidth =
				(int) (Toolkit
					.getDefaultToolkit()
					.getScreenSize()
					.getWidth());

			// Dark grey shows where the panel extends past the image.
			setBackground(new Color(70, 70, 70));
			// The panel follows its own presses, drags and releases for the selection and popup.
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		void setPopupMenu(JPopupMenu popup)
		{
			m_popupMenu = popup;
		}

		/**
		 * Stores an enhancement code and redraws. Returns false when no image is shown, and shows
		 * a warning and returns false for any code other than NONE or RESET on an indexed colour
		 * image.
		 */
		boolean setOperation(int op)
		{

			RenderedImage image;
			if (m_isFile)
				image = m_fileImage;
			else
				image = m_image;
			if (image == null)
				return false;
			if ((op != GeoImagePanel.NONE) && (op != GeoImagePanel.RESET))
				if (image.getColorModel() instanceof IndexColorModel)
				{
					JOptionPane.showConfirmDialog(this.m_tool, GeoImagePanel.PSEUDOCOLOR_ERROR, "Warning!", JOptionPane.DEFAULT_OPTION);
					return false;
				}
			// The code is stored before redraw so redraw can apply it; RESET is turned back into
			// NONE there.
			m_operation_status = op;
			redraw();
			return true;
		}

		/**
		 * Only stores the settings; they take effect at the next redraw with LINEAR_STRETCH.
		 */
		void setLinearStretch(
			double low,
			double high,
			boolean auto)
		{

			m_linearstretch_auto = auto;
			m_low = low;
			m_high = high;

		}

		/**
		 * The whole chain is re-applied from the backup, so the new value replaces the old one
		 * rather than adding to it.
		 */
		boolean setBrightness(int brightness)
		{
			RenderedImage image;
			if (m_isFile)
				image = m_fileImage;
			else
				image = m_image;
			if (image == null)
				return false;
			m_brightness = brightness;
			redraw();
			return true;
		}

		boolean setContrast(int contrast)
		{

			RenderedImage image;
			if (m_isFile)
				image = m_fileImage;
			else
				image = m_image;
			if (image == null)
				return false;
			m_contrast = contrast;
			redraw();
			return true;
		}

		boolean setThreshold(int threshold)
		{

			RenderedImage image;
			if (m_isFile)
				image = m_fileImage;
			else
				image = m_image;
			if (image == null)
				return false;

			if (image.getColorModel() instanceof IndexColorModel)
			{
				JOptionPane.showConfirmDialog(this.m_tool, GeoImagePanel.PSEUDOCOLOR_ERROR, "Warning!", JOptionPane.DEFAULT_OPTION);
				return false;
			}
			m_threshold = threshold;
			redraw();
			return true;

		}

		/**
		 * Rebuilds the displayed image: restore the backup, apply the selected operation, then
		 * brightness, contrast and threshold. Each enhancement method also saves a backup before
		 * its first change, so whichever runs first keeps the unfiltered image.
		 */
		void redraw()
		{
			// Restore the unfiltered image before applying the operations again
			if (m_isFile)
			{
				if (m_originalFileImage == null)
				{
					//create a backup for the geoimage
					m_originalFileImage = m_fileImage;
				}
				// Starting from the backup every time keeps operations from piling up: two
				// brightness settings of 20 in a row give 20, not 40.
				m_fileImage = m_originalFileImage;
			}
			else //input image is fetched from DB
			{
				if (m_originalImage == null)
				{
					//create a backup for the geoimage
					m_originalImage = m_image;
				}
				m_image = m_originalImage; //get backup from original image
			}

			switch (m_operation_status)
			{

				// The image is already restored, so only the settings are cleared and NONE stored
				// before repainting.
				case GeoImagePanel.RESET :
					m_brightness = 0;
					m_contrast = 256;
					m_threshold = 0;
					m_operation_status = GeoImagePanel.NONE;
					repaint();
					return;
				case GeoImagePanel.NORMALIZED :
					// Histogram operations run on the image first stretched to 0..256; when the
					// stretch fails (no image, indexed colours, extrema unavailable) the status
					// falls back to NONE.
					if (amplitudeRescaling(0, 256))
						normalize(256);
					else
					{
						m_operation_status = GeoImagePanel.NONE;
					}
					break;
				case GeoImagePanel.EQUALIZED :
					if (amplitudeRescaling(0, 256))
						equalize(256);
					else
					{
						m_operation_status = GeoImagePanel.NONE;
					}
					break;
				case GeoImagePanel.LINEAR_STRETCH :
					if (m_linearstretch_auto)
					{
						if (!amplitudeRescaling(0, 256))
						{
							m_operation_status = GeoImagePanel.NONE;
						}
					}
					else
					{
						// Manual range: m_low and m_high are mapped onto 0..256.
						if (!amplitudeRescaling(0, 256, m_low, m_high, false))
						{
							m_operation_status = GeoImagePanel.NONE;
						}
					}
					break;
				case GeoImagePanel.PIECEWISE_MATCH :
					if (amplitudeRescaling(0, 256))
						piecewise();
					else
					{
						m_operation_status = GeoImagePanel.NONE;
					}
					break;
				default :
					break;
			}

			//below is an additional operation which will not cancel the previous setOperation()
			if ((m_brightness != 0) // not (brightness, contrast, threshold)=(0, 256, 0)
				|| (m_contrast != 256)
				|| (m_threshold != 0))
			{
				// All three run whenever any one differs from its default. With the defaults each
				// is the identity: contrast 256 around 128 gives gain 1 and offset 0, and
				// threshold 0 only touches pixels already 0.
				changeBrightness(m_brightness);
				changeContrast(m_contrast, 128);
				changeThreshold(m_threshold);

			}

			repaint();
		}

		int getBrightness()
		{
			return m_brightness;
		}

		int getContrast()
		{
			return m_contrast;
		}

		int getThreshold()
		{
			return m_threshold;
		}

		/**
		 * Runs on t_thread: fetches the window and, on success, sizes the panel to the level and
		 * lays it out again.
		 */
		public void run()
		{
			t_return = fetchImage(t_conn, t_jgeor, t_oriX, t_oriY);
			if (t_return)
			{
				setImagePanelSize();
				revalidate();
			}
			// The animation is stopped after a failed fetch too.
			if (t_progressDialog != null)
			{
				t_progressDialog.stop();
				t_statusArea.setFont(
					new Font(
						t_statusArea.getFont().getFamily(),
						Font.PLAIN,
						t_statusArea.getFont().getSize()));
				// The status text is reset to the current level with zeroed coordinates.
				t_statusArea.setText(
					"    [pyramid level = " + m_pyramidLevel
						+ "]\t[col = 0, row = 0]\t[x = 0, y = 0]");
			}
		}

		/**
		 * Replaces the database image and drops its backup, so redraw saves this one as the new
		 * original.
		 */
		void setGeoRasterImage(RenderedImage image)
		{
			m_image = image;
			//refresh originalimage
			m_originalImage = null;
			repaint();
		}

		/**
		 * Starts a window fetch on a new thread. The progress window is created once and reused;
		 * the status font turns bold here and plain again in run.
		 */
		private void runFetchImageThread(
			Connection conn,
			JGeoRaster jgeor,
			int x,
			int y)
		{
			t_conn = conn;
			t_jgeor = jgeor;
			t_oriX = x;
			t_oriY = y;
			t_return = false;
			if (t_progressDialog == null)
				t_progressDialog =
					new GeoProgressWindow("      Retrieving from database", t_statusArea);
			t_progressDialog.start();
			t_statusArea.setFont(
				new Font(
					t_statusArea.getFont().getFamily(),
					Font.BOLD,
					t_statusArea.getFont().getSize()));
			// The worker starts after the animation, so its stop() always comes later.
			t_thread = new Thread(this);
			t_thread.start();
		}
		void setGridOn(boolean gridOn)
		{
			m_gridOn = gridOn;
			repaint();
		}

		/**
		 * Stores the layers and fetches a mask over the same window fetchImage uses: rows from
		 * m_oriPixY/scale to the smaller of that plus the screen height and the last row at this
		 * level, and columns likewise.
		 */
		void setMask(Vector layerNo) 
		{
    	m_layerNo = layerNo; 
			int scale = (int) Math.pow(2, m_pyramidLevel);
			// No layers drop the mask, as fetchImage does.
			if (layerNo == null || layerNo.size() == 0)
				m_maskImage = null;
			else try 
			{
	    // If getMaskImage throws, the exception is dropped and the previous mask stays.
	    m_maskImage = m_jgeor.getGeoRasterImageObject().getMaskImage(
        m_pyramidLevel,
        m_oriPixY / scale,
        m_oriPixX / scale,
        (int) (Math.min(
          m_oriPixY / scale + m_screenHeight,
          m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(
            0).longValue() / scale - 1)),
        (int) (Math.min(
          m_oriPixX / scale + m_screenWidth,
          m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(
            1).longValue() / scale - 1)),
              m_layerNo, 
              m_mask0Mapping,
              m_mask1Mapping, 
              new long[4]);
			}
			catch (Exception ex)
			{
			}
			// redraw re-applies the enhancements and repaints with the new mask.
			redraw();
		}
  
    public Vector getMask() 
    { 
      return m_layerNo; 
    }

    /**
     * Rebuilds the mask as a two-entry grey palette over its existing raster, so a mapping change
     * needs no fetch. Example: mappings 0 and 255 show mask value 0 black and 1 white.
     */
    public void setMask0Mapping(int mapping) 
    { 
      m_mask0Mapping = mapping; 
      if (m_maskImage != null)
      {
        byte[] r = new byte[2]; 
        r[0] = (byte)m_mask0Mapping;
        r[1] = (byte)m_mask1Mapping;
        IndexColorModel icm = new IndexColorModel(8, 2, r, r, r);
        m_maskImage = new BufferedImage(
          icm, 
          (WritableRaster)m_maskImage.getData(), 
          false, 
          null);
      }
      repaint();
    }

    public int getMask0Mapping() { return m_mask0Mapping; }

    /**
     * Same palette rebuild as setMask0Mapping, with the new value for mask 1.
     */
    public void setMask1Mapping(int mapping) 
    { 
      m_mask1Mapping = mapping; 
      if (m_maskImage != null)
      {
        byte[] r = new byte[2]; 
        r[0] = (byte)m_mask0Mapping;
        r[1] = (byte)m_mask1Mapping;
        IndexColorModel icm = new IndexColorModel(8, 2, r, r, r);
        m_maskImage = new BufferedImage(
          icm, 
          (WritableRaster)m_maskImage.getData(), 
          false, 
          null);
      }
      repaint();
    }

    public int getMask1Mapping() { return m_mask1Mapping; }
  
  
		boolean isGridOn()
		{
			return m_gridOn;
		}
		void setGridColor(Color color)
		{
			m_gridColor = color;
			repaint();
		}
		Color getGridColor()
		{
			return m_gridColor;
		}

		// zoom related methods
		boolean isZoomInable()
		{
			if (m_pyramidLevel > 0)
				return true;
			return false;
		}
		boolean isZoomOutable()
		{
			// A raster without a pyramid maximum counts as level 0, so it cannot zoom out.
			int pl = 0;
			if (m_jgeor != null
				&& m_jgeor
				.getMetadataObject()
				.getRasterInfo()
				.getPyramidMaxLevel()
				!= null)
			{
				pl =
					m_jgeor
						.getMetadataObject()
						.getRasterInfo()
						.getPyramidMaxLevel()
						.intValue();
			}
			if (m_jgeor != null && m_pyramidLevel < pl)
				return true;
			return false;
		}

		/**
		 * Moves to the highest pyramid level if not already there; the outer overview() sets the
		 * origin beforehand.
		 */
		void overview()
		{
			if (m_pyramidLevel
				< m_jgeor
					.getMetadataObject()
					.getRasterInfo()
					.getPyramidMaxLevel())
			{
				m_pyramidLevel =
					m_jgeor
						.getMetadataObject()
						.getRasterInfo()
						.getPyramidMaxLevel()
						.intValue();
				// The cell value panel, grid and panel size follow the level before the fetch
				// starts at the origin set by the outer class.
				m_cellValuePanel.setPyramid(m_pyramidLevel);
				calculateGridLine();
				setImagePanelSize();
				runFetchImageThread(m_conn, m_jgeor, m_oriPixX, m_oriPixY);
				t_statusArea.setText(
					"    [pyramid level = " + m_pyramidLevel
						+ "]\t[col = 0,, row = 0]\t[x = 0, y = 0]");
				// The selection is in panel coordinates of the old level, so it is cleared.
				r_startX = 0;
				r_endX = 0;
				r_startY = 0;
				r_endY = 0;
				revalidate();
			}
		}

		/**
		 * Moves one level finer; the outer zoomIn has already placed the origin inside the image.
		 */
		void zoomIn()
		{
			if (isZoomInable())
			{
				m_pyramidLevel--;
				m_cellValuePanel.setPyramid(m_pyramidLevel);
				calculateGridLine();
				setImagePanelSize();
				runFetchImageThread(m_conn, m_jgeor, m_oriPixX, m_oriPixY);
				t_statusArea.setText(
					"    [pyramid level = " + m_pyramidLevel
						+ "]\t[col = 0,, row = 0]\t[x = 0, y = 0]");
				r_startX = 0;
				r_endX = 0;
				r_startY = 0;
				r_endY = 0;
				revalidate();
			}
		}

		/**
		 * Moves one level coarser and bounds the origin to the smaller image before fetching.
		 */
		void zoomOut()
		{
			if (isZoomOutable())
			{
				m_pyramidLevel++;
				m_cellValuePanel.setPyramid(m_pyramidLevel);
				calculateGridLine();
				int scale = (int) Math.pow(2, m_pyramidLevel);
				// An image narrower than the scroll pane at the new level starts at column 0.
				if ((int) (m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(1) / scale)
					< m_scrollPane.getSize().width)
				{
					m_oriPixX = 0;
					m_scrollPane.getHorizontalScrollBar().setValue(0);
				}
				if ((int) (m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(0) / scale)
					< m_scrollPane.getSize().height)
				{
					m_oriPixY = 0;
					m_scrollPane.getVerticalScrollBar().setValue(0);
				}
				// If the window would run past the right border, the origin moves to one pixel
				// short of the last full pane width. Example: width 4000 at scale 4 is 1000; with
				// pane 600, origin 2400 maps to 600, and 600 + 600 > 1000, so the origin becomes
				// (1000 - 600 - 1) * 4 = 1596.
				if (m_oriPixX / scale + m_scrollPane.getSize().width
					> (int) (m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(1) / scale))
					m_oriPixX =
						Math.max(
							((int) (m_jgeor
								.getMetadataObject()
								.getRasterInfo()
								.getDimensionSize(
									1)
								.longValue()
								/ scale)
								- m_scrollPane.getSize().width
								- 1)
								* scale,
							0);
				// Same rule for rows and the pane height.
				if (m_oriPixY / scale + m_scrollPane.getSize().height
					> (int) (m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(0) / scale))
					m_oriPixY =
						Math.max(
							((int) (m_jgeor
								.getMetadataObject()
								.getRasterInfo()
								.getDimensionSize(
									0)
								.longValue()
								/ scale)
								- m_scrollPane.getSize().height
								- 1)
								* scale,
							0);
				setImagePanelSize();
				t_statusArea.repaint();
				runFetchImageThread(m_conn, m_jgeor, m_oriPixX, m_oriPixY);
				t_statusArea.setText(
					"    [pyramid level = " + m_pyramidLevel
						+ "]\t[col = 0,, row = 0]\t[x = 0, y = 0]");
				r_startX = 0;
				r_endX = 0;
				r_startY = 0;
				r_endY = 0;
				revalidate();
			}
		}
		// image file method

		boolean isImageFile()
		{
			return m_isFile;
		}

		/**
		 * Switches to file mode: database images and backups are dropped and the enhancement
		 * settings and selection are reset.
		 */
		void setImageFile(RenderedImage fileImage)
		{
			m_fileImage = fileImage;
			//refresh originalimage and DB image when switch to new FileImage
			m_originalFileImage = null;
			m_image = null;
			m_originalImage = null;
			m_isFile = true;
			// Listeners that read raster cells are removed; updateImagePanel adds them back for
			// the next raster.
			if(m_cellValuePanel != null)
      {
        removeMouseMotionListener(m_cellValuePanel);
        removeMouseListener(m_cellValuePanel);
  			m_cellValuePanel.setImage(null);
      }
			if(m_tool != null)
        removeMouseListener(m_tool.m_imagePanelMouseAdapter);
			m_operation_status = GeoImagePanel.NONE;
			m_brightness = 0;
			m_contrast = 256;
			m_threshold = 0;

			r_startX = 0;
			r_startY = 0;
			r_endX = 0;
			r_endY = 0;
			setImagePanelSize();
			// refresh status line
			if (t_statusArea != null)
				t_statusArea.setText("    ");
			revalidate();
			// The panel may keep its size, so revalidate alone would not paint the new image.
			repaint();

		}

		/**
		 * x and y are scroll positions at the current level. The fetched window covers
		 * origin/scale to origin/scale plus the screen size. Example: scale 2, origin 2000 and
		 * screen width 1920 cover 1000..2920; a view at 1500 that is 800 wide ends at 2300, so
		 * there is no fetch unless forced. A fetch passes x*scale, in full-resolution pixels.
		 */
		void updateImagePanel(
			int x,
			int y,
			int width,
			int height,
			boolean force)
		{

			int scale = (int) Math.pow(2, m_pyramidLevel);
			// fetch again when forced or when the visible area leaves the fetched one
			if (force
				|| x
					< m_oriPixX / scale
				|| x + width
					> m_oriPixX / scale + m_screenWidth
				|| y
					< m_oriPixY / scale
				|| y + height
					> m_oriPixY / scale + m_screenHeight)
				runFetchImageThread(m_conn, m_jgeor, x * scale, y * scale);
			repaint();

		}

		/**
		 * Binds the panel to a new raster at level 0 and resets enhancements, mask, selection and
		 * grid.
		 */
		void updateImagePanel(
			GeoRasterTool tool,
			Connection conn,
			JGeoRaster jgeor,
			String tableName,
			String columnName,
			String rasterID,
			String rdt,
			GeoCellValuePanel cellValuePanel,
			GeoLayerMappingPanel layerMappingPanel,
			JTextArea statusArea,
			int x,
			int y)
		{
			m_brightness = 0;
			m_operation_status = GeoImagePanel.NONE;
			m_contrast = 256;
			m_threshold = 0;
			// The preferred size is still the previous one here; setImagePanelSize at the end sets
			// the new raster's size.
			int width = (int) getPreferredSize().getWidth();
			int height = (int) getPreferredSize().getHeight();
			m_pyramidLevel = 0;
			t_statusArea = statusArea;
			// The previous raster's mask bands must not reach the first fetch of this one.
			m_layerNo = null;
			m_maskImage = null;
			// At level 0 the scale is 1, so positions compare with the origin directly. A
			// different connection or raster always fetches.
			if (m_conn != conn
				|| m_jgeor != jgeor
				|| x
					< m_oriPixX
					|| x + width
					> m_oriPixX + m_screenWidth
					|| y
					< m_oriPixY
					|| y + height
							> m_oriPixY + m_screenHeight)
			{
				runFetchImageThread(conn, jgeor, x, y);
			}
			// The old connection is closed when a new one arrives; any close failure is ignored,
			// including the exception when m_conn is still null on the first load.
			if (m_conn != conn)
			{ // conn has changed, then close old one				
				try
				{
					m_conn.close();
				}
				catch (Exception ex)
				{
				}
				m_conn = conn;
			}
			m_tool = tool;
			// Removing before adding keeps repeated loads from registering the same listener
			// twice.
			removeMouseListener(m_tool.m_imagePanelMouseAdapter);
			addMouseListener(m_tool.m_imagePanelMouseAdapter);
			m_cellValuePanel = cellValuePanel;
			removeMouseMotionListener(m_cellValuePanel);
			addMouseMotionListener(m_cellValuePanel);
			removeMouseListener(m_cellValuePanel);
			addMouseListener(m_cellValuePanel);
			m_tableName = tableName;
			m_columnName = columnName;
			m_rasterID = rasterID;
			m_rdt = rdt;
			r_startX = 0;
			r_startY = 0;
			r_endX = 0;
			r_endY = 0;
			// The cell value panel is bound to the new connection and raster; fetchImage hands it
			// the fetched image through setImage.
			m_cellValuePanel.setConn(
				conn,
				jgeor,
				m_tableName,
				m_columnName,
				m_rasterID,
				m_rdt,
				m_pyramidLevel,
				m_image,
				t_statusArea);
			m_cellValuePanel.setPyramid(0);
			// set properties
			m_jgeor = jgeor;
			// Needs m_jgeor set, since calculateGridLine returns early on null.
			calculateGridLine();
			m_gridOn = false;
			m_gridColor = new Color(255, 255, 255);
			// set correct preferred size
			setImagePanelSize();
			revalidate();
		}

		/**
		 * Any exception while painting is swallowed, with a stack trace in debug mode.
		 */
		public void paint(Graphics g)
		{

			try
			{
				super.paint(g);
				if (m_isFile && m_fileImage != null)
				{
					// A file image is drawn whole at the panel origin.
					AffineTransform af =
						AffineTransform.getTranslateInstance(0, 0);
					((Graphics2D) g).drawRenderedImage(m_fileImage, af);
				}
				if (!m_isFile && m_image != null)
				{
                    RenderedImage image = m_image;
                    if (m_maskImage != null)
                    {
                      // The JAI composite takes m_image as both sources and the mask as both alpha
                      // inputs, not premultiplied, with the output alpha band placed last.
                      ParameterBlock pb = new ParameterBlock();
                      pb.addSource(m_image);  
                      pb.addSource(m_image);  
                      pb.add(m_maskImage);  
                      pb.add(m_maskImage);  
                      pb.add(new Boolean(false));  
                      pb.add(CompositeDescriptor.DESTINATION_ALPHA_LAST);  
                      image = JAI.create("composite", pb, null);
                    }
					// The window is drawn at origin/scale, its place within the panel that spans
					// the whole image at this level.
					int scale = (int) Math.pow(2, m_pyramidLevel);
					// draw the fetched tile at its position in the panel
          AffineTransform af =
            AffineTransform.getTranslateInstance(
              m_oriPixX / scale,
              m_oriPixY / scale);
          ((Graphics2D) g).drawRenderedImage(image, af);
					// grid line
					if (m_gridOn)
					{
						for (int i = 0; i < m_gridLinesX.length; i++)
						{
							g.setColor(m_gridColor);
							((Graphics2D) g).draw(m_gridLinesX[i]);
						}
						for (int i = 0; i < m_gridLinesY.length; i++)
						{
							g.setColor(m_gridColor);
							((Graphics2D) g).draw(m_gridLinesY[i]);
						}
					}
				}
				// select rect
				rubberRect(g, (int) r_startX, (int) r_startY, (int) r_endX, (int) r_endY);
			}
			catch (Exception e)
			{
				if (GeoRasterTool.m_debug)
					e.printStackTrace();
			}

		}

		/**
		 * Draws the selection rectangle as a dashed line.
		 */
		private void rubberRect(
			Graphics g,
			int startX,
			int startY,
			int endX,
			int endY)
		{
			// A zero-size rectangle, as right after a press, draws nothing.
			if (startX == endX && startY == endY)
				return;
			int tempX;
			int tempY;
			if (endX < startX)
			{
				tempX = startX;
				startX = endX;
				endX = tempX;
			}
			if (endY < startY)
			{
				tempY = startY;
				startY = endY;
				endY = tempY;
			}
			Color color = g.getColor();
			g.setColor(Color.white);
			// XOR drawing keeps the dashes visible over light and dark pixels alike.
			g.setXORMode(Color.black);
			// Dashes 4 pixels long every 8: from 0 to 20 the top edge gets 0-4, 8-12 and 16-20.
			for (int i = startX; i < endX - 3; i += 8)
			{
				g.drawLine(i, startY, i + 4, startY);
				g.drawLine(i, endY, i + 4, endY);
			}
			for (int i = startY; i < endY - 3; i += 8)
			{
				g.drawLine(startX, i, startX, i + 4);
				g.drawLine(endX, i, endX, i + 4);
			}
			g.setColor(color);
		}

		/**
		 * Sets the preferred size to the whole image at the current level, so the scroll range
		 * covers the full raster although only a window is fetched. Dimension 1 is the width and
		 * dimension 0 the height; a file image gets its size less one.
		 */
		private void setImagePanelSize()
		{
      

			Dimension d = null;
			if (m_isFile)
			{
				d =
					new Dimension(
						m_fileImage.getWidth() - 1,
						m_fileImage.getHeight() - 1);
			}
                
			else
			{
				if (m_jgeor == null)
					return;
				int scale = (int) Math.pow(2, m_pyramidLevel);
                d =
                    new Dimension(
                        (int)(m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(
            					1).longValue()				
								/ scale),
                        (int)(m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(
								0).longValue()
								/ scale));
                
			}
			setPreferredSize(d);
		}

		/**
		 * Reads the window whose top-left is x, y in full-resolution pixels from the raster at the
		 * current level, plus its mask when layers are set, then makes it the displayed image.
		 * Returns false when nothing is read.
		 */
		private boolean fetchImage(
			Connection conn,
			JGeoRaster jgeor,
			int x,
			int y)
		{
			try
			{
				int scale = (int) Math.pow(2, m_pyramidLevel);
				Calendar cal = Calendar.getInstance();
				if (GeoRasterTool.m_debug)
				{
					cal.setTimeInMillis(System.currentTimeMillis());
					System.out.println("Start Fetch-->" + cal.getTime());
				}
				
             // Row and column ranges are inclusive and stop at the last pixel of the level.
             // Example: 4000 rows at level 1 are 2000; y 3000 starts at row 1500, and the end is
             // min(1500 + screen height, 1999).
             m_image =
				jgeor.getGeoRasterImageObject().getRasterImage(
					m_pyramidLevel,
					y / scale,
					x / scale,
					(int) (Math.min(
						y / scale + m_screenHeight,
						jgeor.getMetadataObject().getRasterInfo().getDimensionSize(
                            0).longValue() / scale - 1)),
					(int) (Math.min(
						x / scale + m_screenWidth,
						jgeor
							.getMetadataObject()
							.getRasterInfo()
							.getDimensionSize(
								1)
							.longValue()
							/ scale
							- 1)),
					new long[4]);
            // The mask uses the same window, so it lines up with the image pixel for pixel.
            if (m_layerNo != null && m_layerNo.size() > 0)
            {
              m_maskImage =
                jgeor.getGeoRasterImageObject().getMaskImage(
                  m_pyramidLevel,
                  y / scale,
                  x / scale,
                  (int) (Math.min(
                    y / scale + m_screenHeight,
                    jgeor.getMetadataObject().getRasterInfo().getDimensionSize(
                              0).longValue() / scale - 1)),
                  (int) (Math.min(
                    x / scale + m_screenWidth,
                    jgeor
                      .getMetadataObject()
                      .getRasterInfo()
                      .getDimensionSize(
                        1)
                      .longValue()
                      / scale
                      - 1)),
                  m_layerNo, 
                  m_mask0Mapping,
                  m_mask1Mapping, 
                  new long[4]);
            }
            else
              m_maskImage = null; 


          			// With a null result the origin and mode stay as they were.
          			if (m_image == null)
					return false;
				else //reset original image since new image is fetched from DB
					m_originalImage = null;

				// reset DB/file selector since new image is fetched from DB
				m_originalFileImage = null;
				// A successful fetch also leaves file mode.
				m_fileImage = null;

				m_isFile = false;
				// update the following vars
				m_oriPixX = x;
				m_oriPixY = y;
				// The stored operation and adjustments are re-applied to the new window before the
				// cell value panel receives the enhanced image.
				redraw();
				if (GeoRasterTool.m_debug)
				{
					cal.setTimeInMillis(System.currentTimeMillis());
					System.out.println("End Fetch-->" + cal.getTime());
				}
				if (m_cellValuePanel != null)
					m_cellValuePanel.setImage(m_image);
				return true;

			}
			catch (Exception e)
			{
				if (GeoRasterTool.m_debug)
					e.printStackTrace();
				// On failure the user is told, and the displayed image and its backup are cleared.
				JOptionPane.showConfirmDialog(
					m_tool,
					"Can't retrieve GeoRaster object from DB",
					"Error!",
					JOptionPane.DEFAULT_OPTION);
				m_image = null;
				m_originalImage = null;

				repaint();
				if (GeoRasterTool.m_debug)
				{
					e.printStackTrace();
					System.out.println(this.getClass().getName() + "-->" + e);
				}
				return false;
			}
		}

		/**
		 * Builds one vertical line per block across and one horizontal line per block down, at
		 * each block's far edge and spanning all blocks. Example: block width 512 with 3 blocks
		 * across gives lines at x = 512, 1024 and 1536.
		 */
		private void calculateGridLine()
		{
			if (m_jgeor == null)
				return;
			// Without block sizes and counts there is no grid to draw.
			m_gridLinesX = new Line2D.Float[0];
			m_gridLinesY = new Line2D.Float[0];
			if (m_jgeor.getMetadataObject().getRasterInfo().getBlockSize(0) == null
				|| m_jgeor.getMetadataObject().getRasterInfo().getBlockSize(1) == null
				|| m_jgeor.getMetadataObject().getRasterInfo().getTotalBlockNumber(0) == null
				|| m_jgeor.getMetadataObject().getRasterInfo().getTotalBlockNumber(1) == null)
				return;
			int scale = 1;
			for (int i = 0; i < m_pyramidLevel; i++)
				scale *= 2;
			long blockWidth =
				m_jgeor.getMetadataObject().getRasterInfo().getBlockSize(1);
			long blockHeight = m_jgeor.getMetadataObject().getRasterInfo().getBlockSize(0);
			long totalHBlock =
				m_jgeor.getMetadataObject().getRasterInfo().getTotalBlockNumber(1);
			long totalVBlock =
				m_jgeor.getMetadataObject().getRasterInfo().getTotalBlockNumber(0);
			m_gridLinesX = new Line2D.Float[(int) totalHBlock];
			m_gridLinesY = new Line2D.Float[(int) totalVBlock];
			for (int i = 0; i < m_gridLinesX.length; i++)
			{
				long newH = blockWidth * (i + 1);
				m_gridLinesX[i] =
					new Line2D.Float(
						(float) newH,
						0,
						(float) newH,
						(float) (blockHeight) * totalVBlock);
			}
			for (int i = 0; i < m_gridLinesY.length; i++)
			{
				long newV = blockHeight * (i + 1);
				m_gridLinesY[i] =
					new Line2D.Float(
						0,
						(float) newV,
						(float) (blockWidth) * totalHBlock,
						(float) newV);
			}
		}

		/**
		 * While a left-button drag is tracked, the end corner follows the pointer but stays
		 * strictly inside the image at this level.
		 */
		public void mouseDragged(MouseEvent e)
		{
			if (!r_isTrack)
				return;
			int scale = (int) Math.pow(2, m_pyramidLevel);
			if ((m_isFile && e.getX() > 0 && e.getX() < m_fileImage.getWidth())
				|| (m_jgeor != null
					&& e.getX()
					< m_jgeor
						.getMetadataObject()
						.getRasterInfo()
						.getDimensionSize(
							1)
						/ scale
					&& e.getX()
					> 0))
				r_endX = e.getX();
			if ((m_isFile && e.getY() > 0 && e.getY() < m_fileImage.getHeight())
				|| (m_jgeor != null
					&& e.getY()
					< m_jgeor
						.getMetadataObject()
						.getRasterInfo()
						.getDimensionSize(
							0)
						/ scale
					&& e.getY()
					> 0))
				r_endY = e.getY();
			// Dragging past the visible edge scrolls 5 pixels that way and pins the corner to the
			// edge, so the selection can grow beyond the viewport.
			if (e.getX() > m_scrollPane.getHorizontalScrollBar().getValue() + m_scrollPane.getSize().getWidth())
			{
				m_scrollPane.getHorizontalScrollBar().setValue(m_scrollPane.getHorizontalScrollBar().getValue() + 5);
				r_endX = m_scrollPane.getHorizontalScrollBar().getValue() + m_scrollPane.getSize().getWidth();
			}
			if (e.getX() < m_scrollPane.getHorizontalScrollBar().getValue())
			{
				m_scrollPane.getHorizontalScrollBar().setValue(m_scrollPane.getHorizontalScrollBar().getValue() - 5);
				r_endX = m_scrollPane.getHorizontalScrollBar().getValue();
    	}
			if (e.getY() > m_scrollPane.getVerticalScrollBar().getValue() + m_scrollPane.getSize().getHeight())
			{
				m_scrollPane.getVerticalScrollBar().setValue(m_scrollPane.getVerticalScrollBar().getValue() + 5);
    		r_endY = m_scrollPane.getVerticalScrollBar().getValue() + m_scrollPane.getSize().getHeight();
			}
			if (e.getY() < m_scrollPane.getVerticalScrollBar().getValue())
			{
				m_scrollPane.getVerticalScrollBar().setValue(m_scrollPane.getVerticalScrollBar().getValue() - 5);
    		r_endY = m_scrollPane.getVerticalScrollBar().getValue();
    	}
			requestFocus();
			repaint();
		}

		public void mouseMoved(MouseEvent e)
		{
		}

		public void mouseClicked(MouseEvent e)
		{
		}

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
		}

		/**
		 * Double clicks are ignored; the right button opens the popup menu; the left button starts
		 * a selection of zero size.
		 */
		public void mousePressed(MouseEvent e)
		{
			if (e.getClickCount() > 1)
				return;
			if (e.getButton() == MouseEvent.BUTTON3) 
      {
        if(m_popupMenu != null)
          m_popupMenu.show(e.getComponent(), e.getX(), e.getY());
      }
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				r_isTrack = true;
				r_startX = e.getX();
				r_endX = e.getX();
				r_startY = e.getY();
				r_endY = e.getY();
				repaint();
			}
		}

		/**
		 * Ends tracking; the rectangle stays for the window getters.
		 */
		public void mouseReleased(MouseEvent e)
		{
			r_isTrack = false;

		}

		//*******************
		//Operation functions
		//*******************
		public boolean amplitudeRescaling(double out_low, double out_high)
		{
			// Automatic mode: the measured extrema are the input range.
			return amplitudeRescaling(out_low, out_high, 0, 0, true);
		}
		public boolean amplitudeRescaling(
			double out_low,
			double out_high,
			double in_low,
			double in_high,
			boolean auto)
		{
			// Amplitude rescaling of the image bands to the range 0..out_high.
			// When auto is false, in_low and in_high replace the measured
			// extrema of the bands.
			RenderedImage image;
			double[] gain = new double[4];
			double[] pres = new double[4];
			double[][] minandmax;

			if (m_isFile)
				image = m_fileImage;
			else
				image = m_image;
            if (image == null)
                return false;

			if (image.getColorModel() instanceof IndexColorModel)
			{
				return false;
			}

			// JAI extrema over the whole image (no region of interest), sampling every pixel in
			// both directions.
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(image);
			pb.add(null);
			pb.add(new Integer(1));
			pb.add(new Integer(1));
			RenderedOp op = JAI.create("extrema", pb, null);
			try
			{
				// A failure reading the extrema returns false and leaves the image unchanged.
				minandmax = (double[][]) op.getProperty("extrema");
			}
			catch (Exception e)
			{
				if (GeoRasterTool.m_debug)
					e.printStackTrace();
				return false;
			}
			for (int i = 0; i < minandmax[0].length; i++)
			{
				// In manual mode the given range replaces the extrema of every band except index
				// 3.
				if (!auto && i != 3) 
				//                       If there is an alpha band skip it
				{
					minandmax[0][i] = in_low;
					minandmax[1][i] = in_high;
				}
				// Maps min to 0 and max to out_high. Example: min 20, max 220, out_high 256 give
				// gain 1.28 and offset -25.6, so 220 becomes 256. The arrays hold at most four
				// bands.
				gain[i] = out_high / (minandmax[1][i] - minandmax[0][i]);
				pres[i] =
					out_high
						* minandmax[0][i]
						/ (minandmax[0][i]
							- minandmax[1][i]);
			}

			// Rescale applies gain and offset per band; the format step to data type 0 (byte) then
			// stores the result as 8-bit samples. The backup is taken before the first change.
			pb = new ParameterBlock();
			pb.addSource(image);
			pb.add(gain).add(pres);
			if (m_isFile)
			{
				//record the original geoimage for geoimage recovery later
				//only one original geoimage is supported
				if (m_originalFileImage == null)
				{
					m_originalFileImage = m_fileImage;
				}
				m_fileImage = JAI.create("rescale", pb);
				pb = new ParameterBlock();
				pb.addSource(m_fileImage);
				pb.add(new Integer(0));
				m_fileImage = JAI.create("format", pb, null);
			}
			else
			{
				if (m_originalImage == null)
				{
					m_originalImage = m_image;
				}
				m_image = JAI.create("rescale", pb);
				pb = new ParameterBlock();
				pb.addSource(m_image);
				pb.add(new Integer(0));
				m_image = JAI.create("format", pb, null);
			}
			return true;
		}

		/**
		 * Histogram matching towards a Gaussian with mean 128 and deviation 64 per band.
		 */
		void normalize(int numberOfLevels)
		{
			RenderedImage image;

			if (m_isFile)
				image = m_fileImage;
			else
				image = m_image;

			int numberOfBands = image.getSampleModel().getNumBands();

			ParameterBlock pb = new ParameterBlock();
			pb.addSource(image);
			pb.add(null);
			pb.add(new Integer(1));
			pb.add(new Integer(1));
			RenderedOp histogram = JAI.create("histogram", pb, null);

			double[] means = { 128, 128, 128 };
			double[] deviations = { 64, 64, 64 };

			float[][] cdf = new float[numberOfBands][];
			for (int bandNo = 0; bandNo < numberOfBands; bandNo++)
			{
				cdf[bandNo] = new float[numberOfLevels];
				double mean = means[bandNo];
				// Cumulative sum of exp(-(i - mean)^2 / var2); with var2 = 8192 the level 0 term
				// is exp(-2), about 0.135, and the level 128 term is 1.
				double var2 = 2 * deviations[bandNo] * deviations[bandNo];
				cdf[bandNo][0] = (float) Math.exp(-mean * mean / var2);
				for (int i = 1; i < numberOfLevels; i++)
					cdf[bandNo][i] = cdf[bandNo][i - 1] + (float) Math.exp(-(i - mean) * (i - mean) / var2);
				// Now normalize the cdf
				double coeff = cdf[bandNo][numberOfLevels - 1];
				for (int i = 0; i < numberOfLevels; i++)
					cdf[bandNo][i] /= coeff;
			}

			// matchcdf remaps the image so its histogram follows the target; the backup is saved
			// first.
			if (m_isFile)
			{
				if (m_originalFileImage == null)
					m_originalFileImage = m_fileImage;
				m_fileImage = JAI.create("matchcdf", histogram, cdf);
			}
			else
			{
				if (m_originalImage == null)
					m_originalImage = m_image;
				m_image = JAI.create("matchcdf", histogram, cdf);
			}

		}

		/**
		 * Applies one fixed piecewise-linear mapping with breakpoints 0 to 0, 32 to 128, 64 to 112
		 * and 255 to 255; input 16 goes to 64 and input 48 to 120.
		 */
		void piecewise()
		{
			RenderedImage image;

			if (m_isFile)
			{
				image = m_fileImage;
				if (image.getColorModel() instanceof IndexColorModel)
					return;
			}
			else
			{
				image = m_image;
				if (image.getColorModel() instanceof IndexColorModel)
					return;
			}

			if (image == null)
				return;

			float T1[] = { 0, 32, 64, 255 };

			float W1[] = { 0, 128, 112, 255 };

			float TW[][][] = new float[1][2][];
			TW[0][0] = T1;
			TW[0][1] = W1;

			if (m_isFile)
			{
				if (m_originalFileImage == null)
					m_originalFileImage = m_fileImage;
				m_fileImage = JAI.create("piecewise", image, TW);
			}
			else
			{
				if (m_originalImage == null)
					m_originalImage = m_image;
				m_image = JAI.create("piecewise", image, TW);
			}

		}

		/**
		 * Histogram matching towards a uniform target: (i + 1) / levels, so with 256 levels level
		 * 127 reaches 0.5 and level 255 reaches 1.
		 */
		void equalize(int numberOfLevels)
		{
			RenderedImage image;

			if (m_isFile)
				image = m_fileImage;
			else
				image = m_image;

			int numberOfBands = image.getSampleModel().getNumBands();
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(image);
			pb.add(null);
			pb.add(new Integer(1));
			pb.add(new Integer(1));
			RenderedOp histogram = JAI.create("histogram", pb, null);

			float[][] cdf = new float[numberOfBands][];
			for (int bandNo = 0; bandNo < numberOfBands; bandNo++)
			{
				cdf[bandNo] = new float[numberOfLevels];
				for (int i = 0; i < numberOfLevels; i++)
					cdf[bandNo][i] = (float) (i + 1) / numberOfLevels;
			}
			if (m_isFile)
			{
				if (m_originalFileImage == null)
					m_originalFileImage = m_fileImage;
				m_fileImage = JAI.create("matchcdf", histogram, cdf);
			}
			else
			{
				if (m_originalImage == null)
					m_originalImage = m_image;
				m_image = JAI.create("matchcdf", histogram, cdf);
			}
		}

		/**
		 * Adds brightness through a lookup table clamped to 0..255; brightness 40 turns 230 into
		 * 255.
		 */
		void changeBrightness(int brightness)
		{
			for (int i = 0; i < 256; i++)
			{
				m_lutData[0][i] = clampByte(i + brightness);
				m_lutData[1][i] = clampByte(i + brightness);
				m_lutData[2][i] = clampByte(i + brightness);
			}
			LookupTableJAI lut = new LookupTableJAI(m_lutData);
			if (m_isFile) //image is from file
			{
				if (m_fileImage == null)
					return;
				// A JAI chain is rendered into a BufferedImage so the palette path below can work
				// on a concrete image.
				if (m_fileImage instanceof RenderedOp)
				{
					m_fileImage = ((RenderedOp) m_fileImage).createInstance().getAsBufferedImage();
				}
				if (!(m_fileImage instanceof BufferedImage))
					return;
				// Indexed images keep their pixels and have their palette shifted instead.
				if (m_fileImage.getColorModel() instanceof IndexColorModel)
				{
					BufferedImage bImage = (BufferedImage) m_fileImage;
					m_fileImage = rescale(bImage, 1f, brightness);
					repaint();
					return;
				}
				try
				{
					ParameterBlock pb2 = new ParameterBlock();
					// Data type 0 is byte; other types are formatted to byte first, as the lookup
					// table has 256 entries.
					if (m_fileImage.getData().getDataBuffer().getDataType() != 0)
					{
						pb2 = new ParameterBlock();
						pb2.addSource(m_fileImage);
						pb2.add(new Integer(0));
						m_fileImage = JAI.create("format", pb2, null);
					}
					ParameterBlock pb = new ParameterBlock();
					pb.addSource(m_fileImage);
					pb.add(lut);
					m_fileImage = JAI.create("lookup", pb, null);
				}
				catch (Exception ex)
				{
					if (GeoRasterTool.m_debug)
						ex.printStackTrace();
					return;
				}
			}
			else // image is fetched from DB
			{
				if (m_image == null)
					return;
				if (m_image instanceof RenderedOp)
				{
					m_image = ((RenderedOp) m_image).createInstance().getAsBufferedImage();
				}
				if (!(m_image instanceof BufferedImage))
					return;
				if (m_image.getColorModel() instanceof IndexColorModel)
				{
					BufferedImage bImage = (BufferedImage) m_image;
					m_image = rescale(bImage, 1f, brightness);
					return;
				}
				try
				{
					ParameterBlock pb2 = new ParameterBlock();
					if (m_image.getData().getDataBuffer().getDataType() != 0)
					{
						pb2 = new ParameterBlock();
						pb2.addSource(m_image);
						pb2.add(new Integer(0));
						m_image = JAI.create("format", pb2, null);
					}
					ParameterBlock pb = new ParameterBlock();
					pb.addSource(m_image);
					pb.add(lut);
					m_image = JAI.create("lookup", pb, null);
				}
				catch (Exception ex)
				{
					if (GeoRasterTool.m_debug)
						ex.printStackTrace();
					return;
				}
			}
		}

		/**
		 * Example: 300 gives 0xff and -5 gives 0.
		 */
		private byte clampByte(int i)
		{
			if (i > 255)
				return (byte) 0xff;
			else if (i < 0)
				return 0;
			else
				return (byte) i;
		}

		/**
		 * Copies the palette, shifts red, green and blue, keeps alpha, and builds an 8-bit model
		 * with the same number of entries.
		 */
		IndexColorModel rescale(
			IndexColorModel cm,
			float scale,
			float offset)
		{
			int MAPSIZE = cm.getMapSize();
			byte reds[] = new byte[MAPSIZE];
			byte greens[] = new byte[MAPSIZE];
			byte blues[] = new byte[MAPSIZE];
			byte alphas[] = new byte[MAPSIZE];

			cm.getReds(reds);
			cm.getGreens(greens);
			cm.getBlues(blues);
			cm.getAlphas(alphas);

			rescale(reds, scale, offset); // rescale red channel
			rescale(greens, scale, offset); // rescale green channel
			rescale(blues, scale, offset); // rescale blue channel

			return new IndexColorModel(
				8,
				MAPSIZE,
				reds,
				greens,
				blues,
				alphas);
		}

		void rescale(byte[] m, float scale, float offset)
		{

			for (int i = 0; i < m.length; i++)
			{
				// Masking with 0xff reads the byte unsigned, so 200 stays 200 instead of -56; with
				// scale 1 and offset 40 it becomes 240.
				int temp = Math.round((m[i] & 0xff) * scale + offset);
				if (temp < 0)
					temp = 0;
				else if (temp > 255)
					temp = 255;

				m[i] = (byte) temp;
			}
		}

		/**
		 * The new image shares the raster and swaps in the shifted palette.
		 */
		BufferedImage rescale(
			BufferedImage bi,
			float scale,
			float offset)
		{

			IndexColorModel icm = (IndexColorModel) bi.getColorModel();
			return new BufferedImage(
				rescale(icm, scale, offset),
				bi.getRaster(),
				false,
				null);
		}

		/**
		 * Pixels in 0..threshold become 0; with threshold 50 a pixel of 30 turns to 0 and 80 is
		 * unchanged.
		 */
		void changeThreshold(double threshold)
		{
			RenderedImage image;
			double[] low = { 0 };
			double[] high = { threshold };
			double[] value = { 0 };

			if (m_isFile)
			{
				if (m_fileImage == null)
					return;
				image = m_fileImage;
			}
			else
			{
				if (m_image == null)
					return;
				image = m_image;
			}
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(image);
			pb.add(low); // The low thresholds
			pb.add(high); // The high thresholds
			pb.add(value); // The values to replace

			if (m_isFile)
				m_fileImage = JAI.create("threshold", pb, null);
			else
				m_image = JAI.create("threshold", pb, null);
		}

		/**
		 * Maps an input window of width saturation centred on level to 0..256. Example: saturation
		 * 128 around 128 gives stops 64 and 192, gain 2 and offset -128, so 150 becomes 172;
		 * results below 64 become 0 and above 192 become 255, so 90, giving 52, becomes 0.
		 */
		void changeContrast(double saturation, double level)
		{
			RenderedImage image;
			double d_lower_stop = level - saturation / 2; // input lower saturation
			double d_higher_stop = level + saturation / 2; // input higher saturation
			if (m_isFile)
			{
				if (m_fileImage == null)
					return;
				image = m_fileImage;
			}
			else
			{
				if (m_image == null)
					return;
				image = m_image;

			}

			RenderedOp operatorOutput = null;

			int numberOfBands = image.getSampleModel().getNumBands();
			int  datatype = image.getSampleModel().getDataType();
			// 8-bit data maps through a 256-entry table per band.
			if(datatype == DataBuffer.TYPE_BYTE)
			{
				// 8 bit image
				double gain;
				double pres;
				// Now do the actual scaling, do it only if upper limit is different
				// from lower limit.
				if (d_higher_stop != d_lower_stop)
				{
					gain = 256.0f / (d_higher_stop - d_lower_stop);
					pres = 256.0f - gain * d_higher_stop;
				}
				else
				{ //  blacken the image
					gain = 0;
					pres = 0;
				}

				// build the lookup table
				byte[][] lutData = new byte[numberOfBands][256];
				for (int i = 0; i < 256; i++)
				{
					for (int bandNo = 0; bandNo < numberOfBands; bandNo++)
					{
						int m = (int) (gain * i + pres);
						if (m < (int) d_lower_stop)
							lutData[bandNo][i] = 0;
						else if (m > (int) d_higher_stop)
							lutData[bandNo][i] = ((byte) 255);
						else
							lutData[bandNo][i] = (byte) m;
					}
				}
				LookupTableJAI lt = new LookupTableJAI(lutData);
				ParameterBlock pb = new ParameterBlock();
				pb.addSource(image);
				pb.add(lt);
				operatorOutput = JAI.create("lookup", pb, null);
			}
			else if(datatype == DataBuffer.TYPE_USHORT || 
				    datatype == DataBuffer.TYPE_SHORT)
			{ // then it is 16 bit image
				double gain;
				double pres;
				// Now do the actual scaling, do it only if upper limit is different
				// from lower limit.
				if (d_higher_stop != d_lower_stop)
				{
					gain = 256.0f / (d_higher_stop - d_lower_stop);
					pres = 256.0f - gain * d_higher_stop;
				}
				else
				{ //  blacken the image
					gain = 0;
					pres = 0;
				}

				// build the lookup table
				byte[][] lutData = new byte[numberOfBands][65536];
				// The 16-bit table has 65536 entries per band and byte output.
				for (int i = 0; i < 65536; i++)
				{
					for (int bandNo = 0; bandNo < numberOfBands; bandNo++)
					{
						int m = (int) (gain * i + pres);
						if (m < (int) d_lower_stop)
							lutData[bandNo][i] = 0;
						else if (m > (int) d_higher_stop)
							lutData[bandNo][i] = ((byte) 255);
						else
							lutData[bandNo][i] = (byte) m;
					}
				}
				LookupTableJAI lt = new LookupTableJAI(lutData);
				ParameterBlock pb = new ParameterBlock();
				pb.addSource(image);
				pb.add(lt);
				operatorOutput = JAI.create("lookup", pb, null);

			}
			else if(datatype == DataBuffer.TYPE_INT || 
				datatype == DataBuffer.TYPE_FLOAT || 
				datatype == DataBuffer.TYPE_DOUBLE)
			{ // then it is 32 bit image or float
				double gain;
				double pres;
				// Now do the actual scaling, do it only if upper limit is different
				// from lower limit.
				if (d_higher_stop != d_lower_stop)
				{
					gain = 256.0f / (d_higher_stop - d_lower_stop);
					pres = 256.0f - gain * d_higher_stop;
				}
				else
				{ //  blacken the image
					gain = 0;
					pres = 0;
				}
				// Int and floating point types are rescaled arithmetically with the same gain and
				// offset and then formatted to byte.
				ParameterBlock pb = new ParameterBlock();
				pb.addSource(image);
				pb.add(new double[] {gain});
				pb.add(new double[] {pres});
				RenderedOp rescaledImage = JAI.create("rescale", pb, null);
				// Format the image to byte
				pb = new ParameterBlock();
				pb.addSource(rescaledImage);
				pb.add(0); // 0 for byte image
				operatorOutput = JAI.create("format", pb, null);
			}
			if (m_isFile)
			{
				m_fileImage = operatorOutput;
			}
			else
			{
				m_image = operatorOutput;
			}
		}

	}

}
