/*
 * Helps tests drive DocBookExample the way a host would. Every Swing call goes through onEdt, each
 * document is written to a fresh temporary folder, and views are found by walking the pane's view
 * tree. Image views load asynchronously, so loaded paints the pane again and again until none is
 * still loading.
 */
package com.dorvelia.visualplugins.docbook;

import com.dorvelia.visualplugins.docbook.example.DocBookExample;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.text.View;

/**
 * Opens documents through the example, as the host does, and reaches the views it creates.
 */
final class Host {
    /**
     * Runs the call on the event thread and waits for it. Any Exception is carried back and
     * rethrown unwrapped on the caller's thread, instead of inside invokeAndWait's
     * InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
	AtomicReference<T> result = new AtomicReference<>();
	AtomicReference<Exception> failure = new AtomicReference<>();
	SwingUtilities.invokeAndWait(() -> {
		try {
		    result.set(call.call());
		} catch (Exception e) {
		    failure.set(e);
		}
	    });
	if (failure.get() != null)
	    throw failure.get();
	return result.get();
    }

    /**
     * A document in a folder of its own, beside a copy of the sample's 120x80 logo.png.
     */
    static File document(String body) throws Exception {
	// Each document gets a fresh folder, so a relative fileref such as logo.png resolves to this
	// copy and tests never share files.
	Path folder = Files.createTempDirectory("docbook");
	Files.copy(Path.of("example/logo.png"), folder.resolve("logo.png"));
	// The internal subset declares a PNG notation and the unparsed entity pic for entityref. It
	// also declares imagedata's attributes, which the grammar offers. The body sits inside one
	// para, so all its media share one line.
	return Files.writeString(folder.resolve("doc.xml"), "<?xml version='1.0'?>\n"
				 + "<!DOCTYPE article [<!NOTATION PNG SYSTEM 'image/png'>\n"
				 + "<!ENTITY pic SYSTEM 'logo.png' NDATA PNG>\n"
				 + "<!ATTLIST imagedata fileref CDATA #IMPLIED entityref ENTITY #IMPLIED\n"
				 + " width CDATA #IMPLIED depth CDATA #IMPLIED src CDATA #IMPLIED>]>\n"
				 + "<article><para>" + body + "</para></article>").toFile();
    }

    /**
     * Opens the document in a pane of that width, laid out but not painted.
     */
    static DocBookExample open(File file, int width) throws Exception {
	return onEdt(() -> {
		DocBookExample example = new DocBookExample(file);
		example.pane.setSize(width, 400);
		// Sizing the root view as well lays the views out without showing the pane in a window.
		example.pane.getUI().getRootView(example.pane).setSize(width, 400);
		return example;
	    });
    }

    static <T extends View> List<T> views(DocBookExample example, Class<T> type) throws Exception {
	List<T> found = new ArrayList<>();
	// The walk runs on the event thread and fills found depth first.
	onEdt(() -> find(example.pane.getUI().getRootView(example.pane), type, found));
	return found;
    }

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
	if (type.isInstance(view))
	    found.add(type.cast(view));
	for (int i = 0; i < view.getViewCount(); i++)
	    find(view.getView(i), type, found);
	return found;
    }

    static BufferedImage paint(DocBookExample example) throws Exception {
	return onEdt(() -> {
		BufferedImage image = new BufferedImage(example.pane.getWidth(), example.pane.getHeight(),
							BufferedImage.TYPE_INT_RGB);
		// Painting into an offscreen image drives the image views' loading and gives pixels to
		// check.
		example.pane.paint(image.getGraphics());
		return image;
	    });
    }

    /**
     * Paints until no image view is left in its loading state.
     */
    static List<DocBook_ImageData> loaded(DocBookExample example) throws Exception {
	List<DocBook_ImageData> images = views(example, DocBook_ImageData.class);
	// Up to 250 rounds of 20 ms, about five seconds. A view still loading after that is returned
	// as is, for the caller's assertions to catch.
	for (int i = 0; i < 250 && images.stream().anyMatch(image -> image.getState() == image.LOADING_STATE); i++) {
	    paint(example);
	    Thread.sleep(20);
	}
	return images;
    }
}
