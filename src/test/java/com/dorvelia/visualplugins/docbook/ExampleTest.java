/*
 * Checks that the bundled sample document opens in the example and that its first image loads at
 * 120 by 80 pixels.
 */
package com.dorvelia.visualplugins.docbook;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class ExampleTest {
    @Test
    public void sampleImageIsShownAtItsOwnSize() throws Exception {
	DocBook_ImageData image = Host.loaded(Host.open(new File("example/sample.xml"), 600)).get(0);
	assertEquals(image.LOADED_STATE, image.getState());
	assertEquals(120, image.getWidth());
	assertEquals(80, image.getHeight());
    }
}
