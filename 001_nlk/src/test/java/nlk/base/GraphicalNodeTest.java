/*
 * Exercises graphical concept nodes on a concept map drawn into an off-screen 400×300 ARGB image,
 * so no display is needed. Each test places nodes with the concept helper and may change their
 * style sheet. It then lays them out with computeGraphicalData and checks geometry, caret
 * movement, text styles, or what a copy or a serialized map keeps. JUnit makes a new instance per
 * test, so the map, its graphical container and the drawing context never carry state between
 * tests.
 */
package nlk.base;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

public class GraphicalNodeTest
{
    private ConceptMap cm = new ConceptMap();
    private GraphicalConceptMap gcm = new GraphicalConceptMap(cm);
    private DrawingContext dc = new DrawingContext(
            new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB).createGraphics(), null);

    /**
     * Adds a node for a new concept at the given position to the shared graphical map, so
     * connections between helper nodes can be looked up through it.
     */
    private GraphicalConcept concept(String label, int x, int y) throws Exception
    {
        GraphicalConcept gc = new GraphicalConcept(new Concept(label));
        gc.setX(x);
        gc.setY(y);
        gcm.addGraphicalEntity(gc);
        return gc;
    }

    @Test
    public void mapWithNodeSurvivesSerialization() throws Exception
    {
        GraphicalConcept gc = concept("Hello\nWorld", 120, 80);
        gc.setWidth(150);
        // Input width and height, read back with getInputWidth and getInputHeight after the round
        // trip.
        gc.setHeight(60);
        Vector styles = new Vector();
        // Style ranges end exclusive: 0 to 5 makes "Hello" bold and 6 to 11 colours "World" red,
        // index 5 being the newline.
        styles.add(new LocalStyleInfo(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, 5));
        styles.add(new LocalStyleInfo(TextAttribute.FOREGROUND, Color.red, 6, 11));
        gc.setLocalStyles(styles);
        GraphicalLinkingPhrase gl = new GraphicalLinkingPhrase(new LinkingPhrase("is"));
        gcm.addGraphicalEntity(gl);
        gcm.addGraphicalEntity(new GraphicalConnection(new Connection(gc.getNodeRef(), gl.getNodeRef())));

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Only the concept map is written. The graphical node is then looked up in the restored
        // map by its id, so it travels with the map.
        new ObjectOutputStream(bo).writeObject(cm);
        ConceptMap cm2 = (ConceptMap) new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();

        GraphicalConcept gc2 = (GraphicalConcept) cm2.getEntity(gc.getId());
        assertEquals(120, gc2.getX());
        assertEquals(80, gc2.getY());
        assertEquals(150, gc2.getInputWidth());
        assertEquals(60, gc2.getInputHeight());
        assertEquals("Hello\nWorld", gc2.getNodeLabel());
        // Serialization keeps shared references, so the node's concept must be the very object the
        // restored map holds under that id.
        assertSame(cm2.getConceptRef(gc.getNodeRef().getId()), gc2.getConceptRef());
        assertEquals(gcm.getId(), gc2.getGraphicalContainerId());
        Enumeration e = gc2.getLocalStyles();
        LocalStyleInfo bold = (LocalStyleInfo) e.nextElement(), red = (LocalStyleInfo) e.nextElement();
        assertEquals(styles.get(0).toString(), bold.toString());
        assertSame(TextAttribute.FOREGROUND, red._attrib);
        // The plain Color comes back wrapped as an ExtColor.
        assertEquals(new ExtColor(Color.red), red._value);
        // The connection to the linking phrase is still found from the restored node.
        assertEquals(1, gc2.getAllVisibleCons(gc2.getGraphicalContainerId()).size());
        // the restored node lays out and draws
        DrawingContext dc2 = new DrawingContext(dc.graphics, null);
        gc2.drawEntity(dc2);
        // Drawing lays the node out, and its bounds are at least the 150-pixel input width.
        assertTrue(gc2.getBounds(dc2).width >= 150);
    }

    @Test
    public void clickOnTextGivesCaretIndexInOvalNode() throws Exception
    {
        GraphicalConcept gc = concept("a fairly long label", 200, 100);
        StyleSheet ss = new StyleSheet();
        // A border shape set through the style sheet; the test treats this node as the oval one.
        ss.put("nlk.base.graphicalconcept.border.shape", Integer.valueOf(3));
        gc.modifyStyles(ss, false);
        gc.computeGraphicalData(dc);
        // Round trip: a point 1 pixel inside the left edge of character 8's box, at half its
        // height, must map back to position 8.
        Rectangle r = gc.getBoundsOfTextPos(dc, 8);
        assertEquals(8, gc.getTextPosFromPoint(dc, new Point(r.x + 1, r.y + r.height / 2)));
    }

    @Test
    public void nodeWithoutTextLaysOut() throws Exception
    {
        GraphicalConcept gc = concept("hidden", 50, 50);
        StyleSheet ss = new StyleSheet();
        // A text drawing mode set through the style sheet. The node must still lay out to a width
        // of at least 5 pixels.
        ss.put("nlk.base.graphicalconcept.text.drawing_mode", Integer.valueOf(3));
        gc.modifyStyles(ss, false);
        gc.computeGraphicalData(dc);
        assertTrue(gc.getWidth() >= 5);
    }

    @Test
    public void copyKeepsSourceLayoutAndOwnsItsTextHandler() throws Exception
    {
        GraphicalConcept gc = concept("copy me", 60, 60);
        gc.computeGraphicalData(dc);
        // The source keeps its text handler and computed flag. The copy has neither, and gets its
        // own concept object with the same label.
        GraphicalConcept copy = (GraphicalConcept) gc.copyForGUICutCopyPaste(null);
        assertNotNull(gc._tdh);
        assertTrue(gc._bGraphicsComputed);
        assertNull(copy._tdh);
        assertFalse(copy._bGraphicsComputed);
        assertNotSame(gc.getConceptRef(), copy.getConceptRef());
        assertEquals("copy me", copy.getNodeLabel());
    }

    @Test
    public void outgoingConnectionsFoundWithoutContainerId() throws Exception
    {
        GraphicalConcept a = concept("a", 10, 10), b = concept("b", 200, 10);
        gcm.addGraphicalEntity(new GraphicalConnection(new Connection(a.getNodeRef(), b.getNodeRef())));
        // With a null container id, the connection leaving a is still counted.
        assertEquals(1, a.getAllVisibleCons(null).size());
    }

    @Test
    public void sideResourceGroupIsCentredOnTheFrame() throws Exception
    {
        GraphicalConcept gc = concept("node with a group", 150, 100);
        StyleSheet ss = new StyleSheet();
        ss.put("nlk.base.graphicalconcept.border.shape", Integer.valueOf(3));
        gc.modifyStyles(ss, false);
        // A resource group attached to the node, then given a placement through its own style key.
        GraphicalResourceGroup grg = new GraphicalResourceGroup(new ResourceGroup(gc.getNodeRef(), new MIMEType("image/gif")));
        gcm.addGraphicalEntity(grg);
        StyleSheet left = new StyleSheet();
        left.put("nlk.base.graphicalresourcegroup.placement", Integer.valueOf(2));
        grg.modifyStyles(left, false);
        gc.computeGraphicalData(dc);
        // After the node's layout, the vertical centres must agree within 1 pixel.
        assertEquals(gc.getBounds(dc).getCenterY(), grg.getBounds2D(dc).getCenterY(), 1.0);
    }

    @Test
    public void wordLeftFromSecondLineAfterOneCharacterLine() throws Exception
    {
        GraphicalConcept gc = concept("a\nb", 50, 50);
        // In "a\nb", position 2 is the start of the second line. One word left crosses the newline
        // to the start of "a" at 0.
        gc.setCursorPos(2);
        gc.MoveLeftOneWord();
        assertEquals(0, gc.getCursorPos());
    }

    @Test
    public void removingTextAcrossAStyleEndOrStartKeepsTheStyleOnItsCharacters() throws Exception
    {
        GraphicalConcept gc = concept("abcdefgh", 50, 50);
        Vector styles = new Vector();
        styles.add(new LocalStyleInfo(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, 0, 4));
        styles.add(new LocalStyleInfo(TextAttribute.FOREGROUND, new ExtColor(Color.red), 6, 8));
        gc.setLocalStyles(styles);
        gc.removeText(2, 3); // "cde": "abfgh", bold on "ab", red on "gh"
        gc.removeText(1, 3); // "bfg": "ah", red on "h"
        Enumeration e = gc.getLocalStyles();
        LocalStyleInfo bold = (LocalStyleInfo) e.nextElement(), red = (LocalStyleInfo) e.nextElement();
        // End indices are exclusive: in "ah", bold spans [0,1), the "a", and red spans [1,2), the
        // "h".
        assertEquals(0, bold._startIndex);
        assertEquals(1, bold._endIndex);
        assertEquals(1, red._startIndex);
        assertEquals(2, red._endIndex);
    }

    @Test
    public void drawsWithoutABorderColour() throws Exception
    {
        GraphicalConcept gc = concept("no line colour", 50, 50);
        // Removing line.color leaves no border colour in the styles passed to layout and drawing.
        // The test only requires that both finish with a positive width.
        java.util.HashMap styles = gc.getStyles();
        styles.remove("line.color");
        gc.computeGraphicalData(dc, styles);
        gc.drawEntity(dc);
        assertTrue(gc.getWidth() > 0);
    }
}
