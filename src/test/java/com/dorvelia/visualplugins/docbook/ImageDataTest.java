/*
 * Tests the image view's loading, sizing, file choice, painting and hit testing through the
 * example host. Documents come from Host.document, so a 120x80 logo.png lies beside each one.
 * Results are compared as strings of state and size. The dialog factory is static, so it is
 * restored after every test.
 */
package com.dorvelia.visualplugins.docbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvelia.visualplugins.docbook.example.DocBookExample;
import com.lunatech.share.event.CancelException;
import com.lunatech.share.plugin.DialogFactory;
import com.lunatech.share.plugin.PluginView;
import com.lunatech.share.url.FileInfo;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;

import org.junit.After;
import org.junit.Test;

public class ImageDataTest {
    @After
    public void restoreDialogs() {
	// Without this, a replaced factory would carry over into later tests.
	PluginView.setDialogFactory(new DialogFactory());
    }

    private static List<String> sizes(List<DocBook_ImageData> images) {
	// A view that was not found is shown as "not found"; every other view as its state number, a
	// colon and its width x height.
	return images.stream().map(i -> i.getState() == i.NOT_FOUND_STATE ? "not found"
				   : i.getState() + ":" + i.getWidth() + "x" + i.getHeight())
	    .collect(Collectors.toList());
    }

    @Test
    public void showsTheFileSizedByItsAttributes() throws Exception {
	File logo = new File("example/logo.png").getAbsoluteFile();
	File document = Host.document("<imagedata fileref='logo.png'/>"
				      + "<imagedata fileref='" + logo + "'/>"
				      + "<imagedata fileref='" + logo.toURI() + "'/>"
				      + "<imagedata fileref='none.png'/>"
				      + "<imagedata fileref='logo.png' width='60' depth='30'/>"
				      + "<imagedata fileref='logo.png' width='60' scalefit='1'/>"
				      + "<imagedata fileref='logo.png' width='60' depth='30' scalefit='0'/>"
				      + "<imagedata fileref='logo.png' scale='50'/>");
	// The test expects these results. A relative path, an absolute path and a file URI all find
	// the logo, and a missing file is not found. width with depth gives 60x30, while width with
	// scalefit 1 changes only the width, giving 60x80. scalefit 0 keeps the natural size, and
	// scale 50 halves both sides to 60x40.
	assertEquals(List.of("1:120x80", "1:120x80", "1:120x80", "not found", "1:60x30", "1:60x80",
			     "1:120x80", "1:60x40"),
		     sizes(Host.loaded(Host.open(document, 600))));
    }

    @Test
    public void entityrefFindsTheUnparsedEntity() throws Exception {
	// pic is declared in the DTD as an unparsed entity for logo.png.
	File document = Host.document("<imagedata entityref='pic'/>");
	assertEquals(List.of("1:120x80"), sizes(Host.loaded(Host.open(document, 600))));
    }

    @Test
    public void mappedPropertiesAreRead() throws Exception {
	DocBookExample byAttribute = Host.open(Host.document("<imagedata src='logo.png'/>"), 600);
	DocBookExample byContent = Host.open(Host.document("<imagedata>logo.png</imagedata>"), 600);
	Host.onEdt(() -> {
		SimpleAttributeSet src = new SimpleAttributeSet();
		// Two mappings of the file name: one to the src attribute, one to the element's text
		// content.
		src.addAttribute(DocBook_ImageData.props[DocBook_ImageData.FILENAME], "\"src\"");
		byAttribute.applyMapping("imagedata", src);
		SimpleAttributeSet content = new SimpleAttributeSet();
		content.addAttribute(DocBook_ImageData.props[DocBook_ImageData.FILENAME], "[Content]");
		byContent.applyMapping("imagedata", content);
		return null;
	    });
	assertEquals(List.of("1:120x80"), sizes(Host.loaded(byAttribute)));
	assertEquals(List.of("1:120x80"), sizes(Host.loaded(byContent)));
    }

