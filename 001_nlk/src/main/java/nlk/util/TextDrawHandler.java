package nlk.util;

import core.util.SysUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.ExtColor;
import nlk.base.LocalStyleInfo;

/**
* Meta class to handle the display of a collection of text strings
*/
public class TextDrawHandler {

  //=====================================================================================================================
  /**
  * No-arg Creator
  */
  public TextDrawHandler() {
    super();
    _bLIExists = false;
    _bIgnoreFirstSetCall = false;
  }

  //=====================================================================================================================
  /**
  * Creator by string definition (a copy factory)
  */
  public TextDrawHandler(String definition) {
    super();

    StringTokenizer st = new StringTokenizer(definition, " \t,", false);
    String s = null;
    TextLineInfo currLi = null;
    TextRunInfo  currRi = null;
    _bLIExists = false;
    // This field is static, so building from a string switches every instance back to shape
    // drawing. Decoded runs carry only a shape and no TextLayout.
    _bDrawAsShape = true;
    // The decoded shapes must survive the first setValues call, which would otherwise rebuild
    // everything from the default text. _bLIExists stays false, so drawCursor draws nothing for a
    // decoded object.
    _bIgnoreFirstSetCall = true;
    try {
      _txtBnds.setFrame( Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()));
      while ( st.hasMoreTokens() ) {
        if ( (s = st.nextToken()).length() <= 0 ) continue;
        if ( s.equals("|") ) {
          currLi = new TextLineInfo();
          currLi.x = Double.parseDouble( st.nextToken() );
          currLi.y = Double.parseDouble( st.nextToken() );
          _vLineInfos.add(currLi);
        } 
        else if ( s.equals("/") ) {
          currRi = new TextRunInfo();
          currRi.x = Double.parseDouble( st.nextToken() );
          currRi.y = Double.parseDouble( st.nextToken() );
          currRi.txtColor = new ExtColor( st.nextToken() );
          currRi.txtShape = new GeneralPath( Integer.parseInt( st.nextToken() ) );
          currLi.vRunInfos.add(currRi);
        } 
        else if ( s.equals("Z") ) ((GeneralPath)currRi.txtShape).closePath();
        else if ( s.equals("M") ) ((GeneralPath)currRi.txtShape).moveTo(  Float.parseFloat( st.nextToken() ), Float.parseFloat( st.nextToken()) );
        else if ( s.equals("L") ) ((GeneralPath)currRi.txtShape).lineTo(  Float.parseFloat( st.nextToken() ), Float.parseFloat( st.nextToken()) );
        else if ( s.equals("Q") ) ((GeneralPath)currRi.txtShape).quadTo(  Float.parseFloat( st.nextToken() ), Float.parseFloat( st.nextToken() ), Float.parseFloat( st.nextToken() ), Float.parseFloat( st.nextToken() ) );
        else if ( s.equals("C") ) ((GeneralPath)currRi.txtShape).curveTo( Float.parseFloat( st.nextToken() ), Float.parseFloat( st.nextToken() ), Float.parseFloat( st.nextToken() ), Float.parseFloat( st.nextToken() ), Float.parseFloat( st.nextToken() ), Float.parseFloat( st.nextToken() ) );
      }
    } catch ( NumberFormatException nfe) {
      _vLineInfos.clear();  // void Vector
      _bIgnoreFirstSetCall = false;
      nfe.printStackTrace();
    } catch (NoSuchElementException nsee) {
      _bIgnoreFirstSetCall = false;
      _vLineInfos.clear(); // void Vector
      nsee.printStackTrace();
    }
    return;
  }

  //=====================================================================================================================
  /**
  * Encodes the text string to a primitive one
  * @return a string of primitive values delimited by white space
  */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append( _txtBnds.x );
    sb.append(" ");
    sb.append( _txtBnds.y );
    sb.append(" ");
    sb.append( _txtBnds.width );
    sb.append(" ");
    sb.append( _txtBnds.height );
    Object[] objs = _vLineInfos.toArray();
    TextLineInfo tli = null;
    TextRunInfo  tri = null;
    for ( int i = 0; i < objs.length; i++ ) {
      tli = (TextLineInfo)objs[i];
      Object[] objs2 = tli.vRunInfos.toArray();
      sb.append(" | ");
      sb.append( tli.x );
      sb.append(" ");
      sb.append( tli.y );
      for ( int j = 0; j < objs2.length; j++ ) {
        tri = (TextRunInfo)objs2[j];
        // Empty and transparent runs are not written, so a decoded copy lacks them. A line is
        // written even when all of its runs are skipped.
        if ( tri.bEmpty || tri.txtColor.isTransparent() ) continue;
        sb.append(" / ");
        sb.append( tri.x );
        sb.append(" ");
        sb.append( tri.y );
        sb.append(" ");
        sb.append(tri.txtColor.toString());

        PathIterator pi = tri.txtShape.getPathIterator(null);
        sb.append(" ");
        sb.append( pi.getWindingRule() );
        float[] coords = new float[6];
        int ptCnt = 0;
        while (!pi.isDone()) {
          int type = pi.currentSegment(coords);
          pi.next();
          // ptCnt is the number of x-y pairs in coords for the segment type. For example, a quad
          // segment writes " Q x1 y1 x2 y2".
          switch (type) {
            case PathIterator.SEG_MOVETO : sb.append(" M"); ptCnt = 1; break;
            case PathIterator.SEG_LINETO : sb.append(" L"); ptCnt = 1; break;
            case PathIterator.SEG_QUADTO : sb.append(" Q"); ptCnt = 2; break;
            case PathIterator.SEG_CUBICTO : sb.append(" C"); ptCnt = 3; break;
            case PathIterator.SEG_CLOSE : sb.append(" Z"); ptCnt = 0; break;
          }
          for ( int k = 0; k < ptCnt; k++ ) {
            sb.append(" ");
            sb.append( coords[2*k] );
            sb.append(" ");
            sb.append( coords[2*k+1] );
          }
        }
      }
    }
    String rc = sb.toString();
    sb = null;
    return rc;
  }

  //=====================================================================================================================
  /**
  * Gets the 2D Bounds wrt this object
  * @return the Bounds object
  */
  public Rectangle2D.Float getBounds2D() { return (Rectangle2D.Float)_txtBnds.clone(); }

  //=====================================================================================================================
  /**
  * Gets the Vector of contained line objects
  * @return the Vector of LineInfo objects
  */
  public Vector getLineInfos() {
    // This is the live vector, so changes made by the caller affect drawing and encoding.
    return _vLineInfos;
  }

  //=====================================================================================================================
  /**
  * Draws the full content
  * precondition The graphics contect has been translated to the object's position
  * @param g2 the Graphics2D object
  */
  public void drawText(Graphics2D g2) {
    Object[] objs = _vLineInfos.toArray();
    TextLineInfo tli = null;
    TextRunInfo tri = null;
    for ( int i = 0; i < objs.length; i++ ) {
      tli = (TextLineInfo)objs[i];
      Object[] objs2 = tli.vRunInfos.toArray();
      // Each translate is undone in reverse order, so g2's transform is unchanged afterwards. Its
      // color is left as the last drawn run's color.
      g2.translate(tli.x,tli.y);
      for ( int j = 0; j < objs2.length; j++ ) {
        tri = (TextRunInfo)objs2[j];
        if ( tri.bEmpty || tri.txtColor.isTransparent() ) continue;
        g2.translate(tri.x,tri.y);
        g2.setColor(tri.txtColor);
        if (_bDrawAsShape) g2.fill(tri.txtShape);
        else               tri.tl.draw(g2, 0.0f, 0.0f);
        g2.translate(-tri.x,-tri.y);
      }
      g2.translate(-tli.x,-tli.y);
    }
  }

  //=====================================================================================================================
  /**
  * Draws the highlighted area (if exists)
  * precondition The graphics contect has been translated to the object's position
  * @param g2 the Graphics2D object
  */
  public void drawHighlight(Graphics2D g2) {
    Object[] objs = _vLineInfos.toArray();
    TextLineInfo tli = null;
    for ( int i = 0; i < objs.length; i++ ) {
      tli = (TextLineInfo)objs[i];
      if ( tli.txtHighlight == null ) continue;
      g2.translate(tli.x,tli.y);
      // This uses g2's current paint, so the caller sets the highlight color first.
      g2.fill(tli.txtHighlight);
      g2.translate(-tli.x,-tli.y);
    }
  }

  //=====================================================================================================================
  /**
  * Draw a simple Left-to-Right/Right-To Left caret at the cursor index
  * precondition The graphics contect has been translated to the object's position
  * @param g2 the Graphics2D object
  * @param cursorIndex the index of char to display after
  */
  public void drawCursor(Graphics2D g2, int cursorIndex) {
    // No layouts exist before an analysis, so no caret can be drawn.
    if ( !_bLIExists ) return;
    Object[] objs = _vLineInfos.toArray();
    TextLineInfo tli = null;
    TextRunInfo tri = null;
    for ( int i = 0; i < objs.length; i++ ) {
      tli = (TextLineInfo)objs[i];
      Object[] objs2 = tli.vRunInfos.toArray();
      for ( int j = 0; j < objs2.length; j++ ) {
        tri = (TextRunInfo)objs2[j];
        // Both run ends are inclusive, so a cursor on a boundary between runs is drawn in the
        // earlier run.
        if ( !(cursorIndex >= tri.sIndex && cursorIndex <= tri.sIndex+tri.sLen) ) continue;
        g2.translate(tli.x,tli.y);
        g2.translate(tri.x,tri.y);
        Shape[] shapes = tri.tl_NI.getCaretShapes(cursorIndex-tri.sIndex);
        g2.setColor(Color.darkGray);
        // The strong caret is drawn dark gray. A weak caret exists only at a direction boundary
        // and is drawn red.
        g2.draw(shapes[0]);
        if ( shapes[1] != null ) {
          g2.setColor(Color.red);
          g2.draw(shapes[1]);
        }
        g2.translate(-tri.x,-tri.y);
        g2.translate(-tli.x,-tli.y);
        return;
      }
    }
  }
  
  //=====================================================================================================================
  /**
  * Sets the new data and performs a Text Analysis<br>
  * Any change is a glabal change, and recomputation if needed
  * @param text the new text
  * @param styles the new LocalStyleInfo object states
  * @param fontName the default font name
  * @param fontColor the default foreground font color
  * @param fontStyle the default font style
  * @param fontSize the default font size
  * @param horAlign the horizontal alignment wrt to background box
  * @param start the start of highlighted text
  * @param end the end of highlighted text
  * @return true if someone of the params has changed
  */
  public boolean setValues( String text, Vector styles, String fontName, ExtColor fontColor, int fontStyle, int fontSize, int horAlign, int start, int end ) {
    boolean bTotal  = false;
    boolean bPartial = false;
    Object[] objs = null;
    Object[] objs2 = null;

    // Call Text Analysis ONLY if necessary (THERE HAS TO BE one param that can determine change from previous state
    if ( _bIgnoreFirstSetCall ) { _bIgnoreFirstSetCall = false; return false; }
    // The font name and color are compared by reference, so an equal but distinct object still
    // causes a full recomputation. A style count that differs from the stored one also does.
    if ( !_bLIExists || !_sText.equals(text) || _sfontName != fontName || _ifontStyle != fontStyle || _ifontSize != fontSize || _cfontColor != fontColor || _vStyles.size() != (styles == null ? 0 : styles.size()) ) bTotal = true;
    else { // the Vector size hints a possible change - let's find it
      objs  = (styles == null ? new Object[0] : styles.toArray());
      objs2 = _vStyles.toArray();
      // The sizes match here, so objs2 has as many entries as objs and the element-wise compare
      // stays in range.
      for ( int i = 0; i < objs.length; i++ ) if ( !((LocalStyleInfo)objs[i]).equals((LocalStyleInfo)objs2[i]) ) { bTotal = true; break; }
    }
    // Alignment and selection changes are cheap. They only reposition lines or recompute highlight
    // rectangles and keep the layouts.
    if (!bTotal) {
      if (_iHorAlign != horAlign)    { bPartial = true; _iHorAlign = horAlign; computeAlignmentPos(); }
      if ( _iStart != start || _iEnd != end ) { 
        _iStart = start; 
        _iEnd = end;
        computeHighlights();
        bPartial = true; 
      }
    }
    
    // If something has changed, then selectively update (present values coming from method params)
    if (bTotal) {
      _sfontName  = fontName;
      _ifontStyle = fontStyle;
      _ifontSize  = fontSize;
      _cfontColor = fontColor;
      _iHorAlign  = horAlign;
      _iStart     = start;
      _iEnd       = end;
      _sText      = text;
      _vStyles.clear();
      if (styles != null ) _vStyles.addAll(styles);
      // computeTextInfo also recomputes highlights and alignment from the fields set above.
      computeTextInfo();
    }
    // True if either a full or a partial update happened.
    return (bTotal|bPartial);
  }

  //=====================================================================================================================
  // An object representing one font run for the same text information
  public class TextRunInfo {
    public double x = 0.0, y = 0.0;       // The x-y of the run - wrt to the line 
    public String s;                      // Text string
    public int sIndex;                    // The real index wrt the entire string
    public int sLen;                      // Output string length (excluding EOLNs)
    public boolean bEmpty;                // True when the run holds only white space
    public TextLayout tl;                 // The text layout object
    public TextLayout tl_NI;              // The text layout object - NO ITALICS
    public ExtColor   txtColor;           // The text color
    public Shape      txtShape = null;    // The text shape to fill
    public Rectangle2D.Double txtBounds = new Rectangle2D.Double(); // The text bounds wrt to the line
  }

  // ===================================================================================================================
  // An object representing one content line
  public class TextLineInfo {
    public double x, y;                   // The x-y of the line - wrt to the container 
    public Vector vRunInfos = new Vector(1);  // Runs wrt this line (one run = one all-equal attrs set of chars)
    public Rectangle2D.Double lineBounds = new Rectangle2D.Double(); // The line bounds (relative to the object's orign)
    public Rectangle2D.Double txtHighlight = null;        // The text area to high light
  }

  protected boolean _bLIExists = false;         // At least one LineInfo has been computed
  protected boolean _bIgnoreFirstSetCall = true;     // Skips the first setValues call after building from a string
  protected Vector  _vLineInfos = new Vector(3);// Contains the line info objects
  protected int     _iHorAlign = 2;           // Horizontal alignment wrt to background box
  protected int     _iStart = -1;             // Start to draw highlighted
  protected int     _iEnd = 0;                // End to draw highlighted
  protected String  _sText = "";              // The text to operate subject to content control
  protected Vector  _vStyles = new Vector(2); // Styles vector wrt the object
  protected String  _sfontName = "Veranda";   // Default
  protected int     _ifontStyle = Font.PLAIN; // Default
  protected int     _ifontSize = 10;          // Default
  protected ExtColor _cfontColor = new ExtColor( Color.black );// Default
  protected Rectangle2D.Float _txtBnds = new Rectangle2D.Float(); // Bounds of all output wrt location (0,0), takes into account line and run adjustments
  public static final char EOLN = '\n';       // EOL Indicator

  // Cache a general FontRenderContext
  private static FontRenderContext _fontContext = new FontRenderContext(new AffineTransform(),true,true); // for antialiasing

  //=====================================================================================================================
  // Accesses text aspects

  protected void computeTextInfo() {
    // Only the BOLD and ITALIC bits of the style are kept.
    Font font = new Font(_sfontName, (_ifontStyle & Font.BOLD) | (_ifontStyle & Font.ITALIC), _ifontSize);
    Map attrMapWithItalics = font.getAttributes();
    Map attrMapNoItalics = attrMapWithItalics;          // same map unless the font is italic
    if ( font.isItalic() ) {
      attrMapNoItalics = new Font( font.getName(), (font.isBold() ? Font.BOLD : 0) , font.getSize()).getAttributes();
    }
    _vLineInfos.clear();                // void Vector
    Object[] objs = null;
    TextLineInfo newLineInfo = null;
    TextRunInfo  newRunInfo = null;
    AttributedString as = null;
    AttributedCharacterIterator aci = null;
    Area runTotal = new Area();         // The total of glyphs in the entire text (all lines)
    Rectangle2D.Double lineBndsClnd = new Rectangle2D.Double();
    double objXPos = 0.0;

    double lineBoundsY = 0.0;           // The y of the next line start - continuous update for each new line
    int eolIndex = -1;                  // End-Of-Line indicator index
    int i = 0;                          // Local
    boolean bFirst = true;              // The first line takes its ascent from the glyph bounds
    boolean bDone = false;              // Flag to exit text analysis
    double maxObjWidth = 0.0;    
    int lineLen = 0;
    int startRun = 0;
    int limit = 0;
    int startIndex = -1;
    while ( !bDone ) {
      startIndex = eolIndex+1;          // Start of line = 0
      if ( -1 == (eolIndex = _sText.indexOf(EOLN, startIndex)) ) { // no eol found - end of data
        bDone = true;
        eolIndex = _sText.length();
      }
      newLineInfo = new TextLineInfo();

      // Touch up the chars of each line - simulate a blank char
      String sPaintMe = _sText.substring(startIndex, eolIndex), sPaintMeWILOACHAR = sPaintMe;
      lineLen = sPaintMe.length();
      // TextLayout cannot be built from an empty string. A blank line is laid out as underscores
      // of the same length, with at least one. For example, "" becomes "_" with lineLen 1, and "
      // " becomes "___" with lineLen 3.
      if ( sPaintMe.trim().length() <= 0 ) {
        for ( i = 1, sPaintMeWILOACHAR = "_" ; i < lineLen; i++ ) sPaintMeWILOACHAR = sPaintMeWILOACHAR + "_";
        lineLen = i;
      }
      as = new AttributedString(sPaintMeWILOACHAR, attrMapWithItalics);
      // The newLine always has the default font color value
      as.addAttribute(TextAttribute.FOREGROUND, _cfontColor, 0, lineLen);

      // Possible style overrides father attributes
      if (_vStyles != null && !_vStyles.isEmpty() ) {
        objs = _vStyles.toArray();
        LocalStyleInfo lsi;
        for ( i = 0; i < objs.length; i++ ) {
          lsi = ((LocalStyleInfo)objs[i]);
          if (lsi._attrib == null || lsi._value == null) continue;
          // Style indexes refer to the whole text, with _startIndex inclusive and _endIndex
          // exclusive, and are converted to line-relative offsets. For a line starting at 10 with
          // 5 chars and a style spanning 12 to 20, the attribute covers offsets 2 to 5.
          if ( lsi._startIndex <= startIndex+lineLen-1 && lsi._endIndex > startIndex ) {
            if ( lsi._startIndex <= startIndex && lsi._endIndex >= startIndex+lineLen ) { // the style covers all the line
              startRun = 0; limit = lineLen;
            } else {
              if ( lsi._startIndex <= startIndex ) startRun = 0;
              else startRun = lsi._startIndex-startIndex;
              if ( lsi._endIndex >= startIndex+lineLen ) limit = lineLen;
              else limit = lsi._endIndex-startIndex;
            }
            as.addAttribute(lsi._attrib, lsi._value, startRun, limit);
          }
        }
      }

      double lineAscent = 0.0;
      double lineDescent = 0.0;

      // Start analyzing for Runs - the first one may not be starting with the eol char. The first line is treated differently
      aci = as.getIterator();
      startRun = 0;
      limit = 0;
      newLineInfo.x = 0.0;
      Map runAttrs = null, runAttrsNI = null;
      while ( aci.current() != CharacterIterator.DONE) {
        runAttrs = aci.getAttributes();
        runAttrsNI = runAttrs;
        // On the Mac, the caret/highlight layout is built without the italic posture
        if ( SysUtils.currentOS() == SysUtils.OS_MAC && runAttrsNI.containsKey(TextAttribute.POSTURE) ) {
          Object obj = runAttrsNI.get(TextAttribute.POSTURE);
          if ( obj instanceof Float && ((Float)obj).floatValue() != 0.0f ) {
            runAttrsNI = new HashMap(runAttrs);
            runAttrsNI.remove( TextAttribute.POSTURE );               // Cut off the POSTURE attribute NO ITALICS
          }
        }
        limit = aci.getRunLimit();
        newRunInfo = new TextRunInfo();
        newRunInfo.txtColor = (ExtColor) runAttrs.get(TextAttribute.FOREGROUND);
        // The run text comes from the real line, clipped to its length, so a blank line gives an
        // empty string while its layout used the underscores.
        newRunInfo.s = sPaintMe.substring(startRun, (limit > sPaintMe.length() ? sPaintMe.length() : limit) );
        newRunInfo.bEmpty = (newRunInfo.s.trim().length() <= 0);
        newRunInfo.sLen = newRunInfo.s.length();
        newRunInfo.sIndex = startIndex+startRun;
        if (newRunInfo.bEmpty ) {
          // A trailing underscore gives the layout a glyph. The x of its highlight equals the
          // advance of the whitespace, which becomes the run width starting at 0, and the run is
          // filled as that rectangle.
          newRunInfo.tl = new TextLayout(newRunInfo.s + "_", runAttrs, _fontContext);
          // for run info without Italics
          if (runAttrsNI==runAttrs) newRunInfo.tl_NI = newRunInfo.tl;
          else newRunInfo.tl_NI = new TextLayout(newRunInfo.s + "_", runAttrsNI, _fontContext);

          newRunInfo.txtShape = newRunInfo.tl.getLogicalHighlightShape(newRunInfo.sLen, newRunInfo.sLen+1);
          newRunInfo.txtBounds.setFrame(newRunInfo.txtShape.getBounds2D());
          newRunInfo.txtBounds.width = newRunInfo.txtBounds.x;
          newRunInfo.txtBounds.x = 0;
          newRunInfo.txtShape = newRunInfo.txtBounds;
        } else {
          newRunInfo.tl = new TextLayout(newRunInfo.s, runAttrs, _fontContext);
          // for run info without Italics 
          if (runAttrsNI==runAttrs) newRunInfo.tl_NI = newRunInfo.tl;
          else newRunInfo.tl_NI = new TextLayout(newRunInfo.s, runAttrsNI, _fontContext);
          newRunInfo.txtShape = newRunInfo.tl.getOutline(null);
          // The width comes from the logical advance without italics. The y and height come from
          // the drawn outline, and the box is widened if the outline extends left of the advance
          // or is wider than it.
          newRunInfo.txtBounds.setFrame( newRunInfo.tl_NI.getLogicalHighlightShape(0,newRunInfo.s.length()).getBounds2D() );
          Rectangle2D rc = newRunInfo.txtShape.getBounds2D();
          newRunInfo.txtBounds.y = rc.getY();
          newRunInfo.txtBounds.height = rc.getHeight();
          if ( rc.getX() < newRunInfo.txtBounds.x ) {
            newRunInfo.txtBounds.width += newRunInfo.txtBounds.x - rc.getX();
            newRunInfo.txtBounds.x = rc.getX();
          }
          if ( rc.getWidth() > newRunInfo.txtBounds.width ) newRunInfo.txtBounds.width = rc.getWidth();
        }
        newLineInfo.vRunInfos.add(newRunInfo);

        newLineInfo.lineBounds.width += newRunInfo.txtBounds.width;
        // Compute the highest component of the line bottom-top
        if ( bFirst ) { if ( lineAscent < (-newRunInfo.txtBounds.y) ) lineAscent = -newRunInfo.txtBounds.y; }
        else { if ( lineAscent < newRunInfo.tl.getAscent() ) lineAscent = newRunInfo.tl.getAscent(); }
        // Compute the highest component of the line bottom-bottom
        if ( lineDescent < newRunInfo.tl.getDescent() + newRunInfo.tl.getLeading() ) lineDescent = newRunInfo.tl.getDescent() + newRunInfo.tl.getLeading();

        startRun = limit;
        aci.setIndex(limit);
      }
      // Update the line bounds NOW !
      newLineInfo.lineBounds.y = lineBoundsY;
      newLineInfo.lineBounds.height = lineAscent+lineDescent;
      if ( bFirst ) bFirst = false;
      // The line's y is its baseline, and the next line starts below the descent.
      lineBoundsY += lineAscent;          // this is the y of the line
      newLineInfo.y = lineBoundsY;        // set the line bounds Y after ascent from begin of line
      lineBoundsY += lineDescent;         // this is the y offset of the next line

      objs = newLineInfo.vRunInfos.toArray();
      objXPos = 0.0;
      lineBndsClnd = new Rectangle2D.Double();
      for ( i = 0; i < objs.length; i++ ) {
        newRunInfo = (TextRunInfo)objs[i];
        // Run boxes move from baseline-relative to object-relative coordinates. Run y itself stays
        // 0, relative to the line baseline.
        newRunInfo.txtBounds.y += newLineInfo.y;
        // Update the x wrt the line begin
        
        if ( newRunInfo.tl.isLeftToRight() ) {
          newRunInfo.x = newRunInfo.txtBounds.x += objXPos;
          objXPos = newRunInfo.txtBounds.x+newRunInfo.txtBounds.width;

        } else {
          objXPos += newRunInfo.txtBounds.width;
          newRunInfo.x = newRunInfo.txtBounds.x += (newLineInfo.lineBounds.width - objXPos);
        }

        lineBndsClnd.setFrame(newRunInfo.txtBounds);
        // Area drops zero-sized rectangles, so whitespace or empty runs get a small size to still
        // count toward the text bounds.
        if ( lineBndsClnd.width <= 0.0 ) lineBndsClnd.width = 0.1; // Always have a minimum width
        if ( lineBndsClnd.height <= 0.0 ) lineBndsClnd.height = 0.1; // Always have a minimum height
        runTotal.add( new Area(lineBndsClnd) );    // updates the total bounds
      }
      if (newLineInfo.lineBounds.width > maxObjWidth) maxObjWidth = newLineInfo.lineBounds.width;
      // Add the updated line info to the lineList
      _vLineInfos.addElement( newLineInfo ); // Line bounds update now
      newLineInfo = null;
    } // end while
    // The bounds are the union of all run boxes. Highlights and alignment need the final run
    // positions and this width, so they come after.
    _txtBnds.setFrame( runTotal.getBounds2D() );
    _bLIExists = true;    
    computeHighlights();
    computeAlignmentPos();
  }

  //=====================================================================================================================
  // Computes the highlight rectangle of each line from the selection range
  public void computeHighlights() {
    int posEnd = _iEnd;
    int posStart = _iStart;
    // A reversed selection is swapped. For example, start 7 and end 3 is treated as 3 to 7.
    if (posEnd >= 0 && posStart > posEnd) { int posTmp = posEnd; posEnd = posStart; posStart = posTmp; }  // move values
    Object[] objs = _vLineInfos.toArray();
    TextLineInfo tli = null;
    TextRunInfo tri = null;
    int i, j, ls = 0, le = 0;    // start and end within the line segment - if any
    Rectangle2D.Double rc = null, newRc =  new Rectangle2D.Double();
    for ( i = 0; i < objs.length; i++ ) {
      tli = (TextLineInfo)objs[i];
      Object[] objs2 = tli.vRunInfos.toArray();
      rc = null;
      for ( j = 0; j < objs2.length; j++ ) {
        tri = (TextRunInfo)objs2[j];
        // A negative start means no selection, so every line's highlight becomes null.
        if (posStart < 0) continue;
        // Both ends are inclusive, so a run touching the selection only at its boundary still
        // contributes.
        if ( tri.sIndex > posEnd || tri.sIndex+tri.sLen < posStart ) continue;
        ls = (posStart  > tri.sIndex ? posStart - tri.sIndex : 0 );
        le = (posEnd > tri.sIndex+tri.sLen ? tri.sLen : posEnd - tri.sIndex );
        // A zero-length run highlights the placeholder underscore of its layout.
        if ( tri.sLen == 0 ) { ls = 0; le = 1; }
        newRc.setFrame( tri.tl_NI.getLogicalHighlightShape(ls,le).getBounds2D() );
        // offset wrt to run pos
        newRc.x += tri.x;
        newRc.y += tri.y;
        if ( rc == null ) {
          rc = new Rectangle2D.Double();
          rc.setFrame(newRc);
        } else {
          Rectangle2D.union(rc, newRc, rc);
        }
      }
      // A line with no overlapping run gets null, which clears its previous highlight.
      tli.txtHighlight = rc; // This updates the highlight even when null!!
    }
  }

  //=====================================================================================================================
  // Updates each line start position on horizontal alignment (class alignment box accounted)
  public void computeAlignmentPos() {
    Object[] objs = _vLineInfos.toArray();
    TextLineInfo tli = null;
    double x = 0;
    for ( int i = 0; i < objs.length; i++ ) {
      tli = (TextLineInfo)objs[i];
      switch (_iHorAlign) {
        // Codes 1 and 3 center and right-align within the total text width, and all other codes,
        // including the default 2, left-align. For a width of 100 and a line of 60, the line x is
        // 20 centered and 40 right-aligned.
        case 1:  x = (_txtBnds.width - tli.lineBounds.width)/2; break; // centered
        case 3:  x = (_txtBnds.width - tli.lineBounds.width);   break; // right aligned
        default: x = 0.0; break;
      }
      tli.x = x;
    }
  }

  //=====================================================================================================================
  // mini overrides
  public static void setDrawAsShape(boolean draw) { _bDrawAsShape = draw; } // general static override
  protected static boolean _bDrawAsShape = true;

}
