package com.dorvelia.visualplugins.docbook;

import com.dorvelia.visualplugins.docbook.example.DocBookExample;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.text.View;

/**
 * Opens documents through the example, as the host does, and reaches the views it creates.
 */
final class Host {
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

    static DocBookExample open(File file, int width) throws Exception {
	return onEdt(() -> {
		DocBookExample example = new DocBookExample(file);
		example.pane.setSize(width, 400);
		return example;
	    });
    }

    /**
     * The first view of that type, once the pane is laid out.
     */
    static <T extends View> T view(DocBookExample example, Class<T> type) throws Exception {
	paint(example);
	return onEdt(() -> find(example.pane.getUI().getRootView(example.pane), type));
    }

    private static <T extends View> T find(View view, Class<T> type) {
	if (type.isInstance(view))
	    return type.cast(view);
	for (int i = 0; i < view.getViewCount(); i++) {
	    T found = find(view.getView(i), type);
	    if (found != null)
		return found;
	}
	return null;
    }

    static BufferedImage paint(DocBookExample example) throws Exception {
	return onEdt(() -> {
		BufferedImage image = new BufferedImage(example.pane.getWidth(), example.pane.getHeight(),
							BufferedImage.TYPE_INT_RGB);
		example.pane.paint(image.getGraphics());
		return image;
	    });
    }

    /**
     * Paints until the image view has left its loading state.
     */
    static DocBook_ImageData loaded(DocBookExample example) throws Exception {
	DocBook_ImageData image = view(example, DocBook_ImageData.class);
	for (int i = 0; i < 250 && image.getState() == 0; i++) {
	    paint(example);
	    Thread.sleep(20);
	}
	return image;
    }
}