    @Test
    public void doubleClickPicksAnotherFileAndCancelKeepsIt() throws Exception {
	File document = Host.document("<imagedata fileref='logo.png'/>");
	File chosen = new File(document.getParentFile(), "chosen.png");
	ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", chosen);
	DocBookExample example = Host.open(document, 600);
	DocBook_ImageData image = Host.loaded(example).get(0);
	// A one-element array lets the dialog switch to cancelling after the first double click; null
	// makes it throw CancelException.
	File[] answer = {chosen};
	PluginView.setDialogFactory(new DialogFactory() {
		public FileInfo showOpenDiag(String title, String id, Component parent)
		    throws CancelException {
		    if (answer[0] == null)
			throw new CancelException();
		    return new FileInfo(answer[0]);
		}
	    });
	Callable<Void> doubleClick = () -> {
	    // The click lands at the centre of the image's last allocation.
	    Point at = new Point((int)image.lastalloc.getCenterX(), (int)image.lastalloc.getCenterY());
	    // A MOUSE_CLICKED event with a click count of 2, dispatched straight to the pane on the
	    // event thread.
	    example.pane.dispatchEvent(new MouseEvent(example.pane, MouseEvent.MOUSE_CLICKED, 0, 0,
						      at.x, at.y, 2, false));
	    return null;
	};
	Host.onEdt(doubleClick);
	// The chosen file is written back as a file URI. Through the mutation listener this reloads
	// the view at 30x20.
	assertEquals(chosen.toURI().toString(), image.getDOMElement().getAttribute("fileref"));
	assertEquals(List.of("1:30x20"), sizes(Host.loaded(example)));

	answer[0] = null;
	Host.onEdt(doubleClick);
	// Cancelling keeps both the attribute and the image.
	assertEquals(chosen.toURI().toString(), image.getDOMElement().getAttribute("fileref"));
	assertEquals(List.of("1:30x20"), sizes(Host.loaded(example)));
    }

    @Test
    public void narrowPaneDrawsBothEndsWithACrackAndClicksPlaceTheCaret() throws Exception {
	// A pane 80 pixels wide, narrower than the 120-pixel logo.
	DocBookExample example = Host.open(Host.document("<imagedata fileref='logo.png'/>"), 80);
	DocBook_ImageData image = Host.loaded(example).get(0);
	BufferedImage painted = Host.paint(example);
	Rectangle r = image.lastalloc;
	assertTrue(r.width < 120);
	BufferedImage logo = ImageIO.read(new File("example/logo.png"));
	int y = r.y + 5;
	// The logo's columns 1 and 118 are expected 1 pixel inside the allocation's left and right
	// edges, compared on row 5.
	assertEquals(logo.getRGB(1, 5), painted.getRGB(r.x + 1, y));
	assertEquals(logo.getRGB(118, 5), painted.getRGB(r.x + r.width - 2, y));
	// The crack is looked for in a 10-pixel band after the left half. For a width of 70, w1 is 30,
	// so the test scans columns 30 to 39 for an opaque black pixel.
	int w1 = (r.width - 10) / 2;
	boolean crack = false;
	for (int x = r.x + w1; x < r.x + w1 + 10; x++)
	    for (int i = r.y; i < r.y + r.height; i++)
		crack |= painted.getRGB(x, i) == 0xff000000;
	assertTrue(crack);

	int start = image.getStartOffset();
	// A click on the left part maps to the offset before the image's character, and one on the
	// right part to the offset after it.
	assertEquals(start, (int)Host.onEdt(() -> example.pane.viewToModel2D(new Point(r.x + 5, y))));
	assertEquals(start + 1, (int)Host.onEdt(() -> example.pane.viewToModel2D(
						    new Point(r.x + r.width - 5, y))));
	Rectangle end = Host.onEdt(() -> example.pane.getUI().modelToView2D(
					 example.pane, start + 1, Position.Bias.Backward).getBounds());
	assertEquals(r.x + r.width, end.x);
    }

    @Test
    public void prepareBeforeSwitchingModeLoadsAtOnce() throws Exception {
	DocBookExample example = Host.open(Host.document("<imagedata fileref='logo.png'/>"), 600);
	// The view is taken without painting, so loading has not been driven yet.
	DocBook_ImageData image = Host.views(example, DocBook_ImageData.class).get(0);
	assertEquals(List.of("1:120x80"), Host.onEdt(() -> {
		    // The image is expected to load synchronously here, so its size is known at once.
		    image.prepareBeforeSwitchingMode();
		    return sizes(List.of(image));
		}));
    }
}
