/*
 * Represents one concept-map node on a canvas. It keeps a centre position, an optional input size,
 * an expand flag for nodes that contain other nodes, and per-range label styles. updateHashtable
 * writes these into the inherited hashtable, and updateTransients and ConvertIDsToRefs read them
 * back. computeGraphicalData turns a style sheet, the label layout from a TextDrawHandler, child
 * nodes, resource groups, buttons and shadow into cached geometry, which drawEntity, the hit tests
 * and moveBy reuse. The rest is a label editor driven by a cursor index, a selection pair and a
 * static column xPos; every text change also shifts the local style ranges.
 */
package nlk.base;

import core.util.ImageLoader;
import core.util.SysUtils;
import core.util.graphics.CoreGraphicsUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import nlk.exception.CloneXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.CMapComponent;
import nlk.util.EmptyEnumeration;
import nlk.util.TextDrawHandler;

public class GraphicalNode extends GraphicalEntity implements Cloneable, PositionalEntity
{
	// ///////////////////////////////////////////////////////////////////////
	//
	// Construction
	//
	// ///////////////////////////////////////////////////////////////////////

	protected GraphicalNode(Node n, int iADHtCapacity)
	{
		// Sets the node reference and a default centre of 10,10, and also writes the position into
		// the hashtable so it is present before any updateHashtable call. The base capacity is
		// TRANSIENT_VARIABLE_COUNT plus the caller's iADHtCapacity. setNodeRef throws
		// NullPointerException when n is null.
		super(TRANSIENT_VARIABLE_COUNT + iADHtCapacity);
		this.setNodeRef(n);
		this._x = DEFAULT_X;
		this._y = DEFAULT_Y;
		this.put(X_KEY, Integer.valueOf(_x));
		this.put(Y_KEY, Integer.valueOf(_y));

		// Mac OS X version check
		if ((GraphicalNode._dOSVer < 0.0) && (SysUtils.OS_MAC == SysUtils.currentOS()))
		{
			// Runs once per process, because _dOSVer starts at -1 and is set only when SysUtils
			// reports OS_MAC. A missing os.version makes startsWith throw; that and any other
			// failure fall back to 10.3.
			try
			{
				String sVer = System.getProperties().getProperty("os.version");
				// Versions 10.2 and 10.3 both give 10.3, and every other string gives 10.4 (for
				// example 10.5 gives 10.4). At 10.4 or above, drawEntity draws the background
				// image clipped to the shape; below it, drawEntity pastes the buffer built in
				// computeGraphicalData.
				if (sVer.startsWith("10.3")
						|| sVer.startsWith("10.2"))
					GraphicalNode._dOSVer = 10.3;
				else
					GraphicalNode._dOSVer = 10.4;
			}
			catch (Exception e)
			{
				GraphicalNode._dOSVer = 10.3;
			}
		}
	}

	/**
	 * Stays at -1 until a Mac version is read. On other systems it remains -1, so the version
	 * check reruns on each construction and every node takes the below-10.4 path that prebuilds
	 * the background image buffer.
	 */
	static protected double _dOSVer = -1;

	// ///////////////////////////////////////////////////////////////////////
	//
	// Public Interface
	//
	// ///////////////////////////////////////////////////////////////////////

	public static final int ALIGN_CENTER = 0;
	/**
	 * Together with ALIGN_CENTER, these nine values are indexes into the point vectors made by
	 * computeConnectionPoints and computeResizePoints. NUM_ALIGN_OPTIONS is the length of those
	 * vectors, and drawResizeNobs reads the ALIGN_BOTTOM_RIGHT entry.
	 */
	public static final int ALIGN_TOP = 1;
	public static final int ALIGN_TOP_RIGHT = 2;
	public static final int ALIGN_RIGHT = 3;
	public static final int ALIGN_BOTTOM_RIGHT = 4;
	public static final int ALIGN_BOTTOM = 5;
	public static final int ALIGN_BOTTOM_LEFT = 6;
	public static final int ALIGN_LEFT = 7;
	public static final int ALIGN_TOP_LEFT = 8;
	public static final int NUM_ALIGN_OPTIONS = 9;

	/**
	 * Placement choices for resource groups in computeResourceGroupInfo: INNER values measure from
	 * the inner text rect, OUTTER values from the bounding frame. Left and right stacks use the
	 * TOP, CENTER and BOTTOM variants, and the bottom row uses CENTER, RIGHT and LEFT; any other
	 * value falls to the outer-centre case.
	 */
	public static final int RG_ALIGN_INNER_TOP = 0;
	public static final int RG_ALIGN_INNER_CENTER = 1;
	public static final int RG_ALIGN_INNER_BOTTOM = 2;
	public static final int RG_ALIGN_INNER_RIGHT = 3;
	public static final int RG_ALIGN_INNER_LEFT = 4;
	public static final int RG_ALIGN_OUTTER_TOP = 5;
	public static final int RG_ALIGN_OUTTER_CENTER = 6;
	public static final int RG_ALIGN_OUTTER_BOTTOM = 7;
	public static final int RG_ALIGN_OUTTER_RIGHT = 8;
	public static final int RG_ALIGN_OUTTER_LEFT = 9;

	// ///////////////////////////////////////////////////////////////////////
	//
	// Construction
	//
	// ///////////////////////////////////////////////////////////////////////

	protected GraphicalNode(ObjectId oid, int iADHtCapacity)
	{
		// Unlike the Node constructor, this one sets neither the node reference nor the position
		// and its hashtable entries. _x and _y stay 0 until updateTransients or ConvertIDsToRefs
		// reads them from the hashtable.
		super(oid, TRANSIENT_VARIABLE_COUNT + iADHtCapacity);

		// Mac OS X version check
		if ((GraphicalNode._dOSVer < 0.0) && (SysUtils.OS_MAC == SysUtils.currentOS()))
		{
			try
			{
				String sVer = System.getProperties().getProperty("os.version");
				if (sVer.startsWith("10.3")
						|| sVer.startsWith("10.2"))
					GraphicalNode._dOSVer = 10.3;
				else
					GraphicalNode._dOSVer = 10.4;
			}
			catch (Exception e)
			{
				GraphicalNode._dOSVer = 10.3;
			}
		}
	}

	/**
	 * Shared by all nodes and loaded by computeGraphicalData. The load repeats on each call while
	 * _shrinkIcon is null. A null icon means the matching button is neither laid out nor drawn.
	 */
	public static ImageIcon _shrinkIcon = null;
	public static ImageIcon _expandIcon = null;
	public static ImageIcon _shortcutIcon = null;

	/**
	 * Get the X component of this graphical node. the X component is the center
	 * of this node.
	 * 
	 * @return X component of this graphical node.
	 */
	public int getX()
	{
		return _x;
	}

	/**
	 * Set the X component of this graphical node. The X component is the center
	 * of this node.
	 * 
	 * @param x new X component
	 * @exception InvalidParameterXcp X component must be 0 or greater.
	 */
	public void setX(int x) throws InvalidParameterXcp
	{
		// Only range-checks the value and marks the entity modified. Cached geometry keeps the old
		// centre until computeGraphicalData runs again; moveBy avoids that by shifting the cache
		// itself.
		if (x < 0)
			throw new InvalidParameterXcp("x value " + x);
		_x = x;
		setModified();
	}

	/**
	 * Get the Y component of this graphical node. the Y component is the center
	 * of this node.
	 * 
	 * @return Y component of this graphical node.
	 */
	public int getY()
	{
		return _y;
	}

	/**
	 * Set the Y component of this graphical node. the Y component is the center
	 * of this node.
	 * 
	 * @param y new Y component
	 * @exception InvalidParameterXcp Y component must be 0 or greater.
	 */
	public void setY(int y) throws InvalidParameterXcp
	{
		if (y < 0)
			throw new InvalidParameterXcp("y value " + y);
		_y = y;
		setModified();
	}

	/**
	 * Get the width of this node.
	 * 
	 * @return Calculated Width of this graphical node.
	 */
	public int getWidth()
	{
		// Returns the width rounded from the last computeGraphicalData, covering the frame plus
		// the big-node button, the shortcut button, visible resource groups and the shadow when
		// enabled. Before the first computation it returns 20.
		return this._CalcWidth;
	}

	/**
	 * Get the input width of this node.
	 * 
	 * @return Input Width of this graphical node.
	 */
	public int getInputWidth()
	{
		// The user-set width, or -1 when the label decides the width.
		return this._width;
	}

	/**
	 * Set the width of this node.
	 * 
	 * @param width new width
	 * @exception InvalidParameterXcp width must be 0 or greater.
	 */
	public void setWidth(int width) throws InvalidParameterXcp
	{
		if (width < 0)
			throw new InvalidParameterXcp("width value " + width);
		// A width of 0 passes this check and is persisted by updateHashtable, but
		// computeGraphicalData only applies sizes above 0, so 0 lays out like a cleared width. A
		// positive width is a minimum: a wider label still widens the node, e.g. input 50 with a
		// 64-wide label gives 64.
		this._width = width;
		this.setModified();
	}

	/**
	 * Clear the input width, so the value is calculated automatically based on
	 * the text
	 */
	public void clearInputWidth()
	{
		// With -1, updateHashtable drops WIDTH_KEY, so the stored node has no width entry and
		// updateTransients restores -1.
		this._width = -1;
		this.setModified();
	}

	/**
	 * Get the height of this node.
	 * 
	 * @return Calculated Height of this graphical node.
	 */
	public int getHeight()
	{
		return this._CalcHeight;
	}

	/**
	 * Get the input height of this node.
	 * 
	 * @return Input Height of this graphical node.
	 */
	public int getInputHeight()
	{
		return this._height;
	}

	/**
	 * Set the height of this node.
	 * 
	 * @param height new height
	 * @exception InvalidParameterXcp height must be 0 or greater.
	 */
	public void setHeight(int height) throws InvalidParameterXcp
	{
		if (height < 0)
			throw new InvalidParameterXcp("height value " + height);
		this._height = height;
		this.setModified();
	}

	/**
	 * Clear the input height, so the value is calculated automatically based on
	 * the text
	 */
	public void clearInputHeight()
	{
		// Follows the same -1 rule as clearInputWidth, applied to HEIGHT_KEY.
		this._height = -1;
		this.setModified();
	}

	/**
	 * Get the node reference of this entity.
	 * 
	 * @return Reference to the underlying node.
	 */
	public Node getNodeRef()
	{
		// The stored entity reference is cast without a check; the setter below only accepts Node
		// values.
		return (Node) super.getEntityRef();
	}

	/**
	 * Set the node reference of this entity.
	 * 
	 * @param n new node reference
	 */
	public void setNodeRef(Node n)
	{
		if (null == n)
			throw new NullPointerException("node");
		super.setEntityRef(n);
	}

	/**
	 * Get the label of the node.
	 * 
	 * @return String representing the label of the underlying node.
	 */
	public String getNodeLabel()
	{
		Node n;
		// Returns an empty string when there is no reference, which lets the editing code call
		// length() and build buffers without a null check.
		if (null == (n = getNodeRef()))
			return "";
		return n.getLabel();
	}

	public void setExpandedStatus(boolean isExpanded)
	{
		// Neither marks the entity modified nor recomputes. updateHashtable persists the flag only
		// for big nodes. Layout picks up the new state on the next computeGraphicalData, and the
		// button icon on the next drawEntity.
		this._isExpanded = isExpanded;
	}

	public boolean isExpanded()
	{
		return this._isExpanded;
	}

	/**
	 * Get the ConceptMap reference that owns this entity.
	 * 
	 * @return Reference to this entities owning <tt>ConeptMap</tt>
	 */
	public GraphicalConceptMap getGraphicalConceptMapRef()
	{
		return (GraphicalConceptMap) getGraphicalContainerRef();
	}

