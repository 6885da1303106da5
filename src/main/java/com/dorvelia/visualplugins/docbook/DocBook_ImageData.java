/*
 * Renders a DocBook image element inside a Swing text view, with the style properties in props
 * deciding which XML attributes give the image's location and size. A new view starts in the
 * loading state, sized to the larger placeholder icon or to width and height attributes. While it
 * is loading, painting calls loadImage, which finds the file from a direct attribute or a DTD
 * entity's system id and queues its stream. bytesReady builds and scales the icon, stores its size
 * and moves to the loaded or not-found state, and paint, the span methods and hit-testing follow
 * that state. A double click writes a chosen file into the element, and attribute edits reset the
 * view to loading.
 */
package com.dorvelia.visualplugins.docbook;

import com.lunatech.share.css.Value;
import com.lunatech.share.event.CancelException;
import com.lunatech.share.event.XtendedMultipleEvent;
import com.lunatech.share.plugin.PluginView;
import com.lunatech.share.url.FileInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DocBook_ImageData extends PluginView implements MouseListener {
    /**
     * Placeholder icons are static, so every instance shares the two that initDefault loads the
     * first time.
     */
    static ImageIcon notFoundImage=null;
    static ImageIcon loadingImage=null;
    static final boolean DEBUG = false;

    /**
     * Bounds from the most recent paint, which mouseClicked uses to decide whether a double click
     * hit this image.
     */
    protected Rectangle lastalloc;
    protected int height;
    protected int width;

    protected final int LOADING_STATE = 0;
    protected final int LOADED_STATE = 1;
    protected final int NOT_FOUND_STATE = 2;

    protected int state = LOADING_STATE;

    // props should be public and organised in a fixed order
    public static final int FILENAME = 0;
    public static final int ENTITYREF = 1;
    public static final int SCALE = 2;
    public static final int WIDTH = 3;
    public static final int HEIGHT = 4;
    public static final int SCALEFIT = 5;

    /**
     * Style attribute names, indexed by the constants above; the value of each one names the XML
     * attribute that supplies that property.
     */
    public static final String[] props = {
	"x-dorvelia-docbook-imagedata-xml-file-name",
	"x-dorvelia-docbook-imagedata-xml-file-entityref",
	"x-dorvelia-docbook-imagedata-xml-image-scale",
	"x-dorvelia-docbook-imagedata-xml-image-width",
	"x-dorvelia-docbook-imagedata-xml-image-height",
	"x-dorvelia-docbook-imagedata-xml-image-scalefit"
	};
    
    public static final String[] propsName = {
	"Image File",
	"Entity Reference",
	"Scale",
	"Width",
	"Height",
	"Scale to fit"
	};
    
    /**
     * XML attributes used when the style gives no mapping; HEIGHT falls back to "depth", not
     * "height".
     */
    public static final String[] propsDefault = {
	"fileref",
	"entityref",
	"scale",
	"width",
	"depth",
	"scalefit"
	};

    protected ImageIcon loadedImage;

    /**
     * A mapping equal to this marker reads the value from the element's text content instead of an
     * attribute.
     */
    String TEXT_STR = "[Content]";

    public void initDefault(){
	if (notFoundImage == null)
	    notFoundImage = new ImageIcon(getClass().getResource("/images/notfound.gif"));
	if (loadingImage == null)
	    loadingImage = new ImageIcon(getClass().getResource("/images/loading.gif"));
    }


    /**
     * Uses the larger placeholder in each direction, e.g. icons of 20x16 and 30x10 give 30x16, and
     * setSize may then replace either value from attributes.
     */
    protected void initSizes(){
	setState( LOADING_STATE );		

	int maxWidth = Math.max( loadingImage.getIconWidth(), 
				 notFoundImage.getIconWidth() );
	setHeight( Math.max( loadingImage.getIconHeight(), 
			     notFoundImage.getIconHeight() ) ); 
	setWidth( maxWidth );
	setSize();
    }


    /**
     * initDefault must run before initSizes, because initSizes reads the placeholder icon sizes.
     */
    public DocBook_ImageData( Element element) {
	super(element);	
	
	initDefault();

	lastalloc = new Rectangle();

	initSizes();
    }

    /**
     * Returns null for an out-of-range index and the propsDefault entry when the style value is
     * missing or empty; surrounding quotes are removed, so "\"src\"" gives src.
     */
    private String getAttributeNameFor(int property, AttributeSet attrs){
	if (property<0 || property>=props.length) return null;

	Value identifier = (Value)attrs.getAttribute(props[property]);
	if ( identifier != null && identifier.getValueAsString() != null
	     &&  identifier.getValueAsString().length()!=0   ) {
	    String temp = identifier.getValueAsString();
	    if ( temp.startsWith( "\"") && temp.endsWith("\"") )
		temp = temp.substring( 1, temp.length() - 1 );

	    return temp;
	} else {
	    return propsDefault[property];
	}
    }

    //
    // URL retrieval methods
    //
    protected void bytesReady(byte[] bArray) {
	org.w3c.dom.Element el = getDOMElement();
	AttributeSet a = getElement().getAttributes();

	// A null array, or any Throwable while decoding or scaling, ends in NOT_FOUND; loadedImage is
	// replaced only after scaling succeeds.
	if (bArray == null) {
	    setState( NOT_FOUND_STATE );
	} else {
	    try {
		ImageIcon reloadedImage = new ImageIcon(bArray);

		scaleImage(reloadedImage,el,a);

		// Assigned before the state changes, so a paint in LOADED_STATE always has an image to
		// draw.
		loadedImage = reloadedImage;
		setState( LOADED_STATE );

	    } catch (Throwable e) {
		setState( NOT_FOUND_STATE );
	    }
	}

	// Both axes are flagged because scaling can change the width and the height.
	preferenceChanged( null, true, true );
    }

    /**
     * Runs on every paint while the state stays LOADING; it returns early after queuing the
     * stream, and a missing name, a null stream or any exception falls through to NOT_FOUND.
     */
    private void loadImage(){
	org.w3c.dom.Element el = getDOMElement();
	AttributeSet attrs = getElement().getAttributes();
	try {				
	    // get the image
	    String fileName = getFileName(el,attrs);
	    if (fileName != null){
		InputStream is = urlToInputStream(fileName);
		if (is != null){
		    queueByteArray(is);
		    return;
		}
	    }
	} catch (Throwable t){
	}
	setState( NOT_FOUND_STATE );
    }

    /**
     * Size and state are read and written only through these synchronized accessors.
     */
    public synchronized int getHeight() {
	return height;
    }
    
    public synchronized void setHeight(int height) {
	this.height = height;
    }
    
    public synchronized int getWidth() {
	return width;
    }

    public synchronized void setWidth(int width) {
	this.width = width;
    }

    public synchronized void setState(int state){
	this.state = state; 
    }

    public synchronized int getState(){
	return state;
    }

    /**
     * Gives -1 when the attribute is absent, empty or not a plain integer, e.g. "120" gives 120
     * and "120px" gives -1.
     */
    public int getWidthFromAttribute(){
	org.w3c.dom.Element el = getDOMElement();
	AttributeSet attrs = getElement().getAttributes();
	int res = -1;
	String att = getAttributeNameFor(WIDTH,attrs);
	String temp = el.getAttribute(att);
	
	if (temp != null){
	    if (!temp.equals(""))
	    try {
		res = Integer.parseInt(temp);
	    } catch (NumberFormatException nfe){
		;
	    }
	}
	return res;
    }

    /**
     * Same parsing as the width case, with the "depth" attribute as the default name.
     */
    public int getHeightFromAttribute(){
	org.w3c.dom.Element el = getDOMElement();
	AttributeSet attrs = getElement().getAttributes();
	int res = -1;
	String att = getAttributeNameFor(HEIGHT,attrs);
	String temp = el.getAttribute(att);
	
	if (temp != null){
	    if (!temp.equals(""))
	    try {
		res = Integer.parseInt(temp);
	    } catch (NumberFormatException nfe){
		;
	    }
	}
	return res;
    }


    /**
     * A missing scalefit attribute counts as "1"; any other value, such as "0", leaves the
     * placeholder size unchanged.
     */
    protected void setSize(){
	org.w3c.dom.Element el = getDOMElement();
	AttributeSet attrs = getElement().getAttributes();
	String scaled = "1";
	String att = getAttributeNameFor(SCALEFIT,attrs);
	if (el.hasAttribute(att))
	    scaled = el.getAttribute(att);

	if (scaled.equals("1")){
	    // size the image
	    int temp = getWidthFromAttribute();
	    if (temp != -1)
		setWidth(temp);
	    temp = getHeightFromAttribute();
	    if (temp != -1)
		setHeight(temp);
	}
    }

    /**
     * Size hints apply only when scalefit is "1", and a missing hint keeps the natural dimension,
     * so a 200x100 image with width 50 becomes 50x100. A scale percent then acts on the current
     * size, so scale 50 turns that into 25x50 using integer division.
     */
    private void scaleImage(ImageIcon ri, org.w3c.dom.Element el, AttributeSet attrs){
	// size the image
	String scaled = "1";
	String att = getAttributeNameFor(SCALEFIT,attrs);
	if (el.hasAttribute(att))
	    scaled = el.getAttribute(att);

	Image scaledImage = ri.getImage();

	if (scaled.equals("1")){
	    int heightHint = getHeightFromAttribute();
	    int widthHint = getWidthFromAttribute();
	    
	    if (heightHint != -1 || widthHint != -1){
		if (widthHint == -1)
		    scaledImage = scaledImage.getScaledInstance(ri.getIconWidth(),heightHint,Image.SCALE_REPLICATE);
		else if (heightHint == -1)
		    scaledImage = scaledImage.getScaledInstance(widthHint,ri.getIconHeight(),Image.SCALE_REPLICATE);
		else
		    scaledImage = scaledImage.getScaledInstance(widthHint,heightHint,Image.SCALE_REPLICATE);
		ri.setImage(scaledImage);
	    }
	}


	// optionally scale the image
	String percent = getMappedAttributeValue(SCALE, el, attrs);
	if (percent != null && !percent.equals("")) try {
	    int p = Integer.parseInt(percent);
	    
	    ri.setImage(scaledImage.getScaledInstance(
	    ri.getIconWidth()*p/100,	ri.getIconHeight()*p/100,
	    Image.SCALE_REPLICATE));
	} catch (NumberFormatException nfe){
	    // A non-numeric scale is reported and leaves the size-hinted image in place.
	    System.err.println("NaN: " + percent);
	}
	// The view's size always follows the final icon, whatever scaling was applied.
	setHeight(ri.getIconHeight());
	setWidth(ri.getIconWidth());
    }

    /**
     * With the [Content] mapping, a first child that is text or CDATA gives its data, any other
     * child gives null, and no children gives the node name. Otherwise the DOM attribute value is
     * returned, which is "" when it is absent.
     */
    private String getMappedAttributeValue(int property, 
					   org.w3c.dom.Element el,
					   AttributeSet attrs){
	String att = getAttributeNameFor(property,attrs);

	String res=null;		
	if (TEXT_STR.equals(att)){
	    if (el.hasChildNodes()){
		Node textNode=el.getFirstChild();
		if (textNode.getNodeType() == Node.TEXT_NODE ||
		    textNode.getNodeType() == Node.CDATA_SECTION_NODE)
		    res = ((CharacterData)textNode).getData();
	    } else {
		res = el.getNodeName();
	    }
	} else {
	    res = el.getAttribute(att);
	} 
	return res;
    }
    
    /**
     * Loads at once instead of queuing, by passing the stream's bytes straight to bytesReady;
     * failures are printed and the state is left as it was.
     */
    public void prepareBeforeSwitchingMode() {
		try {
			String fileName = getFileName(this.getDOMElement(), this.getAttributes());
			if(fileName != null)
				this.bytesReady(PluginView.inputStreamToByteArray(this.urlToInputStream(fileName)));
		}catch(Exception e) {
			e.printStackTrace();
		}  	
    }
    
    /**
     * A non-empty file attribute wins; otherwise the entityref value is looked up among the
     * document type's entities and that entity's system id is returned, and any missing link gives
     * null.
     */
    private String getFileName(org.w3c.dom.Element el, AttributeSet a){
	String res=getMappedAttributeValue(FILENAME, el, a);

	if (res != null && !res.equals("")) {
	    return res;
	} else if (el != null) {
	    res=getMappedAttributeValue(ENTITYREF, el, a);
	    if (res == null) return null;

	    Document D = el.getOwnerDocument();
	    if (D==null) return null;

	    DocumentType T = D.getDoctype();
	    if (T==null) return null;
	    
	    NamedNodeMap Es = T.getEntities();
	    if (Es == null) return null;
	    
	    Entity ent = (Entity)Es.getNamedItem(res);
	    if (ent == null) return null;
	    return ent.getSystemId();
	}
	return null;
    }

    public boolean allowLeft() { return true; }
    public boolean allowRight() { return true; }

    public boolean hasText() { return false; }

    public String debugPrint(){
	return "Dorvelia DocBook_ImageData: " + loadedImage;
    }

    /**
     * Any attribute change drops the image and returns to LOADING, so the next paint loads the
     * file again.
     */
    public void editUpdate(XtendedMultipleEvent e, Shape allocation, 
			   ViewFactory vf){
	if (e.hasChangedAttributes(getElement())) {
	    loadedImage = null;
	    initSizes();
	    preferenceChanged(null, true, true);
	}
    }
        
    // Paint methods
    public void paintLoading(Graphics g, Rectangle r){
	loadImage();
	g.setColor(Color.black);
	loadingImage.paintIcon(getContainer(),g, r.x, r.y);
	// The outline covers the whole allocation, which may be larger than the placeholder icon.
	g.drawRect(r.x, r.y, r.width, r.height);
    }

    public void paintNotFound(Graphics g, Rectangle r){
	g.setColor(Color.black);
	notFoundImage.paintIcon(getContainer(),g, r.x, r.y);
	g.drawRect(r.x, r.y, r.width, r.height);
    }

    /**
     * Records the allocation before painting; an unknown state is drawn as not found.
     */
    public void paint(Graphics g, Shape shape) {
        Rectangle r = ((shape instanceof Rectangle) ? (Rectangle)shape : shape.getBounds());

        lastalloc.setBounds(r.x, r.y, r.width, r.height);

	switch(getState()){
	case LOADING_STATE:
	    paintLoading(g,r);
	    break;
	case LOADED_STATE:
	    paintImage(g,r);
	    break;
	case NOT_FOUND_STATE:
	default:
	    paintNotFound(g,r);
	    break;
	}
    }

    /**
     * When the allocation is narrower than the image, the left and right edges are drawn with a
     * 10-pixel gap that holds a zigzag crack. For width 61, w1 is 25 and w2 is 26, the right part
     * is aligned to the right edge, and the crack alternates between r.x+27 and r.x+33 every 5
     * pixels.
     */
    public void paintImage(Graphics g, Rectangle r){
	if (r.width < loadedImage.getIconWidth()){
	    // draw as much as possible and add a crack
	    Rectangle oldClip = g.getClipBounds();
	    int w1 = (int)Math.floor( (r.width-10)/2.0f);
	    int w2 = (int)Math.ceil( (r.width-10)/2.0f);
	    
	    Rectangle clip = new Rectangle(r);
	    clip.width=w1;
	    g.setClip(clip.intersection(oldClip));
	    loadedImage.paintIcon(getContainer(), g, r.x, r.y);
	    clip.width=w2;
	    clip.x=r.x+r.width-w2;
	    g.setClip(clip.intersection(oldClip));
	    loadedImage.paintIcon(getContainer(), g, r.x+r.width-loadedImage.getIconWidth(), r.y);
	    g.setClip(oldClip);

	    int x1=r.x + w1 + 2;
	    int x2=r.x + r.width-w2 -2;
	    g.setColor(Color.black);
	    int prevy = r.y;
	    
	    for (int i = r.y; i<r.y+r.height; i+= 5){
		g.drawLine( (prevy%2==0?x1:x2), prevy, (i%2==0?x1:x2), i);
		prevy = i;
	    }
	} else {
	    loadedImage.paintIcon(getContainer(), g, r.x, r.y);
	}
    }

    public float getPreferredSpan(int axis) {
	switch (axis) {
        case View.X_AXIS:
	    return getWidth();
        case View.Y_AXIS:
	    return getHeight();
        default:
	    throw new IllegalArgumentException("Invalid axis: " + axis);
        }
    }

    /**
     * Placeholders cannot shrink, but a loaded image can narrow to 12 pixels (10 + min(2, width)),
     * which is what leads to the cracked drawing in paintImage.
     */
    public float getMinimumSpan(int axis) {
	switch(getState()){
	case LOADING_STATE:
	case NOT_FOUND_STATE:
	    return getPreferredSpan( axis );
	case LOADED_STATE:
	default:
	    switch (axis) {
	    case View.X_AXIS:
		return 10 + Math.min( 2 , getWidth());
	    case View.Y_AXIS:
		return 1f;
	    default:
		throw new IllegalArgumentException("Invalid axis: " + axis);
	    }
	}
    }

    /**
     * Alignment 1.0 on the Y axis lines the image's bottom edge up with the row's alignment line.
     */
    public float getAlignment(int axis) {
	switch (axis) {
	case View.Y_AXIS:
	    return 1.0f;
	default:
	    return super.getAlignment(axis);
	}
    }

    public Shape modelToView(int pos, Shape a, Position.Bias b)throws BadLocationException {
	int p0 = getStartOffset();
	int p1 = getEndOffset();

	// An offset inside the element maps to a zero-width caret at the left edge, and the end
	// offset to one at the right edge. Offsets outside it give null.
	if (pos >= p0 && pos <= p1) {
	    Rectangle r = a.getBounds();
	    if (pos == p1) {
		r.x += r.width;
	    }
	    r.width = 0;
	    return r;
	}
	return null;
    }
    /**
     * A click in the left half maps to the start offset with forward bias and one in the right
     * half to the end offset with backward bias; the shape must be a Rectangle.
     */
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
	Rectangle alloc = (Rectangle) a;
	if (x < alloc.x + (alloc.width / 2)) {
	    bias[0] = Position.Bias.Forward;
	    return getStartOffset();
	}
	bias[0] = Position.Bias.Backward;
	return getEndOffset();
    }

    /**
     * The container this view is registered with as a mouse listener, so reparenting moves the
     * listener and never adds it twice.
     */
    Component lastparent=null;
    public void setParent(View parent) {
	super.setParent(parent);
	if (getContainer() != lastparent){
	    if (lastparent != null)
		lastparent.removeMouseListener(this);
	    
	    lastparent = getContainer();
	    if (getContainer() != null)
		getContainer().addMouseListener(this);
	}
    }

    //
    // Mouse Listener interface
    //
    public void mouseClicked(MouseEvent e) {
	// Ignoring consumed events lets only one image view react to a given double click.
	if (e.isConsumed()) return;

	try {
	    int clicks = e.getClickCount();
	    if (clicks ==2 && lastalloc.contains(e.getPoint()) ) {
		org.w3c.dom.Element el = getDOMElement();
		// Cancelling the dialog throws CancelException, and the event is consumed then too.
		FileInfo fi = getDialogFactory().showOpenDiag("Image loader", "5", null);
		// The chosen file's system id goes into the XML attribute that is currently mapped as the
		// file name.
		el.setAttribute( getAttributeNameFor(FILENAME,
						     getElement().getAttributes()),
				 fi.getSystemID());
		e.consume();
	    }
	} catch (CancelException ce) {
	    e.consume();
	}
    }


    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

}
