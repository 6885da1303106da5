/*
 * Checks the image view's customize panel through the example. The panel's choices come from the
 * document's DTD, and after its result is applied the image still loads.
 */
package com.dorvelia.visualplugins.docbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorvelia.visualplugins.docbook.example.DocBookExample;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.text.AttributeSet;

import org.junit.Test;

public class ImageDataInfoTest {
    @Test
    public void panelOffersTheGrammarAndItsResultMapsTheView() throws Exception {
	DocBookExample example = Host.open(Host.document("<imagedata src='logo.png'/>"), 600);
	DocBook_ImageDataInfo.CustomizePanel panel = Host.onEdt(
	    () -> (DocBook_ImageDataInfo.CustomizePanel)example.customizePanel("imagedata"));
	// Two fixed choices come first, then imagedata's attributes in the order that Host.document's
	// ATTLIST declares them.
	assertEquals(List.of("[Default]", "[Content]", "fileref", "entityref", "width", "depth", "src"),
		     IntStream.range(0, panel.combo.getItemCount()).mapToObj(panel.combo::getItemAt)
		     .collect(Collectors.toList()));

	panel.model.setValueAt("src", DocBook_ImageData.FILENAME, 1);
	// Choosing [Default] leaves the property out of the result entirely.
	panel.model.setValueAt("[Default]", DocBook_ImageData.WIDTH, 1);
	AttributeSet result = panel.getAttributes();
	assertEquals("src", result.getAttribute(DocBook_ImageData.props[DocBook_ImageData.FILENAME]));
	assertFalse(result.isDefined(DocBook_ImageData.props[DocBook_ImageData.WIDTH]));

	// Applied on the event thread because it restyles characters in the document.
	Host.onEdt(() -> { example.applyMapping("imagedata", result); return null; });
	DocBook_ImageData image = Host.loaded(example).get(0);
	assertEquals(image.LOADED_STATE, image.getState());
    }
}