	/**
	 * Set the ConceptMap reference that owns this entity.
	 * 
	 * @param cm Reference to this entities owning GraphicalConceptMap.
	 */
	public void setGraphicalConceptMapRef(GraphicalConceptMap cm)
	{
		if (null == cm)
			throw new NullPointerException("gcm");
		setGraphicalContainerRef(cm);
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// Persistence
	//
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Restores the transient fields of this node from its <tt>Hashtable</tt>.
	 * 
	 * @exception IncompatibleVersionXcp Indicates that this entity contains a
	 *            corrupt attribute.
	 * @exception VersionMismatchXcp Indicates that the X or Y value was
	 *            missing.
	 * @exception EssentialFieldMissingXcp Thrown by the base class.
	 */
	public void updateTransients() throws VersionMismatchXcp,
			IncompatibleVersionXcp, EssentialFieldMissingXcp
	{
		// Mac OS X version check
		if ((GraphicalNode._dOSVer < 0.0) && (SysUtils.OS_MAC == SysUtils.currentOS()))
		{
			try
			{
				String sVer = System.getProperties().getProperty("os.version");
				if (sVer.startsWith("10.3")
						|| sVer.startsWith("10.2"))
					GraphicalNode._dOSVer = 10.3;
				else
					GraphicalNode._dOSVer = 10.4;
			}
			catch (Exception e)
			{
				GraphicalNode._dOSVer = 10.3;
			}
		}

		// Forces the next drawEntity or getBounds to recompute. A missing X or Y is replaced by 10
		// and marked modified, and loading continues; VersionMismatchXcp is thrown only at the
		// end. An attribute of the wrong type raises ClassCastException, which is turned into
		// IncompatibleVersionXcp.
		_bGraphicsComputed = false;
		boolean bErrorsFound = false;
		super.updateTransients(); // call base method

		try
		{
			Integer intX; // Temporary variable for casting
			if (null == (intX = (Integer) this.get(X_KEY)))
			{
				_x = DEFAULT_X;
				setModified();
				bErrorsFound = true;
			}
			else
				_x = intX.intValue();

			Integer intY;
			if (null == (intY = (Integer) this.get(Y_KEY)))
			{
				_y = DEFAULT_Y;
				setModified();
				bErrorsFound = true;
			}
			else
				_y = intY.intValue();

			Integer intWidth;
			if (null == (intWidth = (Integer) this.get(WIDTH_KEY)))
			{
				// No stored width means the label decides the width.
				this._width = -1;
			}
			else
				this._width = intWidth.intValue();

			Integer intHeight;
			if (null == (intHeight = (Integer) this.get(HEIGHT_KEY)))
			{
				this._height = -1;
			}
			else
				this._height = intHeight.intValue();

			// Without a stored flag, the in-memory expand state is kept as it is.
			Boolean b = (Boolean) this.get(IS_EXPANDED_KEY);
			if (null != b)
				this._isExpanded = b.booleanValue();

			// drop stale text layout infos
			String sLayoutInfos = (String) this.get(TEXT_LAYOUT_INFOS);
			// Text layout data is never restored; any stored copy is removed from the hashtable.
			if (sLayoutInfos != null)
				this.remove(TEXT_LAYOUT_INFOS);

			try
			{
				_vLocalStyles = (ExtVector) (this.get(LOCAL_STYLE_INOFS));
				if (_vLocalStyles != null)
				{
					// updateHashtable stores styles as strings, so this conversion is the normal
					// reload path, not only for old data. Only the first element is checked. A
					// later non-string raises ClassCastException, and this inner catch also takes
					// a wrong type under LOCAL_STYLE_INOFS; either case drops all local styles
					// instead of throwing IncompatibleVersionXcp.
					if (_vLocalStyles.elementAt(0) instanceof String) // old
																				// format?
					{
						ExtVector vTmp = new ExtVector(_vLocalStyles.size());
						Enumeration e = _vLocalStyles.elements();
						while (e.hasMoreElements())
						{
							vTmp.addElement(new LocalStyleInfo((String) e.nextElement()));
						}
						_vLocalStyles = vTmp;
					}
				}
			}
			catch (Exception e)
			{
				System.out.println("Unable to convert LocalStyles info.");
				e.printStackTrace();
				_vLocalStyles = null;
			}
		}
		catch (ClassCastException cce)
		{
			throw new IncompatibleVersionXcp(); // Corrupted attribute detected.
		}

		if (bErrorsFound)
			throw new VersionMismatchXcp();
	}

	/**
	 * Stores the transient fields of this node into its <tt>Hashtable</tt>.
	 */
	public void updateHashtable()
	{
		// Writes back what updateTransients reads. A negative width or height removes its entry.
		// The expand flag is kept only for big nodes. Styles are written as their toString forms,
		// or removed when there are none.
		super.updateHashtable(); // call base method
		this.put(X_KEY, Integer.valueOf(_x));
		this.put(Y_KEY, Integer.valueOf(_y));
		if (this._width >= 0)
			this.put(WIDTH_KEY, Integer.valueOf(this._width));
		else
			this.remove(WIDTH_KEY);

		if (this._height >= 0)
			this.put(HEIGHT_KEY, Integer.valueOf(this._height));
		else
			this.remove(HEIGHT_KEY);

		Node n = this.getNodeRef();
		if ((null != n) && n.isBigNode())
			this.put(IS_EXPANDED_KEY, Boolean.valueOf(this._isExpanded));
		else
			this.remove(IS_EXPANDED_KEY);

		if ((_vLocalStyles != null) && !this._vLocalStyles.isEmpty())
		{
			ExtVector vTmp = new ExtVector(_vLocalStyles.size());
			Enumeration e = _vLocalStyles.elements();
			while (e.hasMoreElements())
			{
				// Each style becomes its string form, which the LocalStyleInfo(String) constructor
				// reads back in updateTransients and copyForGUICutCopyPaste.
				vTmp.addElement(((LocalStyleInfo)e.nextElement()).toString());
			}
			this.put(LOCAL_STYLE_INOFS, vTmp);
		}
		else
			this.remove(LOCAL_STYLE_INOFS);
	}

	public boolean isPtInBigNodeExpandShrinkBtn(DrawingContext dc, int x, int y)
	{
		// Uses the button rectangle cached by the last computeGraphicalData; dc is not read. A
		// node hidden inside a collapsed big node never reports a hit.
		if ( !this.isVisible())
			return false;
		if ((null != this._rBigNodeESBtn) && this._rBigNodeESBtn.contains(x, y))
			return true;
		return false;
	}

	public boolean isPtInShortcutBtn(DrawingContext dc, int x, int y)
	{
		if ( !this.isVisible())
			return false;
		if ((null != this._rShortcutBtn) && this._rShortcutBtn.contains(x, y))
			return true;
		return false;
	}

	public Rectangle getShortcutBounds(DrawingContext dc)
	{
		if ( !this.isVisible())
			return null;
		return this._rShortcutBtn;
	}

	public boolean isPtInSelectableArea(DrawingContext dc, int x, int y)
	{
		if ( !this.isVisible())
			return false;
		// The buttons are tested first because they stick out past the node's shape. Before any
		// layout there is no shape, and the base class decides.
		if ((this._rBigNodeESBtn != null) && this._rBigNodeESBtn.contains(x, y))
			return true;
		if ((this._rShortcutBtn != null) && this._rShortcutBtn.contains(x, y))
			return true;
		if (this._boundShape == null)
			return super.isPtInSelectableArea(dc, x, y);

		// the default selection enlarges the hit area
		String sSelection = DrawingContext.findSelectionName(dc.htSelected, this);
		// The names are compared by reference, so only the DEFAULT_SELECTION string itself gets
		// the larger hit area. That area adds 8 px on every side, e.g. bounds 50,50 100x40 become
		// 42,42 116x56, and it is tested as a rectangle even for oval shapes.
		if ((sSelection != null) && (sSelection == DrawingContext.DEFAULT_SELECTION))
		{
			Rectangle r = this._boundShape.getBounds();
			r.x -= 8;
			r.y -= 8;
			r.width += 16;
			r.height += 16;
			return r.contains((double) x, (double) y);
		}

		return this._boundShape.contains(x, y);
	}

	/**
	 * True except while a parent's computeChildBounds recomputes this child. Without that switch
	 * the child would recompute the parent, whose computeChildBounds would recompute the child
	 * again without end.
	 */
	protected boolean bRecomputeParent = true;

	protected boolean recomputeParent()
	{
		return this.bRecomputeParent;
	}

	protected void setRecomputeParent(boolean bNewVal)
	{
		this.bRecomputeParent = bNewVal;
	}

	public void prepareImagesForRendering(DrawingContext dc, Icon img)
	{
		// Registers the given icon's image as unfinished in dc and removes it again when drawImage
		// reports it complete; only ExtImageIcon and ExtIcon yield an Image. Then every persistent
		// and transient resource group prepares its own images, and each failure is logged and
		// skipped.
		if (img != null)
		{
			Image i = null;
			if (img instanceof ExtImageIcon)
				i = ((ExtImageIcon) img).getImage();
			else if (img instanceof ExtIcon)
				i = ((ExtIcon) img).getImage();
			dc.vUnfinishedImages.add(i);
			if (dc.graphics.drawImage(i, 0, 0, dc.imgObserver))
			{
				// image already complete
				dc.vUnfinishedImages.remove(i);
			}
		}
		// collect all resource groups
		Vector vAllRgs = new Vector(11);
		// Persistent groups are gathered first, then transient ones; layout, moving and drawing
		// use the same order.
		Enumeration enumRGRefs = this.getNodeRef().getResourceGroupRefs();
		while (enumRGRefs.hasMoreElements())
		{
			vAllRgs.add(enumRGRefs.nextElement());
		}// end while
		enumRGRefs = this.getNodeRef().getTransientResourceGroupRefs();
		while (enumRGRefs.hasMoreElements())
		{
			vAllRgs.add(enumRGRefs.nextElement());
		}// end while
		Enumeration enumRGs = vAllRgs.elements();

		// With a container id, the group's representation for this container is used; otherwise
		// its selected representation is used. The same choice recurs for every related entity in
		// this class.
		ObjectId oidGraphicalContainer = this.getGraphicalContainerId();
		while (enumRGs.hasMoreElements())
		{
			try
			{
				ResourceGroup res = (ResourceGroup) enumRGs.nextElement();
				GraphicalResourceGroup grg = null;
				if (oidGraphicalContainer != null)
					grg = (GraphicalResourceGroup) res
							.getGraphicalRepRef(oidGraphicalContainer);
				else
					grg = (GraphicalResourceGroup) res.getSelectedGraphicalRepRef();
				grg.prepareImagesForRendering(dc);
			}
			catch (Exception e)
			{
				System.out.println("stack trace in GraphicalConceptMap::drawEntity");
				e.printStackTrace();
			}
		}
	}

	public Vector getAllVisibleCons(ObjectId oidGraphicalRep)
	{
		return getAllVisibleCons(oidGraphicalRep, null);
	}

	public Vector getAllVisibleCons(ObjectId oidGraphicalRep, Vector vCons)
	{
		// Adds the graphical representations of outgoing connections, then incoming ones, then
		// recurses into every node inside a big node, all into the one vector passed down. No
		// visibility test is made. A connection whose representation lookup throws is skipped.
		if (vCons == null)
			vCons = new Vector(11);
		Connection con = null;
		Enumeration enumCons = null;
		GraphicalConnection gc = null;

		enumCons = this.getNodeRef().getOutgoingConnectionRefs();
		while (enumCons.hasMoreElements())
		{
			con = (Connection) enumCons.nextElement();
			try
			{
				if (oidGraphicalRep != null)
					gc = (GraphicalConnection) con.getGraphicalRepRef(oidGraphicalRep);
				else
					gc = (GraphicalConnection) con.getSelectedGraphicalRepRef();
			}
			catch (Exception e)
			{
				continue;
			}
			if (gc != null)
			{
				vCons.add(gc);
			}
		} // while there are more connection refs

		enumCons = this.getNodeRef().getIncomingConnectionRefs();
		while (enumCons.hasMoreElements())
		{
			con = (Connection) enumCons.nextElement();
			try
			{
				if (oidGraphicalRep != null)
					gc = (GraphicalConnection) con.getGraphicalRepRef(oidGraphicalRep);
				else
					gc = (GraphicalConnection) con.getSelectedGraphicalRepRef();
			}
			catch (Exception e)
			{
				continue;
			}
			if (gc != null)
			{
				vCons.add(gc);
			}
		} // while there are more connection refs

		// Child lookups always pass oidGraphicalRep, even when it is null, and any failure for a
		// child is ignored.
		if (this.getNodeRef().isBigNode())
		{
			Node n = null;
			Enumeration e = this.getNodeRef().getNodeWithinBigNodeRefs();
			while (e.hasMoreElements())
			{
				n = (Node) e.nextElement();
				try
				{
					((GraphicalNode) n.getGraphicalRepRef(oidGraphicalRep)).getAllVisibleCons(oidGraphicalRep, vCons);
				}
				catch (Exception ex)
				{
				}
			}// end while
		}

		return vCons;
	}

	/**
	 * ImageObserver that asks the canvas component to redraw this node once a background image
	 * finishes loading. computeGraphicalData hands it to the offscreen draw and drops the
	 * component again if the image was already complete.
	 */
	protected class updateImageLater implements ImageObserver
	{
		public CMapComponent _cmc;

		public updateImageLater(CMapComponent cmc)
		{
			this._cmc = cmc;
		}

		public boolean imageUpdate(Image img, int infoflags, int x, int y,
				int width, int height)
		{
			if (this._cmc == null)
				return false;
			// Returning true keeps updates coming while neither a full frame nor all bits have
			// arrived. After the single redraw, the component is cleared and returning false ends
			// the updates.
			if ((((infoflags & ImageObserver.FRAMEBITS) == 0) && ((infoflags & ImageObserver.ALLBITS) == 0)))
				return true; // still waiting
			// image complete; redraw the entity
			this._cmc.redrawEntity(GraphicalNode.this);
			this._cmc = null;
			return false;
		}
	}

	public Hashtable computeGraphicalData(DrawingContext dc, HashMap styleSheet)
	{
		// Each style value falls back to a default when absent: draw mode 1, bitmap draw mode 5,
		// alignments 1, border thickness, type and shape 1, font size 12, plain style, no shadow,
		// and resource groups at outer centre.
		Integer i = (Integer) styleSheet.get(NODE_TEXT_DRAWING_MODE);
		this._iDrawMode = i == null ? 1 : i.intValue();

		this._bkColor = (ExtColor) styleSheet.get(NODE_BACKGROUND_COLOR);
		this._ebkImage = (Icon) styleSheet.get(NODE_BACKGROUND_BITMAP);

		i = (Integer) styleSheet.get(NODE_BACKGROUND_BITMAP_DRAW_MODE);
		this._iBitmapDM = i == null ? 5 : i.intValue();

		i = (Integer) styleSheet.get(NODE_BACKGROUND_BITMAP_HORIZONTAL_ALIGNMENT);
		this._iBitmapHA = i == null ? 1 : i.intValue();

		i = (Integer) styleSheet.get(NODE_BACKGROUND_BITMAP_VERTICAL_ALIGNMENT);
		this._iBitmapVA = i == null ? 1 : i.intValue();

		i = (Integer) styleSheet.get(NODE_BORDER_THICKNESS);
		this._iborderThickness = i == null ? 1 : i.intValue();

		i = (Integer) styleSheet.get(NODE_BORDER_TYPE);
		this._iborderType = i == null ? 1 : i.intValue();

		i = (Integer) styleSheet.get(NODE_BORDER_SHAPE);
		this._iborderShape = i == null ? 1 : i.intValue();

		this._bdColor = (ExtColor) styleSheet.get(NODE_BORDER_COLOR);

		this._insets = (ExtInsets) styleSheet.get(NODE_INSETS);
		// Missing insets become 2 px on every side.
		if (this._insets == null)
		{
			this._insets = new ExtInsets(2, 2, 2, 2);
		}

		this._txtColor = (ExtColor) styleSheet.get(NODE_TEXT_COLOR);

		this._sfontName = (String) styleSheet.get(NODE_TEXT_FONT_NAME);

		i = (Integer) styleSheet.get(NODE_TEXT_FONT_SIZE);
		this._ifontSize = i == null ? 12 : i.intValue();

		i = (Integer) styleSheet.get(NODE_TEXT_FONT_STYLE);
		this._ifontStyle = i == null ? Font.PLAIN : i.intValue();

		i = (Integer) styleSheet.get(NODE_TEXT_HORIZONTAL_ALIGNMENT);
		this._iHorAlign = i == null ? 1 : i.intValue();

		i = (Integer) styleSheet.get(NODE_TEXT_VERTICAL_ALIGNMENT);
		this._iVerAlign = i == null ? 1 : i.intValue();

		Boolean b = (Boolean) styleSheet.get(NODE_BORDER_HAS_SHADOW);
		this._bHasShadow = b == null ? false : b.booleanValue();

		this._shadowColor = (ExtColor) styleSheet.get(NODE_BORDER_SHADOW_COLOR);

		i = (Integer) styleSheet.get(NODE_RESOURCE_GROUP_LEFT_ALIGNMENT);
		this._iResGrpLeftAlign = i == null ? GraphicalNode.RG_ALIGN_OUTTER_CENTER
				: i.intValue();

		i = (Integer) styleSheet.get(NODE_RESOURCE_GROUP_RIGHT_ALIGNMENT);
		this._iResGrpRightAlign = i == null ? GraphicalNode.RG_ALIGN_OUTTER_CENTER
				: i.intValue();

		i = (Integer) styleSheet.get(NODE_RESOURCE_GROUP_BOTTOM_ALIGNMENT);
		this._iResGrpBottomAlign = i == null ? GraphicalNode.RG_ALIGN_OUTTER_CENTER
				: i.intValue();

		// Loads the icons once, and retries while the shrink icon is still missing.
		if (GraphicalNode._shrinkIcon == null)
		{
			try
			{
				EmptyEnumeration e = new EmptyEnumeration();
				// load the big node and shortcut button icons
				GraphicalNode._shrinkIcon = ImageLoader.getImageAsImageIcon(e,
						"minibar/shrinkBigNode.gif");
				GraphicalNode._expandIcon = ImageLoader.getImageAsImageIcon(e,
						"minibar/expandBigNode.gif");
				GraphicalNode._shortcutIcon = ImageLoader.getImageAsImageIcon(e,
						"minibar/shortcut.gif");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		Node n = this.getNodeRef();
		Rectangle2D.Float textBounds = null;
		// rf gathers the maximum bounds, including hidden children and resource groups. It starts
		// as an empty rect at the centre, and computeChildBounds may replace it with the
		// children's possible bounds. rRaw receives the children's repaint bounds.
		Rectangle2D.Float rf = new Rectangle2D.Float(this._x, this._y, 0.0F, 0.0F); // maximum bounds
		Rectangle2D.Float fOuter = new Rectangle2D.Float(); // outer size of the node
		Rectangle2D.Float rRepaint = new Rectangle2D.Float();
		Rectangle2D.Float fUntransMax = new Rectangle2D.Float();
		Rectangle2D.Float rgBndsOutter = new Rectangle2D.Float();
		Rectangle2D.Float rRaw = new Rectangle2D.Float(); // repaint bounds of the children
		double dX = 0, dY = 0;
		boolean bUseChildFrame = false;

		// ensure text drawing handler is running properly.
		if (this._tdh == null)
			this._tdh = new TextDrawHandler();

		if ((this._sfontName == null) || (this._sfontName.length() == 0))
			this._sfontName = "Verdana";

		// The handler receives the current selection along with the label, styles and font
		// settings, so the layout made here reflects them until the next call.
		this._tdh.setValues(this.getNodeLabel(),
				this._vLocalStyles == null ? null : this._vLocalStyles.getVector(),
				this._sfontName, this._txtColor, this._ifontStyle, this._ifontSize,
				this._iHorAlign, this.iSelStart, this.iSelEnd);

		// Compute label bounds; draw mode 3 draws no text
		if (this._iDrawMode != 3)
		{
			// Label size plus insets, e.g. a 60x14 label with default insets gives 64x18. Draw
			// mode 3 leaves textBounds null, so the node is sized by its input size, its image or
			// the 5 px minimum.
			textBounds = this._tdh.getBounds2D();
			textBounds.width += this._insets.left + this._insets.right;
			textBounds.height += this._insets.top + this._insets.bottom;
		}

		// inner computation
		Rectangle2D.Float f = new Rectangle2D.Float(0, 0, 0, 0);

		// Only positive input sizes count; they act as a floor that the image and text can exceed.
		if (this._width > 0)
			f.width = this._width;

		if (this._height > 0)
			f.height = this._height;

		// perform recursive bounding box computation for children
		Rectangle2D.Float rChilds = computeChildBounds(dc, rRaw, rf);
		if (rChilds != null)
		{
			rChilds.width += 20;
			rChilds.height += 20;
			rChilds.x -= 10;
			rChilds.y -= 10;
			dX = rChilds.getCenterX();
			dY = rChilds.getCenterY();
			if (dX < 0)
				dX = 0;
			if (dY < 0)
				dY = 0;
			if (rRaw != null)
				Rectangle2D.union(rRaw, rChilds, rRaw);
		}
		// The maximum bounds get the same 10 px padding.
		if (rf != null)// combine totals in rf
		{
			rf.width += 20;
			rf.height += 20;
			rf.x -= 10;
			rf.y -= 10;
		}

		// node outter size Computation
		fOuter.setFrame(0, 0, f.width, f.height);
		// Only bitmap draw mode 5 lets the background image size the node, e.g. an 80x30 image
		// over a 64x18 label gives 80x30.
		if (this._iBitmapDM == 5
				&& (this._ebkImage != null))
		{
			float h = 0, img_w = this._ebkImage.getIconWidth();
			if (img_w > fOuter.width)
				fOuter.width = img_w;
			h = this._ebkImage.getIconHeight();
			if (h > fOuter.height)
				fOuter.height = h;
		}
		if (textBounds != null)
		{
			float w = 0;
			w = (float) textBounds.getWidth();
			if (w > fOuter.width)
			{
				fOuter.width = w;
			}
			w = (float) textBounds.getHeight();
			if (w > fOuter.height)
			{
				fOuter.height = w;
			}
		}
		// A node with no label, image or input size is still 5x5.
		if (fOuter.width <= 0)
			fOuter.width = 5;
		if (fOuter.height <= 0)
			fOuter.height = 5;

		// children exist, and is expanded
		if (n.isBigNode() && this.isExpanded() && (rChilds != null))
		{
			f.setFrame(rChilds);
			bUseChildFrame = true;

			if ((rRaw != null) && (rRaw.width > 0)) // children have repaint bounds
			{
				rRepaint.setFrame(rRaw);
			}
		}
		else
		{
			f.setFrame(fOuter);
		}

		// temporary bounding box computation
		switch (this._iborderShape)
		{
			// A rounded rectangle grows 4 px per side to make room for its corners. An oval
			// replaces each rect with CoreGraphicsUtils.getBoundingOval of it. f was framed before
			// this step, so it keeps the unpadded size.
			case 2: // rounded rectangle
				fOuter.width += 8;
				fOuter.height += 8;
				if (rChilds != null)
				{
					rChilds.x -= 4;
					rChilds.y -= 4;
					rChilds.width += 8;
					rChilds.height += 8;
				}
				if (rf != null)
				{
					rf.x -= 4;
					rf.y -= 4;
					rf.width += 8;
					rf.height += 8;
				}
				break;
			case 3: // oval
				fOuter.setFrame(CoreGraphicsUtils.getBoundingOval(fOuter));
				if (rChilds != null)
				{
					rChilds.setFrame(CoreGraphicsUtils.getBoundingOval(rChilds));
				}
				if (rf != null)
				{
					rf.setFrame(CoreGraphicsUtils.getBoundingOval(rf));
				}
				break;
			default:
				break;
		}

		// Thick borders grow the sizes by the thickness and shift the rects by half of it, e.g.
		// thickness 3 moves x by -1.5 and adds 3 to the width.
		if (this._iborderThickness > 1)// increase size of border if base
										// thickness is greater the 1
		{
			fOuter.width += this._iborderThickness;
			fOuter.height += this._iborderThickness;
			if (rChilds != null)
			{
				rChilds.x -= 1.0f * this._iborderThickness / 2;
				rChilds.y -= 1.0f * this._iborderThickness / 2;
				rChilds.width += this._iborderThickness;
				rChilds.height += this._iborderThickness;
			}
			if (rf != null)
			{
				rf.x -= 1.0f * this._iborderThickness / 2;
				rf.y -= 1.0f * this._iborderThickness / 2;
				rf.width += this._iborderThickness;
				rf.height += this._iborderThickness;
			}
		}

		// temp bounding frame
		fOuter.x = _x - (fOuter.width / 2);
		// Centres the outer box on the node position, e.g. 64x18 at centre 100,50 gives x 68 and y
		// 41.
		fOuter.y = _y - (fOuter.height / 2);

		// final bounding frame computation
		Rectangle2D.Float rFrm = new Rectangle2D.Float();
		// rFrm is the frame on which the shape, connection points and resource groups are built.
		if (bUseChildFrame)
			rFrm.setFrame(rChilds);
		else
			rFrm.setFrame(fOuter);

		// Folds the outer box and the children into the maximum bounds, then adds half the border
		// thickness on each side, which is 0.5 px for the default thickness of 1.
		Rectangle2D.union(rf, fOuter, rf);
		if (rChilds != null)
		{
			Rectangle2D.union(rf, rChilds, rf);
		}

		// calculate stroke offset from standard 1 pixel
		rf.x -= 1.0f * this._iborderThickness / 2;
		rf.y -= 1.0f * this._iborderThickness / 2;
		rf.width += this._iborderThickness;
		rf.height += this._iborderThickness;

		// inner bounding frame
		fUntransMax.setFrame(rf);
		// fUntransMax snapshots the maximum bounds. Resource groups, buttons and shadow each
		// extend a fresh copy of it, so their margins do not add up on top of each other. The
		// inner rect keeps its pre-padding size and is centred in the frame, e.g. 64x18 inside a
		// 72x26 rounded frame sits 4 px in.
		f.x = (float) rFrm.getCenterX() - (f.width / 2);
		f.y = (float) rFrm.getCenterY() - (f.height / 2);

		// text box
		Point2D.Double ptTxtOrigin = new Point2D.Double(this._insets.left,
				this._insets.top);

		// Horizontal alignment 1 centres and 3 right-aligns within the inner rect; other values
		// keep the left inset. With no text, the switch gets 0. For example, inner width 100 and
		// text 64 wide gives a centred origin of 2 + 18 = 20.
		switch (textBounds == null ? 0 : this._iHorAlign)
		{
			case 1:
				ptTxtOrigin.x += (f.width - textBounds.getWidth()) / 2;
				break;
			case 3:
				ptTxtOrigin.x += (f.width - textBounds.getWidth());
				break;
			default:
				break;
		}

		// Vertical alignment 1 centres the text, 5 puts it at the bottom, and other values keep
		// the top inset.
		switch (textBounds == null ? 0 : this._iVerAlign)
		{
			case 1:
				ptTxtOrigin.y += (f.height - textBounds.getHeight()) / 2;
				break;
			case 5:
				ptTxtOrigin.y += (f.height - textBounds.getHeight());
				break;
			default:
				break;
		}

		// control and resize points
		this._vCtPts = computeConnectionPoints(rFrm, this._iborderShape);
		// Connection points use the frame and resize points use the inner rect. The active set
		// starts as the connection points until drawResizeNobs or drawCtrlPoints switches it.
		this._vResizePts = computeResizePoints(f);
		this._vActiveCtrlPts = this._vCtPts;

		// resource groups
		Rectangle2D.Float[] rgBnds = computeResourceGroupInfo(dc, rFrm, f,
				this._iResGrpLeftAlign, this._iResGrpRightAlign,
				this._iResGrpBottomAlign);

		// Index 1 holds the bounds of all resource groups, hidden ones included. Only the parts
		// outside the frame widen the maximum bounds, with 4 px more below.
		if (rgBnds[1] != null)
		{
			float fTotalDX = 0;
			rgBndsOutter.setFrame(fUntransMax);
			if (rgBnds[1].x < rFrm.x)
			{
				float f2 = rFrm.x - rgBnds[1].x;
				rgBndsOutter.x -= f2;
				rgBndsOutter.width += f2;
			}
			if ((rgBnds[1].x + rgBnds[1].width) > (rFrm.x + rFrm.width))
			{
				float f2 = (rgBnds[1].x + rgBnds[1].width)
						- (rFrm.x + rFrm.width);
				rgBndsOutter.width += f2;
			}
			if ((rgBnds[1].y + rgBnds[1].height) > (rFrm.y + rFrm.height))
			{
				float f2 = (rgBnds[1].y + rgBnds[1].height)
						- (rFrm.y + rFrm.height);
				rgBndsOutter.height += f2 + 4;
			}
			Rectangle2D.union(rf, rgBndsOutter, rf);
		}

		// border shape computation
		Shape sh = null;
		// Built after computeResourceGroupInfo, which adds 4 px to rFrm's height for the inner
		// bottom placements, so the shape includes that extra height. The connection points were
		// made before it.
		switch (this._iborderShape)
		{
			case 2: // rounded rectangle
				sh = new RoundRectangle2D.Float(rFrm.x, rFrm.y, rFrm.width,
						rFrm.height, fRRArcSize, fRRArcSize);
				break;
			case 3: // oval
				sh = new Ellipse2D.Float(rFrm.x, rFrm.y, rFrm.width, rFrm.height);
				break;
			default:
				sh = new Rectangle2D.Float(rFrm.x, rFrm.y, rFrm.width,
						rFrm.height);
				break;
		}

		// node expansion button
		Rectangle rNodeExpandShrink = null;
		// The button straddles the right edge by 2 px and is centred vertically, e.g. a frame
		// right edge of 132 with a 10x10 icon puts it at x 130.
		if (n.isBigNode())
		{
			ImageIcon img = null;
			if (this.isExpanded())
			{
				img = GraphicalNode._shrinkIcon;
			}
			else
			{
				img = GraphicalNode._expandIcon;
			}
			if (img != null)
			{
				rNodeExpandShrink = new Rectangle((int) ((rFrm.x + rFrm.width) - 2),
						(int) (rFrm.y + ((rFrm.height) / 2) - (img.getIconHeight() / 2)),
						img.getIconWidth(), img.getIconHeight());
				rgBndsOutter.setFrame(fUntransMax);
				rgBndsOutter.width += (rNodeExpandShrink.width - 2);
				Rectangle2D.union(rf, rgBndsOutter, rf);
			}
		}

		// shortcut computation
		Rectangle rShortcut = null;
		// The shortcut icon is centred on the frame's bottom-right corner.
		if (n.hasShortCut() && (GraphicalNode._shortcutIcon != null))
		{
			rShortcut = new Rectangle((int) (rFrm.x + rFrm.width
					- (GraphicalNode._shortcutIcon.getIconWidth() / 2)),
					(int) (rFrm.y + rFrm.height
							- (GraphicalNode._shortcutIcon.getIconHeight() / 2)),
					GraphicalNode._shortcutIcon.getIconWidth(),
					GraphicalNode._shortcutIcon.getIconHeight());
			// If the visible resource groups reach the icon, it is pushed one pixel to their
			// right: an icon at 126 with groups ending at 130 moves to 131.
			if ((rgBnds[0] != null) && (rShortcut.x <= (rgBnds[0].x + rgBnds[0].width)))
			{
				rShortcut.x += (int) ((rgBnds[0].x + rgBnds[0].width) - rShortcut.x + 1);
			}
			rgBndsOutter.setFrame(fUntransMax);
			rgBndsOutter.width += 1.0f * rShortcut.width / 2;
			rgBndsOutter.height += 1.0f * rShortcut.height / 2;
			Rectangle2D.union(rf, rgBndsOutter, rf);
		}

		// bounding rect and shadow
		Rectangle2D.Float fBounds = new Rectangle2D.Float();
		// fBounds (frame, buttons, visible groups and shadow) gives the width, height and print
		// bounds. rRepaint also includes the children's repaint area when present.
		fBounds.setFrame(rFrm);
		Area aShadow = new Area(sh);
		if (rRepaint.width <= 0)
			rRepaint.setFrame(fBounds);
		else
			Rectangle2D.union(rRepaint, fBounds, rRepaint);
		if (rNodeExpandShrink != null)
		{
			Rectangle2D.union(rRepaint, rNodeExpandShrink, rRepaint);
			Rectangle2D.union(fBounds, rNodeExpandShrink, fBounds);
		}
		if (rShortcut != null)
		{
			Rectangle2D.union(rRepaint, rShortcut, rRepaint);
			Rectangle2D.union(fBounds, rShortcut, fBounds);
		}

		if (rgBnds[0] != null)
		{
			Rectangle2D.union(rRepaint, rgBnds[0], rRepaint);
			Rectangle2D.union(fBounds, rgBnds[0], fBounds);
		}
		// The shadow is the shape shifted 4 px right and down, minus the shape itself, so only the
		// visible rim is filled. It is always stored, but only widens the bounds when the style
		// enables it.
		AffineTransform at = new AffineTransform();
		at.translate(ShadowTranslation, ShadowTranslation);
		aShadow.transform(at);

		aShadow.subtract(new Area(sh));

		if (this._bHasShadow)
		{
			Rectangle2D.union(fBounds, aShadow.getBounds2D(), fBounds);
			rgBndsOutter.setFrame(fUntransMax);
			rgBndsOutter.width += ShadowTranslation;
			rgBndsOutter.height += ShadowTranslation;
			Rectangle2D.union(rf, rgBndsOutter, rf);
		}

		// selection
		Area aSelection = new Area(sh);
		if (this._bHasShadow)
		{
			aSelection.add(aShadow);
		}

		// The selection ring is the shape, plus the shadow if any, scaled about its centre so it
		// grows by 6.5 plus the border thickness in each dimension, then hollowed out. For
		// example, a 100x40 shape with thickness 1 is scaled by 1.075 and 1.1875 to 107.5x47.5, a
		// ring of about 3.75 px on each side.
		Rectangle2D r2 = aSelection.getBounds2D();
		AffineTransform atScale = new AffineTransform();
		double dAddedGap = 6.5 + this._iborderThickness;
		atScale.scale((r2.getWidth() + dAddedGap) / r2.getWidth(),
				(r2.getHeight() + dAddedGap) / r2.getHeight());
		aSelection.transform(atScale);
		Rectangle2D r2Scaled = aSelection.getBounds2D();
		atScale = new AffineTransform();
		atScale.translate(r2.getCenterX() - r2Scaled.getCenterX(),
				r2.getCenterY() - r2Scaled.getCenterY());
		aSelection.transform(atScale);

		// Removing the shape leaves a band only around the node, so the selection fill never
		// covers the node body.
		aSelection.subtract(new Area(sh));

		if (this._bHasShadow)
		{
			aSelection.subtract(aShadow); // remove shadow from the selection
		}

		// offscreen buffer for image drawing
		int iImgIntTypeReq = 0;
		BufferedImage biTmp = null;
		// Below 10.4, including the -1 of non-Mac systems, the background image is rendered once
		// into an ARGB buffer the size of the shape, using the SRC composite and the shape as
		// clip. drawEntity later pastes this buffer at the frame origin.
		if ((this._ebkImage != null) && (GraphicalNode._dOSVer < 10.4))
		{
			Image imgBk = null;
			if (this._ebkImage != null)
			{
				if (this._ebkImage instanceof ExtImageIcon)
					imgBk = ((ExtImageIcon) this._ebkImage).getImage();
				else if (this._ebkImage instanceof ExtIcon)
					imgBk = ((ExtIcon) this._ebkImage).getImage();
			}

			biTmp = new BufferedImage(sh.getBounds().width, sh.getBounds().height,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D gTmp = biTmp.createGraphics();
			gTmp.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
			gTmp.translate(-sh.getBounds().x, -sh.getBounds().y);
			gTmp.setClip(sh);
			updateImageLater uil = null;
			// Only a CMapComponent observer can redraw later. If drawImage reports the image as
			// complete, the redraw hook is disabled.
			if(dc.imgObserver instanceof CMapComponent)
				uil = new updateImageLater((CMapComponent) dc.imgObserver);
			if (CoreGraphicsUtils.drawImage(gTmp, (int) rFrm.x, (int) rFrm.y,
					(int) rFrm.width, (int) rFrm.height, imgBk,
					this._ebkImage.getIconWidth(), this._ebkImage.getIconHeight(),
					this._iBitmapDM, 1, 1, uil)
					&& (uil != null))
			{
				uil._cmc = null;
			}
		}

		// set the defaults
		this._CalcWidth = (int) (fBounds.width + .5);
		// Rounds half up, e.g. 64.5 gives 65 and 64.4 gives 64.
		this._CalcHeight = (int) (fBounds.height + .5);
		this._r = fBounds;
		this._rFrm = rFrm;
		this._rIn = f;
		this._aShadow = aShadow;
		this._aSelection = aSelection;
		this._rBigNodeESBtn = rNodeExpandShrink;
		this._rShortcutBtn = rShortcut;
		this._boundShape = sh;
		this._bi = biTmp;
		this._ptTxtOrigin = ptTxtOrigin;
		this._rMaxBnds = rf;
		this._rBigNodeBnds = rChilds;
		this._rgBnds = rgBnds[0];

		Hashtable htCGD = (Hashtable) getTrans(dc);
		// One table per drawing context, reused and cleared each time so that holders of it see
		// the new values. Optional entries are left out when null.
		if (htCGD == null)
		{
			htCGD = new Hashtable(11);
			putTrans(dc, htCGD);
		}

		htCGD.clear();
		htCGD.put(BOUNDING_RECT, this._r);
		htCGD.put(BOUNDING_FRAME, this._rFrm);
		htCGD.put(INNER_RECT, this._rIn);
		if (this._aShadow != null)
			htCGD.put(SHADOW_AREA, this._aShadow);
		htCGD.put(SELECTION_AREA, this._aSelection);
		if (this._rBigNodeESBtn != null)
			htCGD.put(BIG_NODE_BTN_BNDS, this._rBigNodeESBtn);
		if (this._rShortcutBtn != null)
			htCGD.put(SHORTCUT_BTN_BNDS, this._rShortcutBtn);
		htCGD.put(BOUNDING_SHAPE, this._boundShape);
		if (this._bi != null)
		{
			htCGD.put(IMAGE, this._bi);
		}
		htCGD.put(TEXT_IMAGE_ORIGIN, this._ptTxtOrigin);
		htCGD.put(MAX_BOUNDING_RECT, this._rMaxBnds);
		if (this._rBigNodeBnds != null)
			htCGD.put(BIG_NODE_BOUNDS, this._rBigNodeBnds);
		if (this._rgBnds != null)
			htCGD.put(RG_BOUNDING_RECT, this._rgBnds);

		// For a node inside a big node, the parent is recomputed (unless this call comes from the
		// parent's computeChildBounds) and its repaint area is added. That recomputation runs
		// computeChildBounds, which lays this node out again, and it continues up through further
		// ancestors.
		ObjectId oidc = this.getGraphicalContainerId();

		// notify parents of changes
		if (n.getParentBigNodeRef() != null)
		{
			try
			{
				GraphicalNode gnParent = null;
				if (oidc != null)
					gnParent = (GraphicalNode) n.getParentBigNodeRef().getGraphicalRepRef(
							oidc);
				else
					gnParent = (GraphicalNode) n.getParentBigNodeRef().getSelectedGraphicalRepRef();
				if (bRecomputeParent)
				{
					gnParent.computeGraphicalData(dc);

					Rectangle2D.Float rParentsRepaint = gnParent.getRepaintBounds(dc);
					if (rParentsRepaint != null)
					{
						Rectangle2D.union(rRepaint, rParentsRepaint, rRepaint);
					}
				}
			}
			catch (Exception e)
			{
				System.out.println("Stacktrace from :GraphicalNode::computeGraphicalData");
				e.printStackTrace();
			}
		}

		// Adds a 40 px margin on every side of the repaint area.
		rRepaint.x -= 40;
		rRepaint.y -= 40;
		rRepaint.width += 80;
		rRepaint.height += 80;
		this._rRepaint = rRepaint;

		htCGD.put(REPAINT_RECT, this._rRepaint);

		// Set last, after every cached field, so drawEntity and getBounds skip computing only once
		// the cache is complete.
		this._bGraphicsComputed = true;
		return htCGD;
	}

	public Rectangle2D.Float getInnerRect()
	{
		return this._rIn;
	}

	/**
	 * Clears the resource group data first, then the inherited data. A failure for one group is
	 * logged and the rest continue.
	 */
	public void clearComputedData(DrawingContext dc)
	{
		// 1) collect all resource groups
		Enumeration enumRGs;
		Vector vAllRgs = new Vector(11);
		Enumeration enumRGRefs = this.getNodeRef().getResourceGroupRefs();
		while (enumRGRefs.hasMoreElements())
		{
			vAllRgs.add(enumRGRefs.nextElement());
		}// end while
		enumRGRefs = this.getNodeRef().getTransientResourceGroupRefs();
		while (enumRGRefs.hasMoreElements())
		{
			vAllRgs.add(enumRGRefs.nextElement());
		}// end while
		enumRGs = vAllRgs.elements();

		// 2) clear their computed data
		if (enumRGs.hasMoreElements())
		{
			ObjectId oidGraphicalContainer = this.getGraphicalContainerId();
			while (enumRGs.hasMoreElements())
			{
				try
				{
					ResourceGroup res = (ResourceGroup) enumRGs.nextElement();
					GraphicalResourceGroup grg = null;
					if (oidGraphicalContainer != null)
						grg = (GraphicalResourceGroup) res.getGraphicalRepRef(oidGraphicalContainer);
					else
						grg = (GraphicalResourceGroup) res.getSelectedGraphicalRepRef();

					grg.clearComputedData(dc);
				}
				catch (Exception e)
				{
					System.out.println("stack trace in GraphicalNode::clearComputedData");
					e.printStackTrace();
				}
			}
		}// end if

		// 3) clear base computed data
		super.clearComputedData(dc);
	}

	public void moveBy(DrawingContext dc, int dx, int dy)
	{
		// With no table for this context, the node is laid out anew at the new position. Otherwise
		// every cached rectangle, shape, point and area is shifted by dx, dy, which avoids a full
		// layout.
		Hashtable htCGD = (Hashtable) this.getTrans(dc);

		this._x += dx;
		this._y += dy;
		setModified();

		if (htCGD == null)
			this.computeGraphicalData(dc);
		else
		{
			// A table for this context means computeGraphicalData has run and filled these fields.
			this._rRepaint.x += dx;
			this._rRepaint.y += dy;
			this._r.x += dx;
			this._r.y += dy;
			this._rFrm.x += dx;
			this._rFrm.y += dy;
			this._rMaxBnds.x += dx;
			this._rMaxBnds.y += dy;
			if (this._rgBnds != null)
			{
				this._rgBnds.x += dx;
				this._rgBnds.y += dy;
			}

			this._rIn.x += dx;
			this._rIn.y += dy;
			// Covers the three shape classes that computeGraphicalData creates; their Float fields
			// are moved in place.
			if (this._boundShape instanceof Ellipse2D.Float)
			{
				Ellipse2D.Float eTemp = (Ellipse2D.Float) this._boundShape;
				eTemp.x += dx;
				eTemp.y += dy;
			}
			else if (this._boundShape instanceof RoundRectangle2D.Float)
			{
				RoundRectangle2D.Float rrTemp = (RoundRectangle2D.Float) this._boundShape;
				rrTemp.x += dx;
				rrTemp.y += dy;
			}
			else if (this._boundShape instanceof Rectangle2D.Float)
			{
				Rectangle2D.Float rTemp = (Rectangle2D.Float) this._boundShape;
				rTemp.x += dx;
				rTemp.y += dy;
			}

			Point pTemp;
			Enumeration ePts;
			if ((this._vCtPts != null) && !this._vCtPts.isEmpty())
			{
				ePts = this._vCtPts.elements();
				while (ePts.hasMoreElements())
				{
					pTemp = (Point) ePts.nextElement();
					pTemp.x += dx;
					pTemp.y += dy;
				}
			}

			if ((this._vResizePts != null) && !this._vResizePts.isEmpty())
			{
				ePts = this._vResizePts.elements();
				while (ePts.hasMoreElements())
				{
					pTemp = (Point) ePts.nextElement();
					pTemp.x += dx;
					pTemp.y += dy;
				}
			}

			if (this._rBigNodeESBtn != null)
			{
				this._rBigNodeESBtn.x += dx;
				this._rBigNodeESBtn.y += dy;
			}

			// Areas have no position field, so they are moved with a translation transform.
			if (this._aShadow != null)
			{
				AffineTransform at = new AffineTransform();
				at.translate(dx, dy);
				this._aShadow.transform(at);
			}

			if (this._aSelection != null)
			{
				AffineTransform at = new AffineTransform();
				at.translate(dx, dy);
				this._aSelection.transform(at);
			}

			if (this._rShortcutBtn != null)
			{
				this._rShortcutBtn.x += dx;
				this._rShortcutBtn.y += dy;
			}

			// 1) collect all resource groups
			Enumeration enumRGs;
			Vector vAllRgs = new Vector(11);
			Enumeration enumRGRefs = this.getNodeRef().getResourceGroupRefs();
			while (enumRGRefs.hasMoreElements())
			{
				vAllRgs.add(enumRGRefs.nextElement());
			}// end while
			enumRGRefs = this.getNodeRef().getTransientResourceGroupRefs();
			while (enumRGRefs.hasMoreElements())
			{
				vAllRgs.add(enumRGRefs.nextElement());
			}// end while
			enumRGs = vAllRgs.elements();

			// 2) move them
			ObjectId oidGraphicalContainer = this.getGraphicalContainerId();
			// Resource groups move themselves by the same offset; groups without a representation
			// are skipped.
			while (enumRGs.hasMoreElements())
			{
				try
				{
					ResourceGroup res = (ResourceGroup) enumRGs.nextElement();
					GraphicalResourceGroup grg = null;
					if (oidGraphicalContainer != null)
						grg = (GraphicalResourceGroup) res.getGraphicalRepRef(oidGraphicalContainer);
					else
						grg = (GraphicalResourceGroup) res.getSelectedGraphicalRepRef();
					if (grg != null)
						grg.moveBy(dc, dx, dy);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}// end while

		}
	}

	public Rectangle2D.Float computeChildBounds(DrawingContext dc,
			Rectangle2D outParameterRepaint, Rectangle2D outParameterAllPossibleBounds)
	{
		// Lays out each child node with parent recomputation switched off, then gathers three
		// unions: the maximum bounds of all children, and the frame and repaint bounds of the
		// visible ones. The out parameters are written only when something was found, and null is
		// returned when no child is visible.
		Rectangle2D.Float nodeIntBnd = null;
		Rectangle2D.Float nodeIntRepaintBnd = null;
		Rectangle2D.Float nodeIntAllPossibleBnd = null; // the bounds of all possible child nodes

		ObjectId oidGraphicalContainer = this.getGraphicalContainerId();
		Entity nd = null;
		GraphicalNode gn = null;
		Enumeration enumNodes = this.getNodeRef().getNodeWithinBigNodeRefs();
		while (enumNodes.hasMoreElements())
		{
			try
			{
				nd = (Entity) enumNodes.nextElement();
				gn = null;
				if (oidGraphicalContainer != null)
					gn = (GraphicalNode) nd.getGraphicalRepRef(oidGraphicalContainer);
				else
					gn = (GraphicalNode) nd.getSelectedGraphicalRepRef();
				// The flag must be reset after the child's layout, because the child keeps it
				// between calls.
				gn.setRecomputeParent(false); // don't
												// compute
												// parent
												// anew
				gn.computeGraphicalData(dc);
				gn.setRecomputeParent(true);

				// compute all possible bounds
				Rectangle2D r2Dtmp = gn.getAllPossibleBounds2D(dc);
				if (r2Dtmp != null)
				{
					if (nodeIntAllPossibleBnd == null)
					{
						nodeIntAllPossibleBnd = new Rectangle2D.Float();
						nodeIntAllPossibleBnd.setFrame(r2Dtmp);
					}
					else
						Rectangle2D.union(nodeIntAllPossibleBnd, r2Dtmp,
								nodeIntAllPossibleBnd);
				}

				// compute actual bounds
				Rectangle2D.Float rTmp = gn.getBounds2D(dc);
				// Hidden children, such as those inside a collapsed big node, add only to the
				// maximum bounds.
				if ((rTmp != null) && gn.isVisible())
				{
					if (nodeIntBnd == null)
					{
						nodeIntBnd = new Rectangle2D.Float();
						nodeIntBnd.setFrame(rTmp);
					}
					else
					{
						Rectangle2D.union(nodeIntBnd, rTmp, nodeIntBnd);
					}

					rTmp = gn.getRepaintBounds(dc);
					if ((rTmp != null))
					{
						if (nodeIntRepaintBnd == null)
						{
							nodeIntRepaintBnd = new Rectangle2D.Float();
							nodeIntRepaintBnd.setFrame(rTmp);
						}
						else
						{
							Rectangle2D.union(nodeIntRepaintBnd, rTmp,
									nodeIntRepaintBnd);
						}
					} // if child bounds not null
				} // if child bounds not null
			}
			catch (Exception e)
			{
				System.out.println("Stacktrace from :GraphicalNode::ComputeChildBounds");
				e.printStackTrace();
			}
		}
		if (nodeIntRepaintBnd != null)
			outParameterRepaint.setFrame(nodeIntRepaintBnd);

		if (nodeIntAllPossibleBnd != null)
			outParameterAllPossibleBounds.setFrame(nodeIntAllPossibleBnd);
		return nodeIntBnd;
	}

	public Rectangle2D.Float[] computeResourceGroupInfo(DrawingContext dc,
			Rectangle2D.Float rFrm, Rectangle2D.Float rIn, int iResGrpLeftAlign,
			int iResGrpRightAlign, int iResGrpBottomAlign)
	{
		// Makes two passes over all resource groups. The first lays out each group, collects the
		// largest visible and overall sizes per side, and sorts the visible groups by icon name.
		// The second gives each visible group a slot of the largest size. Result element 0 bounds
		// the visible groups and element 1 all groups; both stay null when there are none. May add
		// 4 px to rFrm's height.
		Rectangle2D.Float[] rResult = new Rectangle2D.Float[2];

		Rectangle2D.Float fLeftInner = new Rectangle2D.Float();
		Rectangle2D.Float fRightInner = new Rectangle2D.Float();
		Rectangle2D.Float fBottomInner = new Rectangle2D.Float();
		Rectangle2D.Float fLeftOuter = new Rectangle2D.Float();
		Rectangle2D.Float fRightOuter = new Rectangle2D.Float();
		Rectangle2D.Float fBottomOuter = new Rectangle2D.Float();
		int iLeftCount = 0, iRightCount = 0, iBottomCount = 0;
		int iLeftAllCount = 0, iRightAllCount = 0, iBottomAllCount = 0;

		// 1) collect all resource groups
		Enumeration enumRGs;
		Vector vAllRgs = new Vector(11);
		Enumeration enumRGRefs = this.getNodeRef().getResourceGroupRefs();
		while (enumRGRefs.hasMoreElements())
		{
			vAllRgs.add(enumRGRefs.nextElement());
		}// end while
		enumRGRefs = this.getNodeRef().getTransientResourceGroupRefs();
		while (enumRGRefs.hasMoreElements())
		{
			vAllRgs.add(enumRGRefs.nextElement());
		}// end while
		enumRGs = vAllRgs.elements();

		// 2) measure them
		if (enumRGs.hasMoreElements())
		{
			ObjectId oidGraphicalContainer = this.getGraphicalContainerId();
			Vector vGraphicalResourceSubGroups = new Vector(11);
			Rectangle2D.Float fSubRg = new Rectangle2D.Float();
			Rectangle2D.Float fSubAllRg = new Rectangle2D.Float();
			boolean bVisible = false;
			Integer align;
			while (enumRGs.hasMoreElements())
			{
				try
				{
					ResourceGroup res = (ResourceGroup) enumRGs.nextElement();
					GraphicalResourceGroup grg = null;
					if (oidGraphicalContainer != null)
						grg = (GraphicalResourceGroup) res.getGraphicalRepRef(oidGraphicalContainer);
					else
						grg = (GraphicalResourceGroup) res.getSelectedGraphicalRepRef();
					// bounds of this resource group
					bVisible = grg.isVisible();
					// A group's own layout must run before its bounds are read.
					grg.computeGraphicalData(dc);

					fSubAllRg.setFrame(grg.getAllPossibleBounds2D(dc));
					if (bVisible)
					{
						fSubRg.setFrame(grg.getPrintBounds2D(dc));

						// sort the names
						String sIconName = grg.getIconName();
						MIMEType mime = grg.getMIMETypeRef();
						// Groups without an icon name sort by their MIME type string, or by
						// x-unknown/x-unknown when they have none.
						if (sIconName == null)
						{
							sIconName = (mime != null) ? mime.toString()
									: "x-unknown/x-unknown";
						}
						int i;
						String sIconNameCompare;
						// Inserting before the first larger name keeps the list sorted; equal
						// names stay in arrival order.
						for (i = 0; i < vGraphicalResourceSubGroups.size(); i++)
						{
							GraphicalResourceGroup grgCompare = (GraphicalResourceGroup) vGraphicalResourceSubGroups.elementAt(i);
							sIconNameCompare = grgCompare.getIconName();
							MIMEType mimeCompare = grgCompare.getMIMETypeRef();
							if (sIconNameCompare == null)
							{
								sIconNameCompare = (mimeCompare != null) ? mimeCompare.toString()
										: "x-unknown/x-unknown";
							}
							if (sIconNameCompare.compareTo(sIconName) > 0)
								break;
						}
						vGraphicalResourceSubGroups.insertElementAt(grg, i);
					}

					// placement: 2 = left, 3 = right, anything else = bottom (5)
					align = (Integer) dc.get("nlk.base.graphicalresourcegroup.placement",
							grg.getStyleSheet());
					// Any other or missing value becomes 5, so this switch and the placement pass
					// below agree on the side.
					if ((align == null)
							|| ((align.intValue() != 5)
									&& (align.intValue() != 3) && (align.intValue() != 2)))
					{
						align = new Integer(5);
					}

					switch (align.intValue())
					{
						case 2:
							// Every slot on a side takes the largest width and height seen there.
							// The outer sizes and counts include hidden groups.
							if (bVisible)
							{
								if (fLeftInner.width < fSubRg.width)
									fLeftInner.width = fSubRg.width;
								if (fLeftInner.height < fSubRg.height)
									fLeftInner.height = fSubRg.height;
								iLeftCount++;
							}
							if (fLeftOuter.width < fSubAllRg.width)
								fLeftOuter.width = fSubAllRg.width;
							if (fLeftOuter.height < fSubAllRg.height)
								fLeftOuter.height = fSubAllRg.height;
							iLeftAllCount++;
							break;
						case 3:
							if (bVisible)
							{
								if (fRightInner.width < fSubRg.width)
									fRightInner.width = fSubRg.width;
								if (fRightInner.height < fSubRg.height)
									fRightInner.height = fSubRg.height;
								iRightCount++;
							}
							if (fRightOuter.width < fSubAllRg.width)
								fRightOuter.width = fSubAllRg.width;
							if (fRightOuter.height < fSubAllRg.height)
								fRightOuter.height = fSubAllRg.height;
							iRightAllCount++;
							break;
						default:
							if (bVisible)
							{
								if (fBottomInner.width < fSubRg.width)
									fBottomInner.width = fSubRg.width;
								if (fBottomInner.height < fSubRg.height)
									fBottomInner.height = fSubRg.height;
								iBottomCount++;
							}
							if (fBottomOuter.width < fSubAllRg.width)
								fBottomOuter.width = fSubAllRg.width;
							if (fBottomOuter.height < fSubAllRg.height)
								fBottomOuter.height = fSubAllRg.height;
							iBottomAllCount++;
							break;
					}
				}
				catch (Exception e)
				{
					System.out.println("stack trace in GraphicalNode::ComputeResourceGroupInfo");
					e.printStackTrace();
				}
			}

			// string all bounds together; neighbouring groups overlap by one pixel
			float fLeftIncrement = (fLeftInner.height - 1)
					* iLeftCount + 1;
			// A column of n slots of height h that overlap by one pixel is (h - 1) * n + 1 long,
			// e.g. three 16 px slots give 46. With no slots the length is 1.
			float fLeftAllIncrement = (fLeftOuter.height - 1)
					* iLeftAllCount + 1;
			float fLeftX, fLeftY, fLeftOuterX, fLeftOuterY;
			// Left stacks sit one slot width to the left of the inner rect or the frame. Their y
			// is the reference top, the reference centre minus half the column, or the reference
			// bottom minus the column; e.g. frame y 40, height 30 and a 46 px column centre at 32.
			switch (iResGrpLeftAlign)
			{
				case GraphicalNode.RG_ALIGN_INNER_TOP:
					fLeftX = rIn.x - fLeftInner.width;
					fLeftY = rIn.y;
					fLeftOuterX = rIn.x - fLeftOuter.width;
					fLeftOuterY = rIn.y;
					break;
				case GraphicalNode.RG_ALIGN_INNER_CENTER:
					fLeftX = rIn.x - fLeftInner.width;
					fLeftY = rIn.y + ((rIn.height - fLeftIncrement) / 2);
					fLeftOuterX = rIn.x - fLeftOuter.width;
					fLeftOuterY = rIn.y + ((rIn.height - fLeftAllIncrement) / 2);
					break;
				case GraphicalNode.RG_ALIGN_INNER_BOTTOM:
					fLeftX = rIn.x - fLeftInner.width;
					fLeftY = rIn.y + rIn.height - fLeftIncrement;
					fLeftOuterX = rIn.x - fLeftOuter.width;
					fLeftOuterY = rIn.y + rIn.height - fLeftAllIncrement;
					break;
				case GraphicalNode.RG_ALIGN_OUTTER_TOP:
					fLeftX = rFrm.x - fLeftInner.width;
					fLeftY = rFrm.y;
					fLeftOuterX = rFrm.x - fLeftOuter.width;
					fLeftOuterY = rFrm.y;
					break;
				case GraphicalNode.RG_ALIGN_OUTTER_BOTTOM:
					fLeftX = rFrm.x - fLeftInner.width;
					fLeftY = rFrm.y + rFrm.height - fLeftIncrement;
					fLeftOuterX = rFrm.x - fLeftOuter.width;
					fLeftOuterY = rFrm.y + rFrm.height - fLeftAllIncrement;
					break;
				default:
					fLeftX = rFrm.x - fLeftInner.width;
					fLeftY = rFrm.y + ((rFrm.height - fLeftIncrement) / 2);
					fLeftOuterX = rFrm.x - fLeftOuter.width;
					fLeftOuterY = rFrm.y + ((rFrm.height - fLeftAllIncrement) / 2);
					break;
			}

			fLeftInner.x = fLeftX;
			fLeftInner.y = fLeftY;

			fLeftOuter.x = fLeftOuterX;
			fLeftOuter.y = fLeftOuterY;

			float fRightIncrement = (fRightInner.height - 1)
					* iRightCount + 1;
			float fRightAllIncrement = (fRightOuter.height - 1)
					* iRightAllCount + 1;
			float fRightX, fRightY, fRightOuterX, fRightOuterY;
			// Right stacks start at the right edge of the reference rect and follow the same
			// vertical rules as the left.
			switch (iResGrpRightAlign)
			{
				case GraphicalNode.RG_ALIGN_INNER_TOP:
					fRightX = rIn.x + rIn.width;
					fRightY = rIn.y;
					fRightOuterX = rIn.x + rIn.width;
					fRightOuterY = rIn.y;
					break;
				case GraphicalNode.RG_ALIGN_INNER_CENTER:
					fRightX = rIn.x + rIn.width;
					fRightY = rIn.y + ((rIn.height - fRightIncrement) / 2);
					fRightOuterX = rIn.x + rIn.width;
					fRightOuterY = rIn.y + ((rIn.height - fRightAllIncrement) / 2);
					break;
				case GraphicalNode.RG_ALIGN_INNER_BOTTOM:
					fRightX = rIn.x + rIn.width;
					fRightY = rIn.y + rIn.height - fRightIncrement;
					fRightOuterX = rIn.x + rIn.width;
					fRightOuterY = rIn.y + rIn.height - fRightAllIncrement;
					break;
				case GraphicalNode.RG_ALIGN_OUTTER_TOP:
					fRightX = rFrm.x + rFrm.width;
					fRightY = rFrm.y;
					fRightOuterX = rFrm.x + rFrm.width;
					fRightOuterY = rFrm.y;
					break;
				case GraphicalNode.RG_ALIGN_OUTTER_BOTTOM:
					fRightX = rFrm.x + rFrm.width;
					fRightY = rFrm.y + rFrm.height - fRightIncrement;
					fRightOuterX = rFrm.x + rFrm.width;
					fRightOuterY = rFrm.y + rFrm.height - fRightAllIncrement;
					break;
				default:
					fRightX = rFrm.x + rFrm.width;
					fRightY = rFrm.y + ((rFrm.height - fRightIncrement) / 2);
					fRightOuterX = rFrm.x + rFrm.width;
					fRightOuterY = rFrm.y + ((rFrm.height - fRightAllIncrement) / 2);
					break;
			}
			fRightInner.x = fRightX;
			fRightInner.y = fRightY;

			fRightOuter.x = fRightOuterX;
			fRightOuter.y = fRightOuterY;

			// The bottom row uses widths the same way, e.g. two 20 px slots give 39.
			float fBottomIncrement = (fBottomInner.width - 1)
					* iBottomCount + 1;
			float fBottomAllIncrement = (fBottomOuter.width - 1)
					* iBottomAllCount + 1;
			float fBottomX, fBottomY, fBottomOuterX, fBottomOuterY;
			// Bottom rows sit below the inner rect or the frame. The three inner placements also
			// add 4 px to the frame's height, which computeGraphicalData then uses for the shape.
			switch (iResGrpBottomAlign)
			{
				case GraphicalNode.RG_ALIGN_INNER_CENTER:
					fBottomX = rIn.x + ((rIn.width - fBottomIncrement) / 2);
					fBottomY = rIn.y + rIn.height;
					fBottomOuterX = rIn.x + ((rIn.width - fBottomAllIncrement) / 2);
					fBottomOuterY = rIn.y + rIn.height;
					rFrm.height += 4;
					break;
				case GraphicalNode.RG_ALIGN_INNER_RIGHT:
					fBottomX = rIn.x + rIn.width - fBottomIncrement;
					fBottomY = rIn.y + rIn.height;
					fBottomOuterX = rIn.x + rIn.width - fBottomAllIncrement;
					fBottomOuterY = rIn.y + rIn.height;
					rFrm.height += 4;
					break;
				case GraphicalNode.RG_ALIGN_INNER_LEFT:
					fBottomX = rIn.x;
					fBottomY = rIn.y + rIn.height;
					fBottomOuterX = rIn.x;
					fBottomOuterY = rIn.y + rIn.height;
					rFrm.height += 4;
					break;
				case GraphicalNode.RG_ALIGN_OUTTER_RIGHT:
					fBottomX = rFrm.x + rFrm.width - fBottomIncrement;
					fBottomY = rFrm.y + rFrm.height;
					fBottomOuterX = rFrm.x + rFrm.width - fBottomAllIncrement;
					fBottomOuterY = rFrm.y + rFrm.height;
					break;
				case GraphicalNode.RG_ALIGN_OUTTER_LEFT:
					fBottomX = rFrm.x;
					fBottomY = rFrm.y + rFrm.height;
					fBottomOuterX = rFrm.x;
					fBottomOuterY = rFrm.y + rFrm.height;
					break;
				default:
					fBottomX = rFrm.x + ((rFrm.width - fBottomIncrement) / 2);
					fBottomY = rFrm.y + rFrm.height;
					fBottomOuterX = rFrm.x + ((rFrm.width - fBottomAllIncrement) / 2);
					fBottomOuterY = rFrm.y + rFrm.height;
					break;
			}
			fBottomInner.x = fBottomX;
			fBottomInner.y = fBottomY;

			fBottomOuter.x = fBottomOuterX;
			fBottomOuter.y = fBottomOuterY;

			// actually apply the bounds
			enumRGs = vGraphicalResourceSubGroups.elements();
			Integer iPlacement;
			// Only visible groups are in the sorted list, so hidden groups get no slot.
			while (enumRGs.hasMoreElements())
			{
				GraphicalResourceGroup grg = (GraphicalResourceGroup) enumRGs.nextElement();
				// alignment
				iPlacement = (Integer) dc.get("nlk.base.graphicalresourcegroup.placement",
						grg.getStyleSheet());
				if ((iPlacement == null)
						|| ((iPlacement.intValue() != 5)
								&& (iPlacement.intValue() != 3) && (iPlacement.intValue() != 2)))
				{
					iPlacement = new Integer(5);
				}

				switch (iPlacement.intValue())
				{
					case 2:
						fSubRg.setFrame(fLeftX, fLeftY, fLeftInner.width, fLeftInner.height);
						grg.setBounds(dc, fSubRg);
						// Each slot starts one pixel before the previous one ends, e.g. y 32, 47
						// and 62 for 16 px slots.
						fLeftY += fLeftInner.height - 1;
						break;
					case 3:
						fSubRg.setFrame(fRightX, fRightY, fRightInner.width, fRightInner.height);
						grg.setBounds(dc, fSubRg);
						fRightY += fRightInner.height - 1;
						break;
					default:
						fSubRg.setFrame(fBottomX, fBottomY, fBottomInner.width, fBottomInner.height);
						grg.setBounds(dc, fSubRg);
						fBottomX += fBottomInner.width - 1;
						break;
				}
			}

			// set inner repaint bounds
			fLeftInner.height = fLeftIncrement;
			fRightInner.height = fRightIncrement;
			fBottomInner.width = fBottomIncrement;
			// Left
			if (iLeftCount > 0)
			{

				// Each side's slot rect is stretched to the whole column or row. The first
				// non-empty one becomes the result object itself, and the others are unioned into
				// it.
				if (rResult[0] == null)
					rResult[0] = fLeftInner;
				else
					Rectangle2D.union(rResult[0], fLeftInner, rResult[0]);
			}

			// Right
			if (iRightCount > 0)
			{
				if (rResult[0] == null)
					rResult[0] = fRightInner;
				else
					Rectangle2D.union(rResult[0], fRightInner, rResult[0]);
			}

			// Bottom
			if (iBottomCount > 0)
			{
				if (rResult[0] == null)
					rResult[0] = fBottomInner;
				else
					Rectangle2D.union(rResult[0], fBottomInner, rResult[0]);
			}

			// set all repaint bounds
			fLeftOuter.height = fLeftAllIncrement;
			// Applies the same union to all groups, hidden ones included, into element 1.
			fRightOuter.height = fRightAllIncrement;
			fBottomOuter.width = fBottomAllIncrement;
			// Left
			if (iLeftAllCount > 0)
			{
				if (rResult[1] == null)
					rResult[1] = fLeftOuter;
				else
					Rectangle2D.union(rResult[1], fLeftOuter, rResult[1]);
			}

			// Right
			if (iRightAllCount > 0)
			{
				if (rResult[1] == null)
					rResult[1] = fRightOuter;
				else
					Rectangle2D.union(rResult[1], fRightOuter, rResult[1]);
			}

			// Bottom
			if (iBottomAllCount > 0)
			{
				if (rResult[1] == null)
					rResult[1] = fBottomOuter;
				else
					Rectangle2D.union(rResult[1], fBottomOuter, rResult[1]);
			}
		} // if resources exist

		return rResult;
	}

	public void drawEntity(DrawingContext dc)
	{
		// Lays the node out on its first draw after construction, a load or a copy.
		if ( !this._bGraphicsComputed)
			computeGraphicalData(dc);

		if ( !isVisible())
			return;

		// check for intersection of this and clip first.
		Rectangle rClip = dc.graphics.getClipBounds();
		// Skips drawing when the clip misses the repaint area, which includes a 40 px margin.
		if ((rClip != null) && !this._rRepaint.intersects(rClip))
		{
			return;
		}

		// expanded big nodes draw no text
		if (this.getNodeRef().isBigNode() && this.isExpanded())
			this._iDrawMode = 3;

		// draw selection
		String sSelection = DrawingContext.findSelectionName(dc.htSelected, this);
		// The selection is drawn first, under everything else. The forced draw mode 3 above stays
		// in the field until computeGraphicalData re-reads the style sheet.
		if (sSelection != null)
		{
			Color c = DrawingContext.getSelectionColor(sSelection, dc.htSelected);
			if ((c != null) && (this._aSelection != null))
			{
				dc.graphics.setColor(c);
				dc.graphics.fill(this._aSelection);
				// Any selection other than the default one is labelled with its name in 10 pt
				// Arial at the top right, at x = right edge + 5 + 2.
				if (sSelection != DrawingContext.DEFAULT_SELECTION)
				{
					Font fTemp = new Font("Arial", Font.PLAIN, 10);
					dc.graphics.setFont(fTemp);
					TextLayout tl = new TextLayout(sSelection, dc.graphics.getFont(),
							dc.graphics.getFontRenderContext());
					tl.draw(dc.graphics, this._r.x + this._r.width
							+ (GraphicalNode.fSelBorder / 2) + 2f, this._r.y);
				}
			}
		}

		// draw shadows
		if (this._bHasShadow && !this._shadowColor.isTransparent()
				&& (this._aShadow != null))
		{
			dc.graphics.setColor(this._shadowColor);
			dc.graphics.fill(this._aShadow);
		}

		// getTransparencyLevel applies to everything drawn from here on, but not to the selection
		// ring and shadow above; full opacity is restored at the end.
		AlphaComposite acNew = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				getTransparencyLevel());
		dc.graphics.setComposite(acNew);
		// draw main shape
		if ((this._bkColor != null) && !this._bkColor.isTransparent())
			drawBKColor(dc, this._bkColor, this._boundShape);

		// draw background image below the text (draw mode 1)
		boolean bBgBitmapDrawn = false;
		Shape shOldClip;
		Area aIntersection;

		// Bitmap draw mode 1 draws no image. Draw mode 1 puts the image under the text and draw
		// mode 2 over it. From 10.4 on, the image is drawn directly, clipped to the shape
		// intersected with the current clip, and the old clip is restored; otherwise the prebuilt
		// buffer is pasted.
		if ((this._iBitmapDM != 1)
				&& (this._iDrawMode == 1))
		{
			if ((GraphicalNode._dOSVer >= 10.4) && (this._ebkImage != null))
			{
				shOldClip = dc.graphics.getClip();
				aIntersection = new Area(this._boundShape);
				if (shOldClip != null)
				{
					aIntersection.intersect(new Area(shOldClip));
				}
				dc.graphics.setClip(aIntersection);
				Image i = null;
				if (this._ebkImage != null)
				{
					if (this._ebkImage instanceof ExtImageIcon)
						i = ((ExtImageIcon) this._ebkImage).getImage();
					else if (this._ebkImage instanceof ExtIcon)
						i = ((ExtIcon) this._ebkImage).getImage();
				}
				CoreGraphicsUtils.drawImage(dc.graphics, (int) this._rFrm.x,
						(int) this._rFrm.y, (int) this._rFrm.width, (int) this._rFrm.height, i,
						this._ebkImage.getIconWidth(), this._ebkImage.getIconHeight(),
						this._iBitmapDM, 1, 1, null);
				dc.graphics.setClip(shOldClip);
			}
			else if (this._bi != null)
			{
				dc.graphics.drawImage(this._bi, (int) this._rFrm.x, (int) this._rFrm.y,
						null);
			}
			bBgBitmapDrawn = true;
		}

		// draw text
		if (this._iDrawMode != 3)
		{
			// Text is drawn in a coordinate system moved to the inner rect plus the text origin,
			// rounded to whole pixels, and moved back afterwards.
			int translateX = (int) (this._rIn.x + this._ptTxtOrigin.x + .5);
			int translateY = (int) (this._rIn.y + this._ptTxtOrigin.y + .5);
			dc.graphics.translate(translateX, translateY);

			// The highlight is painted under the text, and only while editing.
			if (this._bDrawAsTextEdit)
			{
				dc.graphics.setColor(CoreGraphicsUtils.SELECTION_COLOR);
				_tdh.drawHighlight(dc.graphics);
			}
			_tdh.drawText(dc.graphics);

			dc.graphics.translate(-translateX, -translateY);
		}

		// draw background image above the text (draw mode 2)
		if ((this._iBitmapDM != 1)
				&& (this._iDrawMode == 2))
		{
			if ((GraphicalNode._dOSVer >= 10.4) && (this._ebkImage != null))
			{
				shOldClip = dc.graphics.getClip();
				aIntersection = new Area(this._boundShape);
				if (shOldClip != null)
				{
					aIntersection.intersect(new Area(shOldClip));
				}
				dc.graphics.setClip(aIntersection);
				Image i = null;
				if (this._ebkImage != null)
				{
					if (this._ebkImage instanceof ExtImageIcon)
						i = ((ExtImageIcon) this._ebkImage).getImage();
					else if (this._ebkImage instanceof ExtIcon)
						i = ((ExtIcon) this._ebkImage).getImage();
				}
				CoreGraphicsUtils.drawImage(dc.graphics, (int) this._rFrm.x,
						(int) this._rFrm.y, (int) this._rFrm.width, (int) this._rFrm.height, i,
						this._ebkImage.getIconWidth(), this._ebkImage.getIconHeight(),
						this._iBitmapDM, 1, 1, null);
				dc.graphics.setClip(shOldClip);
			}
			else if (this._bi != null)
			{
				dc.graphics.drawImage(this._bi, (int) this._rFrm.x, (int) this._rFrm.y,
						null);
			}
			bBgBitmapDrawn = true;
		}

		// Border type 1, the style default, draws no border.
		if ((this._iborderType != 1) && (this._bdColor != null)
				&& !this._bdColor.isTransparent())
			drawBorder(dc, this._iborderThickness, this._iborderType, this._boundShape,
					this._bdColor);

		if ((this._rBigNodeESBtn != null))
		{
			ImageIcon img = null;
			// The icon follows the expand state at draw time, even if that state changed since
			// layout.
			if (this.isExpanded())
			{
				img = GraphicalNode._shrinkIcon;
			}
			else
			{
				img = GraphicalNode._expandIcon;
			}
			if (img != null)
			{
				dc.graphics.drawImage(img.getImage(), this._rBigNodeESBtn.x,
						this._rBigNodeESBtn.y, null);
			}
		}// end if

		if ((this._rShortcutBtn != null) && (GraphicalNode._shortcutIcon != null))
		{
			dc.graphics.drawImage(GraphicalNode._shortcutIcon.getImage(),
					this._rShortcutBtn.x, this._rShortcutBtn.y, null);
		}

		// The caret uses the same translation as the text.
		if ((this._bDrawCursor) && this._bDrawAsTextEdit)
		{
			int translateX = (int) (this._rIn.x + this._ptTxtOrigin.x + .5);
			int translateY = (int) (this._rIn.y + this._ptTxtOrigin.y + .5);
			dc.graphics.translate(translateX, translateY);
			_tdh.drawCursor(dc.graphics, this.iCursorPos);
			dc.graphics.translate(-translateX, -translateY);
		}

		// Draw Resource groups
		Vector vAllRgs = new Vector(11);
		Enumeration enumRGRefs = this.getNodeRef().getResourceGroupRefs();
		while (enumRGRefs.hasMoreElements())
		{
			vAllRgs.add(enumRGRefs.nextElement());
		}// end while
		enumRGRefs = this.getNodeRef().getTransientResourceGroupRefs();
		while (enumRGRefs.hasMoreElements())
		{
			vAllRgs.add(enumRGRefs.nextElement());
		}// end while
		Enumeration enumRGs = vAllRgs.elements();
		ObjectId oidGraphicalContainer = this.getGraphicalContainerId();
		GraphicalResourceGroup grgRollover = null;
		while (enumRGs.hasMoreElements())
		{
			try
			{
				ResourceGroup res = (ResourceGroup) enumRGs.nextElement();
				GraphicalResourceGroup grg = null;
				if (oidGraphicalContainer != null)
					grg = (GraphicalResourceGroup) res.getGraphicalRepRef(oidGraphicalContainer);
				else
					grg = (GraphicalResourceGroup) res.getSelectedGraphicalRepRef();
				// The group under the mouse, matched by reference, is held back and drawn after
				// all the others so it stays on top.
				if (grg == dc.geRolloverFocus)
					grgRollover = grg;
				else
					grg.drawEntity(dc);
			}
			catch (Exception e)
			{
				System.out.println("stack trace in GraphicalConceptMap::drawEntity");
				e.printStackTrace();
			}
		}

		// draw rollver focus on top if present.
		if (grgRollover != null)
			grgRollover.drawEntity(dc);
		// restore full opacity.
		acNew = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
		dc.graphics.setComposite(acNew);
	}

	// returns the outermost collapsed big node containing the given node, or null.
	public static GraphicalNode getRootCollapsedBigNode(GraphicalNode gBigNode)
	{
		// Only ancestors are checked, not gBigNode itself. The recursion reaches the top first, so
		// the outermost collapsed ancestor wins: with A containing B containing C, asking for C
		// gives B if A is expanded and B collapsed, and gives A if A is collapsed.
		try
		{
			if (gBigNode == null)
				return null;
			Node n = gBigNode.getNodeRef().getParentBigNodeRef();
			if (n == null)
				return null;
			GraphicalNode gn = null;
			// get my parent's representation.
			ObjectId oidGraphicalContainer = gBigNode.getGraphicalContainerId();
			if (oidGraphicalContainer != null)
				gn = (GraphicalNode) n.getGraphicalRepRef(oidGraphicalContainer);
			else
				gn = (GraphicalNode) n.getSelectedGraphicalRepRef();
			// recurse up the tree
			GraphicalNode gNew = getRootCollapsedBigNode(gn);
			if (gNew != null)
				return gNew;
			// see if my parent is expanded.
			if (gn.isExpanded())
				return null; // is expanded, return null.
			return gn; // not expanded, return.
		}
		catch (ItemNotFoundXcp e)
		{
			System.err.println("Missing graphical representation of a BigNode.");
			e.printStackTrace();
			return null;
		}
	}

	public static GraphicalNode getRootBigNode(GraphicalNode gn)
	{
		// Returns the topmost big-node ancestor regardless of expansion, e.g. A for C when A
		// contains B contains C. Returns null when gn has no parent big node.
		if (gn == null)
			return null;
		Node n = gn.getNodeRef().getParentBigNodeRef();
		if (n == null)
			return null;
		// get my parent's representation.
		try
		{
			ObjectId oidGraphicalContainer = gn.getGraphicalContainerId();
			if (oidGraphicalContainer != null)
				gn = (GraphicalNode) gn.getNodeRef().getParentBigNodeRef().getGraphicalRepRef(
						oidGraphicalContainer);
			else
				gn = (GraphicalNode) gn.getNodeRef().getParentBigNodeRef().getSelectedGraphicalRepRef();
			// recurse up the tree
			GraphicalNode gNew = getRootBigNode(gn);
			if (gNew != null)
				return gNew;
			return gn;
		}
		catch (ItemNotFoundXcp e)
		{
			System.err.println("Missing graphical representation of a BigNode.");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Constant for selection border
	 */
	static protected float fSelBorder = 10f;
	/**
	 * fSelBorder sets the gap before selection labels, and fRRArcSize sets the corner arc of
	 * rounded shapes.
	 */
	static protected float fRRArcSize = 15f;

	/**
	 * Fill the shape with the background color.
	 */
	protected void drawBKColor(DrawingContext dc, ExtColor col, Shape s)
	{
		dc.graphics.setColor(col);
		dc.graphics.fill(s);
	}

	/**
	 * Draw the border of the shape.
	 */
	protected void drawBorder(DrawingContext dc, int iThickness, int lineType,
			Shape sStroke, ExtColor borderColor)
	{
		// Does nothing for a missing or transparent colour. CoreGraphicsUtils.drawShape applies
		// the thickness and line type.
		if ((borderColor == null) || borderColor.isTransparent())
			return;
		dc.graphics.setColor(borderColor);
		CoreGraphicsUtils.drawShape(dc.graphics, sStroke, iThickness,
				lineType);
	}

	/**
	 * Draw resize nobs for this object
	 * 
	 * @param dc Drwaing context to use for the drawing
	 */
	public void drawResizeNobs(DrawingContext dc)
	{
		// The nub grows when zoomed out so it stays visible, e.g. scale 0.5 gives 10 instead of 5.
		// A scale of 1 or more keeps 5.
		double dInverseScale = 1;
		if (dc.dScaleFactor < 1)
			dInverseScale /= dc.dScaleFactor;
		int iNubDim = (int) (5 * dInverseScale);

		// Without resize points, a nub at the node centre is drawn instead.
		if (this._vResizePts == null)
		{
			CoreGraphicsUtils.drawNub(dc.graphics, iNubDim, _x, _y);
			return;
		}

		// bottom right resize point
		Point p = (Point) this._vResizePts.elementAt(ALIGN_BOTTOM_RIGHT);
		if (p == null)
		{
			CoreGraphicsUtils.drawNub(dc.graphics, iNubDim, _x, _y);
			return;
		}

		// Draws a 9x9 box around the bottom-right resize point, offset by 5 so the point sits near
		// its centre.
		Rectangle r = new Rectangle(p.x - 5, p.y - 5, 9, 9);
		dc.graphics.setColor(Color.white);
		dc.graphics.fill(r);
		dc.graphics.setColor(Color.BLACK);
		dc.graphics.draw(r);
		dc.graphics.translate(r.x, r.y);
		
		// upper left
		int[] xCoords = new int[3];
		int[] yCoords = new int[3];
		// Coordinates are relative to the box after the translation; the glyph is two corner
		// brackets with a diagonal between them.
		xCoords[0] = 2;
		yCoords[0] = 5;
		xCoords[1] = 2;
		yCoords[1] = 2;
		xCoords[2] = 5;
		yCoords[2] = 2;
		dc.graphics.drawPolyline(xCoords,yCoords,3);

		// lower right		
		xCoords[0] = 7;
		yCoords[0] = 4;
		xCoords[1] = 7;
		yCoords[1] = 7;
		xCoords[2] = 4;
		yCoords[2] = 7;
		dc.graphics.drawPolyline(xCoords,yCoords,3);
		dc.graphics.drawLine(3,3,6,6);
		dc.graphics.translate(-r.x, -r.y);
		// After this call, isPtSelectingCtrlPoint tests the resize points, so its returned index
		// refers to _vResizePts.
		this._vActiveCtrlPts = this._vResizePts;
	}

	/**
	 * Draw control points for this object
	 * 
	 * @param dc Drwaing context to use for the drawing
	 */
	public void drawCtrlPoints(DrawingContext dc)
	{
		// Skips index 0, the centre point, and draws the others as small circles of 4 px, enlarged
		// when zoomed out, e.g. scale 0.3 gives 13 with a half of 7.
		double dInverseScale = 1;
		if (dc.dScaleFactor < 1)
			dInverseScale /= dc.dScaleFactor;
		int iCtrlPtDim = (int) (4 * dInverseScale);
		int iCtrlPtDimHalf = (int) ((iCtrlPtDim / 2.0) + 0.5);

		if (this._vCtPts == null)
		{
			return;
		}

		Point p;
		for (int i = 1; i < this._vCtPts.size(); i++)
		{
			p = (Point) this._vCtPts.elementAt(i);

			dc.graphics.setColor(Color.white);
			dc.graphics.fillOval(p.x - iCtrlPtDimHalf, p.y - iCtrlPtDimHalf,
					iCtrlPtDim, iCtrlPtDim);
			dc.graphics.setColor(Color.black);
			dc.graphics.drawOval(p.x - iCtrlPtDimHalf, p.y - iCtrlPtDimHalf,
					iCtrlPtDim, iCtrlPtDim);
		}
		// Later hits are tested against the connection points.
		this._vActiveCtrlPts = this._vCtPts;
	}

	/**
	 * Every call climbs the big-node ancestors, so hit tests, repaint bounds and print bounds all
	 * depend on the ancestors' expand state.
	 */
	public boolean isVisible()
	{
		// hidden inside a collapsed big node?
		if (null != GraphicalNode.getRootCollapsedBigNode(this))
			return false;
		return super.isVisible();
	}

	public Rectangle getBigNodeBounds(DrawingContext dc)
	{
		// Returns a copy, so callers cannot move the cached child area.
		if (this._rBigNodeBnds == null)
			return null;
		return new Rectangle(this._rBigNodeBnds.getBounds());
	}

	public Rectangle getBounds(DrawingContext dc)
	{
		// Lays the node out first if needed, then returns a copy of the frame as an int Rectangle.
		if ( !this._bGraphicsComputed)
			computeGraphicalData(dc);

		if (this._rFrm == null)
			return null;
		Rectangle r = new Rectangle();
		r.setFrame(this._rFrm);
		return r;
	}

	public Shape getShape(DrawingContext dc)
	{
		// Before the first layout, an empty rectangle at the centre is returned.
		if (this._boundShape == null)
			return new Rectangle(this._x, this._y, 0, 0);
		return this._boundShape;
	}

	public Rectangle2D.Float getBounds2D(DrawingContext dc)
	{
		// Unlike getBounds, this does not lay out first; it copies the cached frame.
		Rectangle2D.Float r = new Rectangle2D.Float();
		r.setFrame(this._rFrm);
		return r;
	}

	public Rectangle2D.Float getRepaintBounds(DrawingContext dc)
	{
		// Hidden nodes report no repaint area. Otherwise the cached rect itself is returned, and
		// moveBy later shifts it in place.
		if ( !isVisible())
			return null;
		return this._rRepaint;
	}

	public Rectangle2D getPrintBounds2D(DrawingContext dc)
	{
		if ( !isVisible())
			return null;
		return this._r;
	}

	public Rectangle2D getAllPossibleBounds2D(DrawingContext dc)
	{
		// Reported even for hidden nodes, so a parent's maximum bounds include collapsed children.
		return this._rMaxBnds;
	}

	/**
	 * Check if the pointer is selecting a control point. Return the index of the control point being selected
	 * 
	 * @param dc Drawing context attatched to the screen
	 * @param x X position where the mouse is clicked on screen
	 * @param y Y position where the mouse is clicked on screen
	 */
	public int isPtSelectingCtrlPoint(DrawingContext dc, int x, int y)
	{
		if ( !this.isVisible())
			return -1;

		// The hit tolerance is under 4 px on each axis, widened when zoomed out. The first point
		// in vector order wins, and the index refers to whichever point set was drawn last.
		int iCtrlPtDim = 4;
		if (dc.dScaleFactor < 1)
			iCtrlPtDim = (int) (iCtrlPtDim / dc.dScaleFactor);

		if (this._vActiveCtrlPts == null)
		{
			return -1;
		}
		Point p;
		for (int i = 0; i < this._vActiveCtrlPts.size(); i++)
		{
			p = (Point) this._vActiveCtrlPts.elementAt(i);
			if ((Math.abs(p.x - x) < iCtrlPtDim) && (Math.abs(p.y - y) < iCtrlPtDim))
				return i;
		}
		return -1;
	}

	public Point getConnectionPoint(DrawingContext dc, int iIndex)
	{
		// Returns a clone so callers cannot move the cached point. An index past the end yields
		// the centre.
		if ((this._vCtPts != null) && (this._vCtPts.size() > iIndex))
			return (Point) ((Point) this._vCtPts.elementAt(iIndex)).clone();
		return new Point(this._x, this._y);
	}

	public Enumeration getConnectionPoints(DrawingContext dc)
	{
		// The enumeration yields the cached Point objects themselves.
		if ((this._vCtPts != null) && (this._vCtPts.size() > 0))
			return this._vCtPts.elements();
		return new EmptyEnumeration();
	}

	public Vector computeResizePoints(Rectangle2D.Float f)
	{
		Vector vPts;
		vPts = new Vector(NUM_ALIGN_OPTIONS);
		Rectangle2D.Float fResize = new Rectangle2D.Float();
		fResize.setFrame(f);
		// The resize box extends the inner rect by 5 px to the left and 4 px up, right and down.
		// For example, inner 10,20 100x40 gives 5,16 109x48, with centre 59.5,40 and bottom-right
		// point 114,64.
		fResize.x -= 5;
		fResize.y -= 4;
		fResize.width += 9;
		fResize.height += 8;
		double x = fResize.getCenterX(), y = fResize.getCenterY();
		double dHalfWidth = fResize.width / 2;
		double dHalfHeight = fResize.height / 2;
		// Only the bottom-right point is usable. Every other index is placed 5000 px up and left
		// of the centre, out of reach of hit tests.
		final int DIST = 5000; // moves unused resize points out of reach
		for (int i = 0; i < NUM_ALIGN_OPTIONS; i++)
		{
			Point pt = new Point((int) (x + .5), (int) (y + .5));
			switch (i)
			{
				case ALIGN_TOP:
					pt.x -= DIST;
					pt.y -= DIST;
					break;
				case ALIGN_TOP_RIGHT:
					pt.x -= DIST;
					pt.y -= DIST;
					break;
				case ALIGN_RIGHT:
					pt.x -= DIST;
					pt.y -= DIST;
					break;
				case ALIGN_BOTTOM_RIGHT: // bottom right, the only active resize point
					pt.x = (int) (x + dHalfWidth + .5);
					pt.y = (int) (y + dHalfHeight + .5);
					break;
				case ALIGN_BOTTOM:
					pt.x -= DIST;
					pt.y -= DIST;
					break;
				case ALIGN_BOTTOM_LEFT:
					pt.x -= DIST;
					pt.y -= DIST;
					break;
				case ALIGN_LEFT:
					pt.x -= DIST;
					pt.y -= DIST;
					break;
				case ALIGN_TOP_LEFT:
					pt.x -= DIST;
					pt.y -= DIST;
					break;
				default:
					pt.x -= DIST;
					pt.y -= DIST;
					break;
			}
			vPts.insertElementAt(pt, i);
		}

		return vPts;
	}

	public Point getResizePoint(DrawingContext dc, int iIndex)
	{
		if ((this._vResizePts != null) && (this._vResizePts.size() > iIndex))
			return (Point) ((Point) this._vResizePts.elementAt(iIndex)).clone();
		return new Point(this._x, this._y);
	}

	public Vector computeConnectionPoints(Rectangle2D.Float f, int shape)
	{
		Vector vPts;
		// Index 0 is the centre. Side midpoints lie on the frame's edges, while corners use the
		// smaller rect, e.g. a plain frame 0,0 100x40 gives top 50,0, right 100,20 and
		// bottom-right 100,40. A rounded frame puts the corners 2 px in.
		vPts = new Vector(NUM_ALIGN_OPTIONS);
		Rectangle rect;
		Rectangle2D.Float fResize = new Rectangle2D.Float();

		fResize.setFrame(f);
		// corner points lie on the inner area of the shape
		switch (shape)
		{
			case 2: // rounded rectangle
				fResize.x += 2;
				fResize.y += 2;
				fResize.width -= 4;
				fResize.height -= 4;
				break;
			case 3: // oval
				rect = new Rectangle();
				rect.setFrame(f);
				fResize.setFrame(CoreGraphicsUtils.getInscribedRectOfOval(rect));
				break;
			default:
				break;
		}

		int centerX = (int) f.getCenterX();
		int centerY = (int) f.getCenterY();
		Point pt;
		for (int i = 0; i < NUM_ALIGN_OPTIONS; i++)
		{
			pt = new Point(centerX, centerY); // center is default
			switch (i)
			{
				case ALIGN_TOP: // top center
					pt.y = (int) f.y;
					break;
				case ALIGN_TOP_RIGHT: // top right
					pt.x = (int) (fResize.x + fResize.width);
					pt.y = (int) fResize.y;
					break;
				case ALIGN_RIGHT: // right center
					pt.x = (int) (f.x + f.width);
					break;
				case ALIGN_BOTTOM_RIGHT: // bottom right
					pt.x = (int) (fResize.x + fResize.width);
					pt.y = (int) (fResize.y + fResize.height);
					break;
				case ALIGN_BOTTOM: // bottom center
					pt.y = (int) (f.y + f.height);
					break;
				case ALIGN_BOTTOM_LEFT: // bottom left
					pt.x = (int) fResize.x;
					pt.y = (int) (fResize.y + fResize.height);
					break;
				case ALIGN_LEFT: // left center
					pt.x = (int) f.x;
					break;
				case ALIGN_TOP_LEFT: // top left
					pt.x = (int) fResize.x;
					pt.y = (int) fResize.y;
					break;
				default:
					break;
			}

			vPts.insertElementAt(pt, i);
		}
		return vPts;
	}

	public void setLocalStyles(Vector v)
	{
		// Null clears all styles. Strings are parsed into LocalStyleInfo objects. Styles with a
		// negative end index, and elements of any other type, are dropped.
		if (v == null)
		{
			_vLocalStyles = null;
			return;
		}

		_vLocalStyles = new ExtVector(v.size());
		Enumeration enumStyles = v.elements();
		Object o;
		LocalStyleInfo si = null;
		while (enumStyles.hasMoreElements())
		{
			o = enumStyles.nextElement();
			if (o instanceof String)
			{
				si = new LocalStyleInfo((String) o);
				if (si._endIndex >= 0)
				{
					_vLocalStyles.addElement(si);
				}
			}
			else if (o instanceof LocalStyleInfo)
			{
				if (((LocalStyleInfo) o)._endIndex >= 0)
					_vLocalStyles.addElement(o);
			}
		}
		this.setModified();
	}

	public Enumeration getLocalStyles()
	{
		if (_vLocalStyles == null)
			return new EmptyEnumeration();
		return _vLocalStyles.elements();
	}

	public void localStylesRemoveText(int selStart, int selEnd)
	{
		if (_vLocalStyles == null)
			return;

		// Adjusts styles for removal of the half-open range selStart..selEnd. Styles inside it are
		// deleted, styles after it shift left, and overlapping ones are trimmed. For example,
		// removing 3..7 turns 5..10 into 3..6 and 1..5 into 1..3, and removing 4..6 turns 2..8
		// into 2..6.
		Enumeration enumStyles = _vLocalStyles.elements();
		LocalStyleInfo lsi = null;
		Vector vToBeDeleted = new Vector(5);
		int diff = selEnd - selStart;
		while (enumStyles.hasMoreElements())
		{
			lsi = (LocalStyleInfo) enumStyles.nextElement();
			if ((selStart <= lsi._startIndex) && (lsi._endIndex <= selEnd))
			{
				// store for later deletion
				vToBeDeleted.add(lsi);
			}
			else if (selEnd <= lsi._startIndex)
			{
				// shift styles after the removed text
				lsi._startIndex -= diff;
				lsi._endIndex -= diff;
			}
			else if (selStart < lsi._endIndex)
			{
				if (selEnd < lsi._endIndex)
				{
					lsi._endIndex -= diff;
					if (lsi._startIndex > selStart)
						lsi._startIndex = selStart;
				}
				else
				{
					lsi._endIndex = selStart;
				}
			}
		}
		// Deletions wait until the enumeration is done, so the vector is not changed while it is
		// being walked.
		enumStyles = vToBeDeleted.elements();
		while (enumStyles.hasMoreElements())
		{
			_vLocalStyles.removeElement(enumStyles.nextElement());
		}
	}

	public void localStylesAddText(int pos, int len)
	{
		// For an insertion of len characters at pos, styles starting at or after pos + len shift,
		// and a style reaching over pos grows by len. For example, inserting 2 at 3 turns 3..6
		// into 3..8, while 0..3 stays unchanged, so typing right after a style does not extend it.
		if (_vLocalStyles == null)
			return;

		Enumeration enumStyles = _vLocalStyles.elements();
		LocalStyleInfo lsi = null;

		int end = pos + len; // length of string + index at which is was inserted
		while (enumStyles.hasMoreElements())
		{
			lsi = (LocalStyleInfo) enumStyles.nextElement();
			if (lsi._startIndex >= end)
			{
				lsi._startIndex += len;
				lsi._endIndex += len;
			}
			else if (lsi._startIndex > pos)
			{
				lsi._endIndex = end + lsi._endIndex - lsi._startIndex;
				lsi._startIndex = end;
			}
			else if (lsi._endIndex > pos)
			{
				lsi._endIndex += len;
			}
		}
	}

	public void localStylesRemoveStyleInfo(String toBeRemoved)
	{
		// Matches by string form and removes only the first match.
		Enumeration enumStyles = _vLocalStyles.elements();
		LocalStyleInfo si = null;
		boolean bFound = false;
		while (enumStyles.hasMoreElements() && !bFound)
		{
			si = (LocalStyleInfo) enumStyles.nextElement();
			if (si.toString().equals(toBeRemoved))
				bFound = true;
			else
				si = null;
		}
		if (si != null)
			_vLocalStyles.removeElement(si);
	}

	public void localStylesRemoveStyleInfo(LocalStyleInfo toBeRemoved)
	{
		// Works through the string form, so the first style with an equal string form is removed,
		// which need not be this object.
		localStylesRemoveStyleInfo(toBeRemoved.toString());
	}

	public void localStylesAddStyleInfo(AttributedCharacterIterator.Attribute a, Object o)
	{
		// Builds a style over the current selection, ordered low to high and clamped to the label.
		// A start outside 0..length-1 becomes 0 and an end outside 0..length becomes the length,
		// so with no selection (-1) the whole label is styled.
		LocalStyleInfo lsiNew = new LocalStyleInfo();
		lsiNew._attrib = a;
		lsiNew._value = o;
		lsiNew._startIndex = iSelStart;
		lsiNew._endIndex = iSelEnd;

		if (lsiNew._startIndex > lsiNew._endIndex)
		{
			lsiNew._startIndex = iSelEnd;
			lsiNew._endIndex = iSelStart;
		}

		int iLabelLength = getNodeLabel().length();
		if ((lsiNew._startIndex < 0) || (lsiNew._startIndex >= iLabelLength))
			lsiNew._startIndex = 0;

		if ((lsiNew._endIndex < 0) || (lsiNew._endIndex > iLabelLength))
			lsiNew._endIndex = iLabelLength;

		if (_vLocalStyles == null)
		{
			_vLocalStyles = new ExtVector(11);
		}
		this.setModified();
		Vector vToBeAdded = new Vector(5);
		vToBeAdded.add(lsiNew);
		Vector vToBeRemoved = new Vector(5);

		Enumeration enumStyles = _vLocalStyles.elements();
		LocalStyleInfo si = null;
		while (enumStyles.hasMoreElements())
		{
			si = (LocalStyleInfo) enumStyles.nextElement();
			// Only styles with the same attribute object, compared by reference, are changed;
			// values are not compared. A covered style is removed, one overlapping from the right
			// starts at the new end, and one containing the new range is split; e.g. bold 0..10
			// plus bold 3..5 leaves 0..3, 3..5 and 5..10.
			if (lsiNew._attrib == si._attrib)
			{
				if (lsiNew._startIndex <= si._startIndex)
				{
					if (lsiNew._endIndex >= si._endIndex)
					{
						vToBeRemoved.add(si);
					}
					else if (lsiNew._endIndex > si._startIndex)
					{
						si._startIndex = lsiNew._endIndex;
					}
				}
				else if (lsiNew._startIndex <= si._endIndex)
				{
					if (lsiNew._endIndex < si._endIndex)
					{
						// create a new LocalStyeInfo with the remainder of the
						// string
						LocalStyleInfo siTmp = new LocalStyleInfo();
						siTmp._attrib = si._attrib;
						siTmp._value = si._value;
						siTmp._startIndex = lsiNew._endIndex;
						siTmp._endIndex = si._endIndex;
						si._endIndex = lsiNew._startIndex;
						vToBeAdded.add(siTmp);
					}
					else
					{
						si._endIndex = lsiNew._startIndex;
					}
				}

			}
		}

		// Removals are applied before additions, so the new style and any split remainders end up
		// after the surviving entries.
		enumStyles = vToBeRemoved.elements();
		while (enumStyles.hasMoreElements())
		{
			_vLocalStyles.removeElement(enumStyles.nextElement());
		}
		enumStyles = vToBeAdded.elements();
		while (enumStyles.hasMoreElements())
		{
			_vLocalStyles.addElement(enumStyles.nextElement());
		}
	}

	public int getTextPosFromPoint(DrawingContext dc, Point pt)
	{
		// Maps a canvas point to a label index by walking the lines and runs from the text handler
		// and counting characters. Points above the text give 0. The handler must exist, so a
		// layout has to have run first.
		Vector vLineInfos = _tdh.getLineInfos();

		Rectangle2D.Double r2D = new Rectangle2D.Double();
		TextDrawHandler.TextLineInfo tliCurrent = null;
		TextDrawHandler.TextRunInfo tri = null;
		if (pt.y < (this._rIn.y + this._ptTxtOrigin.y))
			return 0;

		int iIndex = 0;
		for (int iLines = 0; iLines < vLineInfos.size(); iLines++)
		{
			tliCurrent = (TextDrawHandler.TextLineInfo) vLineInfos.elementAt(iLines);
			for (int iRuns = 0; iRuns < tliCurrent.vRunInfos.size(); iRuns++)
			{
				tri = (TextDrawHandler.TextRunInfo) tliCurrent.vRunInfos.elementAt(iRuns);
				r2D.x = this._rIn.x + this._ptTxtOrigin.x + tliCurrent.x + tri.x;
				r2D.y = this._rIn.y + this._ptTxtOrigin.y + tliCurrent.lineBounds.y;
				r2D.width = tri.txtBounds.width;
				r2D.height = tliCurrent.lineBounds.height;
				if (r2D.contains(pt))
				{
					// Inside a run, the layout's hit test in run-local coordinates gives the
					// offset within the run.
					int iInsertion = tri.tl_NI.hitTestChar((float) ((pt.x - this._rIn.x) - this._ptTxtOrigin.x - tliCurrent.x - tri.x), (float) (pt.y
							- this._rIn.y - this._ptTxtOrigin.y - tliCurrent.y - tri.y)).getInsertionIndex();
					if (tri.sLen > 0)
						iIndex += iInsertion;
					return iIndex;
				}
				// For a point left of a run on the same line, the line's first run in
				// left-to-right text gives the line start, and the last right-to-left run gives
				// the line end. The right-of-run test mirrors this.
				if (pt.x < r2D.x && pt.y >= r2D.y && pt.y <= (r2D.y + r2D.height))
				{
					// left of the run
					if (tri.tl.isLeftToRight() && iRuns == 0)
						return iIndex;
					if (!tri.tl.isLeftToRight() && iRuns >= tliCurrent.vRunInfos.size() - 1)
						return iIndex + tri.sLen;
				}
				if (pt.x > r2D.x + r2D.width && pt.y < r2D.y + r2D.height)
				{
					// right of the run
					if (!tri.tl.isLeftToRight() && iRuns == 0)
						return iIndex;
					if (tri.tl.isLeftToRight() && iRuns >= tliCurrent.vRunInfos.size() - 1)
						return iIndex + tri.sLen;
				}
				iIndex += tri.sLen;
			}

			// line break
			iIndex++;
		}

		// Past the last line, the count includes one for every line, so it can exceed the label
		// length: e.g. 6 for ab, newline, cd, whose length is 5. indexOnPrevLine and
		// indexOnNextLine reject such values.
		return iIndex;
	}

	public Rectangle getBoundsOfTextPos(DrawingContext dc, int iPos)
	{

		// Finds the first run whose range includes iPos at either end, so an index at a run
		// boundary maps to the earlier run. Returns a caret rect at least 1 px wide and a full
		// line tall, in canvas coordinates, or null when no run matches.
		Vector vLineInfos = _tdh.getLineInfos();

		TextDrawHandler.TextLineInfo tliCurrent = null;
		TextDrawHandler.TextRunInfo tri = null;
		for (int iLines = 0; iLines < vLineInfos.size(); iLines++)
		{
			tliCurrent = (TextDrawHandler.TextLineInfo) vLineInfos.elementAt(iLines);
			for (int iRuns = 0; iRuns < tliCurrent.vRunInfos.size(); iRuns++)
			{
				tri = (TextDrawHandler.TextRunInfo) tliCurrent.vRunInfos.elementAt(iRuns);
				if (iPos < tri.sIndex || iPos > (tri.sIndex + tri.sLen))
					continue;
				Shape sh = tri.tl_NI.getLogicalHighlightShape(iPos - tri.sIndex,
						iPos - tri.sIndex);
				Rectangle r = new Rectangle(sh.getBounds());
				r.x += this._rIn.x + this._ptTxtOrigin.x + tliCurrent.x + tri.x;
				r.y = (int) (this._rIn.y + this._ptTxtOrigin.y + tliCurrent.lineBounds.y);
				r.height = (int) tliCurrent.lineBounds.height;
				if (r.width == 0)
					r.width = 1;
				return r;
			}
		}

		return null;
	}

	public void addText(char c)
	{
		addText("" + c);
	}

	public void addText(String text)
	{
		// Any typing ends the vertical-movement column.
		xPos = -1;
		String str = cleanUpString(text);
		boolean bInsertReplace = false; // a selection gets replaced by inserting
		if (iSelStart != -1)
		{
			bInsertReplace = true;
		}

		removeSelectedText();

		StringBuffer buf = new StringBuffer(getNodeLabel());
		// Text is inserted in insert mode, when replacing a selection, at the label end, or for an
		// empty string. Otherwise overwrite replaces one character and inserts the rest, e.g. XY
		// at 1 in abcd gives aXYcd.
		if (bInsertMode || bInsertReplace || (iCursorPos >= buf.length()) || (str.length() == 0))
		{
			if (iCursorPos > buf.length())
				iCursorPos = buf.length();
			buf.insert(iCursorPos, str);
		}
		else
		{// overwrite mode
			buf.setCharAt(iCursorPos, str.charAt(0));
			buf.insert(iCursorPos + 1, str.substring(1, str.length()));
		}

		// The label is built in a buffer and set once. If there was a selection,
		// removeSelectedText has already set the label once before this.
		getNodeRef().setLabel(buf.toString());// set all the text at once..

		localStylesAddText(iCursorPos, str.length());
		iCursorPos += str.length();
	}

	public String cleanUpString(String str)
	{
		int i;
		// Tabs become four spaces, and CR-LF, LF-CR and lone CR become LF. The pairs are handled
		// first so a CR-LF yields one line break: a CR LF b CR c TAB d gives a LF b LF c, four
		// spaces, d.
		while (-1 != (i = str.indexOf('\t')))
		{
			str = str.substring(0, i) + TAB + str.substring(i + 1, str.length());
		}
		while (-1 != (i = str.indexOf("\r" + EOLN)))
		{
			str = str.substring(0, i) + EOLN + str.substring(i + 2, str.length());
		}
		while (-1 != (i = str.indexOf(EOLN + "\r")))
		{
			str = str.substring(0, i) + EOLN + str.substring(i + 2, str.length());
		}
		while (-1 != (i = str.indexOf("\r")))
		{
			str = str.substring(0, i) + EOLN + str.substring(i + 1, str.length());
		}
		return str;
	}

	public void removeSelectedText()
	{
		xPos = -1;
		// Orders the pair, since iSelEnd may lie before iSelStart. A value of -1 means no
		// selection and leaves everything unchanged.
		int iIndexA = iSelStart;
		int iIndexB = iSelEnd;
		if (iSelEnd < iSelStart)
		{
			iIndexA = iSelEnd;
			iIndexB = iSelStart;
		}
		if (iIndexA != -1)
		{
			removeText(iIndexA, iIndexB - iIndexA);// remove the currently
													// selected text.
			iCursorPos = iIndexA;
			iSelEnd = -1;
			iSelStart = -1;
		}
	}

	public void removeText(int pos, int len)
	{
		// A start outside the label is ignored and a too-long length is cut, e.g. removing 1..10
		// from hello leaves h. Styles are adjusted using the old indexes.
		String str = getNodeLabel();
		int iLen = str.length();
		if ((pos < 0) || (pos >= iLen))
			return;
		if ((pos + len) > iLen)
			len = iLen - pos;
		localStylesRemoveText(pos, pos + len);
		StringBuffer strNew = new StringBuffer();
		if (pos > 0)
			strNew.append(str.substring(0, pos));
		if ((pos + len) < (iLen))
			strNew.append(str.substring(pos + len));
		getNodeRef().setLabel(strNew.toString());

		// A cursor inside the removed span moves to its start; a cursor after it moves back by
		// len.
		if (this.iCursorPos > pos)
		{
			if (this.iCursorPos <= (pos + len))
				this.iCursorPos = pos;
			else
				this.iCursorPos -= len;
		}
	}

	public void MoveUpOneLine(DrawingContext dc)
	{
		// Vertical moves keep xPos, so repeated up and down moves hold the starting column.
		// Horizontal moves and edits reset it.
		DeselectAll();
		iCursorPos = indexOnPrevLine(dc, iCursorPos);
	}

	public void MoveDownOneLine(DrawingContext dc)
	{
		DeselectAll();
		iCursorPos = indexOnNextLine(dc, iCursorPos);
	}

	public void MoveLeftOneChar()
	{
		// Moving clears any selection and clamps the cursor between 0 and the label length.
		xPos = -1;
		DeselectAll();
		iCursorPos--;
		if (iCursorPos < 0)
			iCursorPos = 0;
	}

	public void MoveRightOneChar()
	{
		xPos = -1;
		DeselectAll();
		iCursorPos++;
		if (iCursorPos > getNodeLabel().length())
			iCursorPos = getNodeLabel().length();
	}

	public void MoveLeftOneWord()
	{
		xPos = -1;
		DeselectAll();
		iCursorPos = indexOfPrevWord(getNodeLabel(), iCursorPos);
	}

	public void MoveRightOneWord()
	{
		xPos = -1;
		DeselectAll();
		iCursorPos = indexOfNextWord(getNodeLabel(), iCursorPos);
	}

	public void MoveToStartOfLine()
	{
		xPos = -1;
		DeselectAll();
		iCursorPos = indexOfStartOfLine(getNodeLabel(), iCursorPos);
	}

	public void MoveToEndOfLine()
	{
		xPos = -1;
		DeselectAll();
		iCursorPos = indexOfEndOfLine(getNodeLabel(), iCursorPos);
	}

	public void MoveToStartOfText()
	{
		xPos = -1;
		DeselectAll();
		iCursorPos = 0;
	}

	public void MoveToEndOfText()
	{
		xPos = -1;
		DeselectAll();
		iCursorPos = getNodeLabel().length();
	}

	public void SelectAll()
	{
		// Selects 0..length with the cursor at the end.
		iSelStart = 0;
		iCursorPos = getNodeLabel().length();
		iSelEnd = iCursorPos;
	}

	public void DeselectAll()
	{
		iSelStart = -1;
		iSelEnd = -1;
	}

	public void ExtendSelectionUpALine(DrawingContext dc)
	{
		// The extend methods fix the anchor in iSelStart on the first step and move iSelEnd with
		// the cursor, so iSelEnd may end up below iSelStart.
		if (iSelStart == -1)
			iSelStart = iCursorPos;
		iCursorPos = indexOnPrevLine(dc, iCursorPos);
		iSelEnd = iCursorPos;
	}

	public void ExtendSelectionDownALine(DrawingContext dc)
	{
		if (iSelStart == -1)
			iSelStart = iCursorPos;
		iCursorPos = indexOnNextLine(dc, iCursorPos);
		iSelEnd = iCursorPos;
	}

	public void ExtendSelectionLeftOneChar()
	{
		if (iSelStart == -1)
			iSelStart = iCursorPos;
		iCursorPos--;
		if (iCursorPos < 0)
			iCursorPos = 0;
		iSelEnd = iCursorPos;
	}

	public void ExtendSelectionRightOneChar()
	{
		if (iSelStart == -1)
			iSelStart = iCursorPos;
		iCursorPos++;
		if (iCursorPos > getNodeLabel().length())
			iCursorPos = getNodeLabel().length();
		iSelEnd = iCursorPos;
	}

	public void ExtendSelectionToStartOfLine()
	{
		if (iSelStart == -1)
			iSelStart = iCursorPos;
		iCursorPos = indexOfStartOfLine(getNodeLabel(), iCursorPos);
		iSelEnd = iCursorPos;
	}

	public void ExtendSelectionToEndOfLine()
	{
		if (iSelStart == -1)
			iSelStart = iCursorPos;
		iCursorPos = indexOfEndOfLine(getNodeLabel(), iCursorPos);
		iSelEnd = iCursorPos;
	}

	public void ExtendSelectionToStartOfText()
	{
		if (iSelStart == -1)
			iSelStart = iCursorPos;
		iCursorPos = 0;
		iSelEnd = iCursorPos;
	}

	public void ExtendSelectionToEndOfText()
	{
		if (iSelStart == -1)
			iSelStart = iCursorPos;
		iCursorPos = getNodeLabel().length();
		iSelEnd = iCursorPos;
	}

	public void ExtendSelectionToPrevWord()
	{
		if (iSelStart == -1)
			iSelStart = iCursorPos;
		iCursorPos = indexOfPrevWord(getNodeLabel(), iCursorPos);
		iSelEnd = iCursorPos;
	}

	public void ExtendSelectionToNextWord()
	{
		if (iSelStart == -1)
			iSelStart = iCursorPos;
		// Selecting forward stops at the end of the word, unlike MoveRightOneWord, which goes to
		// the next word's start: in foo bar from 0, this gives 3 and MoveRightOneWord gives 4.
		iCursorPos = indexOfEndOfWord(getNodeLabel(), iCursorPos);
		iSelEnd = iCursorPos;
	}

	public void CopySelection()
	{
		// Orders the pair and clamps the end to the label. The copy goes to the system clipboard
		// with a shared owner that ignores loss of ownership.
		int iIndexA = iSelStart;
		int iIndexB = iSelEnd;
		if (iSelEnd < iSelStart)
		{
			iIndexA = iSelEnd;
			iIndexB = iSelStart;
		}
		if (iIndexA != -1)
		{
			String str = getNodeLabel();
			if (iIndexB > str.length())
				iIndexB = str.length();
			String strInsert = new String(str.substring(iIndexA, iIndexB));
			StringSelection ss = new StringSelection(strInsert);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss,
					defaultClipboardOwner);
		}
	}

	public void CutSelection()
	{
		// Copies first, because removal clears the selection.
		CopySelection();
		removeSelectedText();
	}

	public void Paste()
	{
		// Only string content is used, and it goes through addText, so cleanup, selection
		// replacement and style shifting all apply. Failures are logged.
		Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable trContents = systemClipboard.getContents(this);
		if ((trContents != null)
				&& trContents.isDataFlavorSupported(DataFlavor.stringFlavor))
		{
			try
			{
				String str = (String) trContents.getTransferData(DataFlavor.stringFlavor);
				addText(str);
			}
			catch (Exception e)
			{
				System.out.println("stack trace in GraphicalConceptMap::Paste");
				e.printStackTrace();
			}
		}
	}

	public void DeleteNextChar()
	{
		// Deletes the selection if there is one, otherwise the character at the cursor; at the
		// label end, removeText does nothing.
		xPos = -1;
		int iIndexA = iSelStart;
		int iIndexB = iSelEnd;
		if (iSelEnd < iSelStart)
		{
			iIndexA = iSelEnd;
			iIndexB = iSelStart;
		}
		if (iIndexA != -1)
		{
			removeText(iIndexA, iIndexB - iIndexA);// remove this selection
			iCursorPos = iIndexA;
			iSelEnd = -1;
			iSelStart = -1;
		}
		else
			removeText(iCursorPos, 1);
	}

	public void DeletePrevChar()
	{
		xPos = -1;
		int iIndexA = iSelStart;
		int iIndexB = iSelEnd;
		if (iSelEnd < iSelStart)
		{
			iIndexA = iSelEnd;
			iIndexB = iSelStart;
		}
		if (iIndexA != -1)
		{
			removeText(iIndexA, iIndexB - iIndexA);// remove this selection
			iCursorPos = iIndexA;
			iSelEnd = -1;
			iSelStart = -1;
		}
		else
		{
			// Acts as backspace: does nothing at the start, otherwise steps back and deletes that
			// character.
			if (iCursorPos == 0)
				return;
			iCursorPos--;
			removeText(iCursorPos, 1);
		}
	}

	public int indexOfNextWord(String str, int pos)
	{
		// Only a space counts as white space, and a newline ends a word on its own. For example,
		// in foo bar from 0 the result is 4, and in ab, newline, cd from 0 it is 2, stopping
		// before the newline.
		int iLen = str.length();
		if (pos >= iLen)
			return iLen;
		if (pos < 0)
			pos = 0;
		pos++;
		// Right after a newline that starts a word, the word start itself is returned, e.g. 3 from
		// 2 in ab, newline, cd.
		if (pos < iLen && str.charAt(pos - 1) == '\n'
				&& (WHITE_SPACE.indexOf(str.charAt(pos)) == -1))
			return pos;
		while (pos < iLen && WHITE_SPACE.indexOf(str.charAt(pos)) == -1)
		{
			if (str.charAt(pos) == '\n')
			{
				return pos;
			}
			pos++;
		}
		while (pos < iLen && (WHITE_SPACE.indexOf(str.charAt(pos)) != -1))
			pos++;
		return pos;
	}

	public int indexOfEndOfWord(String str, int pos)
	{
		// Skips spaces, then the word, stopping before a newline.
		int iLen = str.length();
		if (pos >= iLen)
			return iLen;
		if (pos < 0)
			pos = 0;
		pos++;
		while (pos < iLen && (WHITE_SPACE.indexOf(str.charAt(pos)) != -1))
			pos++;
		while (pos < iLen && WHITE_SPACE.indexOf(str.charAt(pos)) == -1)
		{
			if (str.charAt(pos) == '\n')
			{
				return pos;
			}
			pos++;
		}

		return pos;
	}

	public int indexOfPrevWord(String str, int pos)
	{
		// For example, foo bar from 7 is clamped to 6, stepped to 5, walked left over the word to
		// the space at 3, and returned as 4. Positions below 2 give 0, and a newline just before
		// the cursor is stepped over.
		int iLen = str.length();
		if (pos >= iLen)
			pos = iLen - 1;
		if (pos < 2)
			return 0;
		pos--;
		if (str.charAt(pos) == '\n')
			pos--;
		if (pos == 0)
			return 0;
		if (WHITE_SPACE.indexOf(str.charAt(pos - 1)) != -1
				|| WHITE_SPACE.indexOf(str.charAt(pos)) != -1)
		{
			pos--;
			while (pos > 0 && (WHITE_SPACE.indexOf(str.charAt(pos)) != -1))
				pos--;
		}
		while (pos > 0 && WHITE_SPACE.indexOf(str.charAt(pos)) == -1)
		{
			if (str.charAt(pos) == '\n')
			{
				return pos + 1;
			}
			pos--;
		}
		if (WHITE_SPACE.indexOf(str.charAt(pos)) != -1)
			pos++;
		return pos;
	}

	/**
	 * Pixel column kept across consecutive up and down moves, -1 when unset. Being static, it is
	 * shared by every node.
	 */
	protected static int xPos = -1;
	public int indexOnPrevLine(DrawingContext dc, int iIndex)
	{
		// Probes 5 px above the caret's line at the remembered column and hit-tests there; on the
		// first line the probe lands above the text, giving 0. An index beyond the label, or a
		// position with no caret rect, leaves iIndex unchanged.
		Rectangle r = getBoundsOfTextPos(dc, iIndex);
		if (r == null)
		{
			return iIndex;
		}

		if (xPos == -1)
			xPos = r.x;
		int iNewIndex = getTextPosFromPoint(dc, new Point(xPos, r.y - 5));
		if (iNewIndex <= getNodeLabel().length())
			return iNewIndex;
		return iIndex;
	}

	public int indexOnNextLine(DrawingContext dc, int iIndex)
	{
		Rectangle r = getBoundsOfTextPos(dc, iIndex);
		if (r == null)
		{
			return iIndex;
		}

		if (xPos == -1)
			xPos = r.x;
		// Probes 5 px below the caret's line. Below the last line the count includes a line break
		// for every line and exceeds the label, e.g. 6 for ab, newline, cd, so the cursor stays
		// where it is.
		int iNewIndex = getTextPosFromPoint(dc, new Point(xPos, r.y + r.height + 5));
		if (iNewIndex <= getNodeLabel().length())
			return iNewIndex;
		return iIndex;
	}

	public int indexOfStartOfLine(String str, int pos)
	{
		// For example, with ab, newline, cd, 4 gives 3 and 2 gives 0. A position at or below 0 is
		// returned unchanged.
		int iLen = str.length();
		if (pos <= 0)
			return pos;
		if (pos >= iLen)
			pos = iLen;
		pos--;
		pos = str.lastIndexOf(EOLN, pos);
		if (pos == -1)
			return 0;
		return pos + 1;
	}

	public int indexOfEndOfLine(String str, int pos)
	{
		// Returns the index of the next newline at or after pos, or the length when there is none.
		// A position at or past the end is returned as is.
		int iLen = str.length();
		if (pos >= iLen)
			return pos;
		if (pos < 0)
			pos = 0;
		pos = str.indexOf(EOLN, pos);
		if (pos == -1)
			return iLen;
		return pos;
	}

	public void selectWordAt(int iIndex)
	{
		// Past the end or on a newline, only the cursor is placed. On a space the run of spaces is
		// selected; otherwise the word bounded by spaces or newlines is selected. For example, in
		// foo, two spaces, bar, index 4 selects 3..5 and index 5 selects 5..8.
		this.DeselectAll();
		String str = getNodeLabel();
		int iLen = str.length();
		if (iIndex >= iLen)
		{
			iCursorPos = iLen;
			return;
		}
		if (str.charAt(iIndex) == EOLN)
		{
			iCursorPos = iIndex;
			return;
		}
		int iWordStart;
		int iWordEnd;
		if (WHITE_SPACE.indexOf(str.charAt(iIndex)) != -1 || (str.charAt(iIndex) == EOLN))
		{
			for (iWordStart = iIndex; iWordStart >= 0
					&& ((WHITE_SPACE.indexOf(str.charAt(iWordStart)) != -1)); iWordStart--)
				;
			iWordStart++;
			for (iWordEnd = iIndex; iWordEnd < iLen
					&& ((WHITE_SPACE.indexOf(str.charAt(iWordEnd)) != -1)); iWordEnd++)
				;
		}
		else
		{
			for (iWordStart = iIndex; (iWordStart >= 0)
					&& ((WHITE_SPACE.indexOf(str.charAt(iWordStart)) == -1) && str.charAt(iWordStart) != EOLN); iWordStart--)
				;
			iWordStart++;
			for (iWordEnd = iIndex; (iWordEnd < iLen)
					&& ((WHITE_SPACE.indexOf(str.charAt(iWordEnd)) == -1) && str.charAt(iWordEnd) != EOLN); iWordEnd++)
				;
		}
		iSelStart = iWordStart;
		this.iCursorPos = iWordEnd;
		iSelEnd = iWordEnd;
	}

	public void setDrawAsTextEdit(boolean bDrawAsTextEdit)
	{
		// Selects the whole label whether editing is being switched on or off.
		_bDrawAsTextEdit = bDrawAsTextEdit;
		this.SelectAll();
	}

	public void setDrawCursor(boolean bDrawCursor)
	{
		_bDrawCursor = bDrawCursor;
	}

	public void setCursorPos(int i)
	{
		iCursorPos = i;
	}

	public void setSelectionStart(int i)
	{
		// A lone start gives an empty selection at i; the end is only copied when it is unset.
		iSelStart = i;
		if (iSelEnd == -1)
			iSelEnd = i;
	}

	public void setSelectionEnd(int i)
	{
		iSelEnd = i;
		if (iSelStart == -1)
			iSelStart = i;
	}

	public void resetMovementColumn()
	{
		xPos = -1;
	}

	public int getSelectionStart()
	{
		return iSelStart;
	}

	public int getSelectionEnd()
	{
		return iSelEnd;
	}

	public int getCursorPos()
	{
		return iCursorPos;
	}

	public void toggleInsertMode()
	{
		// Static, so the mode applies to every node.
		bInsertMode = !bInsertMode;
	}

	protected transient boolean _bDrawAsTextEdit = false;
	protected transient boolean _bDrawCursor = false;

	/**
	 * Cursor and selection indexes into the label. A value of -1 in the selection fields means
	 * none, and iSelEnd follows the cursor, so it may be below iSelStart.
	 */
	protected transient int iCursorPos = 0;
	protected transient int iSelStart = -1;
	protected transient int iSelEnd = -1;

	protected static transient boolean bInsertMode = true;

	//
	// Constants
	//
	public static final String WHITE_SPACE = " ";
	/**
	 * The word methods treat only the space in WHITE_SPACE as white space and EOLN as a line
	 * break. Text added through addText has its tabs turned into TAB's four spaces by
	 * cleanUpString.
	 */
	public static final char EOLN = '\n';

	public static final String TAB = "    ";

	/**
	 * Clipboard owner with an empty lostOwnership; one shared instance serves every copy.
	 */
	static class ClipboardObserver implements ClipboardOwner
	{

		// overloaded methods
		public void lostOwnership(Clipboard clip, Transferable trans)
		{
		}
	}

	/**
	 * 
	 * @see nlk.base.GraphicalEntity#copyForGUICutCopyPaste()
	 * 
	 */
	public Object copyForGUICutCopyPaste(Hashtable htCopyPathMap) throws CloneXcp
	{
		// If the map already holds an entry for this node, that entry is returned instead of
		// making a new copy.
		if (htCopyPathMap == null)
			htCopyPathMap = new Hashtable(5);
		if(htCopyPathMap.containsKey(this))
			return htCopyPathMap.get(this);
		GraphicalNode gn = (GraphicalNode) super.copyForGUICutCopyPaste(htCopyPathMap);
		
		gn._vLocalStyles = null;
		// The copy gets its own text handler and a stale layout, so both are rebuilt on next use
		// instead of sharing the source's.
		gn._tdh = null;
		gn._bGraphicsComputed = false;
		// The copy gets its own style objects rebuilt from their string forms, so editing one
		// node's styles does not change the other's.
		if ((this._vLocalStyles != null) && !this._vLocalStyles.isEmpty())
		{
			Enumeration enumStyles = this._vLocalStyles.elements();
			gn._vLocalStyles = new ExtVector(this._vLocalStyles.size());
			while (enumStyles.hasMoreElements())
			{
				gn._vLocalStyles.addElement(new LocalStyleInfo(
						enumStyles.nextElement().toString()));
			}
		}
		// Writes the copy's fields into its own hashtable, so it persists what it now holds.
		gn.updateHashtable();
		return gn;
	}

	/**
	 * Convert all the id's in this entity in real object references.
	 * 
	 * @param htIDAndObjects The hash table containing the ids and objects.
	 * 
	 * @see Entity
	 */
	public void ConvertIDsToRefs(Hashtable htIDAndObjects, Vector vConverted)
		throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
			VersionMismatchXcp
	{
		// vConverted stops repeat visits. After the base conversion, position, size and expand
		// flag are reloaded with the same rules as updateTransients. Local styles, the OS check
		// and the computed flag are not touched here.
		if (vConverted == null)
			vConverted = new Vector(11);
		if (vConverted.contains(this))
			return;

		super.ConvertIDsToRefs(htIDAndObjects, vConverted);
		
		boolean bErrorsFound = false;

		try
		{
			Integer intX; // Temporary variable for casting
			if (null == (intX = (Integer) this.get(X_KEY)))
			{
				_x = DEFAULT_X;
				setModified();
				bErrorsFound = true;
			}
			else
				_x = intX.intValue();

			Integer intY;
			if (null == (intY = (Integer) this.get(Y_KEY)))
			{
				_y = DEFAULT_Y;
				setModified();
				bErrorsFound = true;
			}
			else
				_y = intY.intValue();

			Integer intWidth;
			if (null == (intWidth = (Integer) this.get(WIDTH_KEY)))
			{
				this._width = -1;
			}
			else
				this._width = intWidth.intValue();

			Integer intHeight;
			if (null == (intHeight = (Integer) this.get(HEIGHT_KEY)))
			{
				this._height = -1;
			}
			else
				this._height = intHeight.intValue();

			Boolean b = (Boolean) this.get(IS_EXPANDED_KEY);
			if (null != b)
				this._isExpanded = b.booleanValue();

		}
		catch (ClassCastException cce)
		{
			throw new IncompatibleVersionXcp(); // Corrupted attribute detected.
		}

		if (bErrorsFound)
			throw new VersionMismatchXcp();

	}

	/**
	 * Turn antialias on or off. off by default.
	 * 
	 * @param bAntialias
	 */
	public static void setAntiAlias(boolean bAntialias)
	{
		// Sets a flag shared by every node.
		GraphicalNode.bAntialias = bAntialias;
	}

	protected static boolean bAntialias = false;

	private static ClipboardOwner defaultClipboardOwner = new ClipboardObserver();

	/**
	 * Input size, where -1 means the label decides; persisted only when 0 or more.
	 */
	private transient int _height = -1; // Height
	private transient int _width = -1; // Width
	/**
	 * Centre of the node on the canvas.
	 */
	private transient int _x; // X component
	private transient int _y; // Y component
	private transient boolean _isExpanded;
	/**
	 * Per-range label styles, kept as LocalStyleInfo objects in memory and as strings in the
	 * hashtable; null when there are none.
	 */
	private transient ExtVector _vLocalStyles = null;

	/**
	 * Hashtable keys under which these values are stored. Renaming one makes previously stored
	 * nodes lose that value on load.
	 */
	private static final String HEIGHT_KEY = "_height"; // Hashtable key
														// constant for the
														// height of this
														// graphical node
	private static final String WIDTH_KEY = "_width"; // Hashtable key constant
														// for the width of this
														// graphical node
	private static final String X_KEY = "_x"; // Hashtable key constant for the
												// X component of this graphical
												// node
	private static final String Y_KEY = "_y"; // Hashtable key constant for the Y
												// component of this graphical
												// node
	private static final String IS_EXPANDED_KEY = "_isExpanded";
	private static final String LOCAL_STYLE_INOFS = "_local_style_infos";

	/**
	 * Added to the caller's capacity when sizing the hashtable.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 5; // Transient
															// instance
															// variable
															// count

	private static final int DEFAULT_X = 10; // Default X component
	/**
	 * Position used for new nodes and when a stored position is missing.
	 */
	private static final int DEFAULT_Y = 10; // Default Y component

	/**
	 * Returned by getWidth and getHeight before the first layout.
	 */
	private transient int _CalcWidth = 20;
	private transient int _CalcHeight = 10;
	private transient int _iTmpTransX = 0;
	private transient int _iTmpTransY = 0;

	/**
	 * Shadow offset in px on both axes; also the margin the shadow adds to the maximum bounds.
	 */
	private static final float ShadowTranslation = 4;
	//
	// transient definitions
	//
	protected transient boolean _bGraphicsComputed = false;

	/**
	 * Style values refreshed from the style sheet on every computeGraphicalData; these initial
	 * values matter only before the first layout.
	 */
	protected transient int _iDrawMode = 1;
	protected transient ExtColor _bkColor = null;
	protected transient javax.swing.Icon _ebkImage = null;
	protected transient int _iBitmapDM = 3;
	protected transient int _iBitmapHA = 1;
	protected transient int _iBitmapVA = 1;
	protected transient int _iborderThickness = 1;
	protected transient int _iborderType = 1;
	protected transient int _iborderShape = 1;
	protected transient ExtColor _bdColor = null;
	protected transient ExtInsets _insets = null;
	protected transient ExtColor _txtColor = null;
	protected transient String _sfontName = null;
	protected transient int _ifontSize = 12;
	protected transient int _ifontStyle = Font.PLAIN;
	protected transient int _iHorAlign = 1;
	protected transient int _iVerAlign = 1;
	protected transient boolean _bHasShadow = false;
	protected transient ExtColor _shadowColor = null;
	protected transient int _iResGrpLeftAlign = GraphicalNode.RG_ALIGN_OUTTER_CENTER;
	protected transient int _iResGrpRightAlign = GraphicalNode.RG_ALIGN_OUTTER_CENTER;
	protected transient int _iResGrpBottomAlign = GraphicalNode.RG_ALIGN_OUTTER_CENTER;

	// dynamic points
	protected transient Vector _vCtPts = null;
	/**
	 * _vActiveCtrlPts refers to one of the two vectors, whichever was drawn last, and is what
	 * isPtSelectingCtrlPoint tests.
	 */
	protected transient Vector _vResizePts = null;
	protected transient Vector _vActiveCtrlPts = null;

	protected transient Rectangle2D.Float _rRepaint = null; // bounds to repaint
	protected transient Rectangle2D.Float _r = null; // bounding rect including buttons and resource groups
	protected transient Rectangle2D.Float _rFrm = null; // bounding frame of the
														// node
	protected transient Rectangle2D.Float _rIn = null; // inner rect holding the text
	protected transient Area _aShadow = null;// outlined shadow area
	protected transient Area _aSelection = null;// outlined selection areas
	protected transient Rectangle _rBigNodeESBtn = null;// expand/shrink button
	// bounds (for big
	// nodes only)
	protected transient Rectangle _rShortcutBtn = null;// shortcut button
	// bounds (for shortcuts
	// only)
	protected transient Shape _boundShape = null;// border of shape from
													// bounding frame
	protected transient java.awt.image.BufferedImage _bi = null; // pre-rendered background image
	protected transient java.awt.geom.Point2D.Double _ptTxtOrigin = null; // text origin within the inner rect
	protected transient Rectangle2D.Float _rMaxBnds = null; // maximum bounds, including hidden parts
	protected transient Rectangle2D.Float _rBigNodeBnds = null; // bounds of the children of a big node
	/**
	 * Union of the visible resource groups' slots from computeResourceGroupInfo.
	 */
	protected transient Rectangle2D.Float _rgBnds = null;
	/**
	 * Label layout and rendering helper, created lazily in computeGraphicalData. Drawing and the
	 * caret-position methods read it, so those need a prior layout.
	 */
	protected transient nlk.util.TextDrawHandler _tdh = null;
	//
	// Keys for hashtables
	//
	public static final String CONNECTION_PTS = "connection_points";
	public static final String RESIZE_PTS = "resize_points";
	public static final String BOUNDING_RECT = "bounding_rect";
	public static final String MAX_BOUNDING_RECT = "max_bounding_rect";
	public static final String BOUNDING_FRAME = "bounding_frame";
	public static final String BOUNDING_SHAPE = "bounding_shape";
	public static final String SHADOW_AREA = "shadow_area";
	public static final String SELECTION_AREA = "selection_area";
	public static final String BIG_NODE_BOUNDS = "big_node_bounds";
	public static final String REPAINT_RECT = "repaint_rect";
	public static final String INNER_RECT = "text_rect";
	public static final String RG_BOUNDING_RECT = "rg_bounding_rect";
	public static final String BIG_NODE_BTN_BNDS = "big_node_btn_bnds";
	public static final String SHORTCUT_BTN_BNDS = "shortcut_btn_bnds";
	public static final String TEXT_DIMS = "text_dimensions";
	public static final String TEXT_HOR_ALIGN = "text_horizonatal_alignment";
	public static final String TEXT_VER_ALIGN = "text_vertical_alignment";
	public static final String TEXT_INSETS = "text_insets";
	public static final String TEXT_LAYOUT_INFOS = "text_layout_infos";
	public static final String TEXT_LAYOUT_INFOS_ZOOM = "text_layout_infos_zoomed";
	public static final String IMAGE = "image";
	public static final String TEXT_SHAPE_100_PERCENT = "text_shape_100_percent";
	public static final String TEXT_IMAGE_ZOOM_PERCENT = "zoom_percent_text_image";
	public static final String TEXT_IMAGE_ORIGIN = "text_image_origin";
	private static final int GRAPHICAL_HT_ENTRIES_COUNT = 30;

	//	
	// Keys for Node Graphical data
	//
	public static final String NODE_BACKGROUND_COLOR = "background.color";
	public static final String NODE_BACKGROUND_BITMAP = "background.bitmap";
	public static final String NODE_BACKGROUND_BITMAP_DRAW_MODE = "background.bitmap.draw_mode";
	public static final String NODE_BACKGROUND_BITMAP_HORIZONTAL_ALIGNMENT = "background.bitmap.horizontal_alignment";
	public static final String NODE_BACKGROUND_BITMAP_VERTICAL_ALIGNMENT = "background.bitmap.vertical_alignment";
	public static final String NODE_BORDER_COLOR = "line.color";
	public static final String NODE_BORDER_THICKNESS = "line.thickness";
	public static final String NODE_BORDER_TYPE = "line.type";
	public static final String NODE_BORDER_SHAPE = "border.shape";
	public static final String NODE_BORDER_HAS_SHADOW = "border.has.shadow";
	public static final String NODE_BORDER_SHADOW_COLOR = "border.shadow.color";
	public static final String NODE_WIDTH = "width";
	public static final String NODE_HEIGHT = "height";
	public static final String NODE_INSETS = "insets";
	public static final String NODE_TEXT_COLOR = "text.color";
	public static final String NODE_TEXT_FONT_NAME = "text.font.name";
	public static final String NODE_TEXT_FONT_SIZE = "text.font.size";
	public static final String NODE_TEXT_FONT_STYLE = "text.font.style";
	public static final String NODE_TEXT_HORIZONTAL_ALIGNMENT = "text.horizontal_alignment";
	public static final String NODE_TEXT_VERTICAL_ALIGNMENT = "text.vertical_alignment";
	public static final String NODE_TEXT_DRAWING_MODE = "text.drawing_mode";
	public static final String NODE_ICON_LAYOUT = "icon.layout";
	public static final String NODE_RESOURCE_GROUP_LEFT_ALIGNMENT = "resource_group.left.alignment";
	public static final String NODE_RESOURCE_GROUP_RIGHT_ALIGNMENT = "resource_group.right.alignment";
	public static final String NODE_RESOURCE_GROUP_BOTTOM_ALIGNMENT = "resource_group.bottom.alignment";

	/**
	 * Changing this value makes Java serialization reject instances written with the current one.
	 */
	private static final long serialVersionUID = 1371830190785669911L;

}
