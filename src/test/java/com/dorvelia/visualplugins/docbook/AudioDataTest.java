/*
 * Tests the audio player view through the example host. Each test writes a silent WAV into its own
 * temporary folder and opens a document holding audiodata elements. It then finds the players in
 * the view tree and clicks their buttons on the event thread. Playback runs off the event thread,
 * so the tests poll the player's fields with waitFor instead of asserting right after a click.
 */
package com.dorvelia.visualplugins.docbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvelia.visualplugins.docbook.example.DocBookExample;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;

import org.junit.Test;

public class AudioDataTest {
    /**
     * Writes a 8 kHz WAV of that many seconds, in PCM or u-law.
     */
    private static String wav(String name, double seconds, boolean ulaw) throws Exception {
	// At 8000 frames per second, 1.5 seconds gives 12000 frames. Each frame is one 16-bit mono
	// sample of two bytes, so the zeroed buffer holds 24000 bytes.
	int frames = (int)(8000 * seconds);
	AudioInputStream sound = new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]),
						      new AudioFormat(8000, 16, 1, true, false), frames);
	if (ulaw)
	    sound = AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW, sound);
	// Each file gets its own temporary folder, so two calls with the same name do not collide.
	File file = new File(Files.createTempDirectory("sound").toFile(), name);
	AudioSystem.write(sound, AudioFileFormat.Type.WAVE, file);
	return file.getPath();
    }

    private static List<DocBook_AudioData> players(String body) throws Exception {
	DocBookExample example = Host.open(Host.document(body), 600);
	// Views are collected depth first, which follows document order, so index 0 is the first
	// audiodata.
	return Host.views(example, DocBook_AudioData.class);
    }

    private static void click(JButton button) throws Exception {
	// doClick(0) presses and releases with no pause, and it runs on the event thread as Swing
	// requires.
	Host.onEdt(() -> { button.doClick(0); return null; });
    }

    /**
     * A player of a one-second sound, started, once its clip plays.
     */
    private static DocBook_AudioData playing() throws Exception {
	DocBook_AudioData player = players("<audiodata fileref='" + wav("a.wav", 1, false) + "'/>")
	    .get(0);
	click(player.startB);
	// Waits until the clip is really active, not just until the button is relabelled.
	waitFor(() -> player.currentClip != null && player.currentClip.isActive());
	return player;
    }

    private static void waitForEnd(DocBook_AudioData player) throws Exception {
	// The end counts only once the player thread is gone and the button reads Start again.
	waitFor(() -> player.thread == null && player.startB.getText().equals("Start"));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
	// Polls up to 500 times at 10 ms, about five seconds, then asserts the last result.
	for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
	    Thread.sleep(10);
	assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startPlaysToTheEndAndShowsTheDuration() throws Exception {
	// Durations of 1.5 s and 0.5 s tell the two files apart.
	String pcm = wav("pcm.wav", 1.5, false), ulaw = wav("ulaw.wav", 0.5, true);
	List<DocBook_AudioData> players = players("<audiodata fileref='" + pcm + "'/>"
						 + "<audiodata fileref='" + ulaw + "'/>");
	for (DocBook_AudioData player : players) {
	    click(player.startB);
	    assertEquals("Stop", player.startB.getText());
	    waitForEnd(player);
	    assertTrue(player.audioEOM);
	}
	assertEquals("pcm.wav", players.get(0).currentName);
	assertEquals(1.5, players.get(0).duration, 0.01);
	assertEquals(0.5, players.get(1).duration, 0.01);
    }

    @Test
    public void pauseHoldsThePlayerUntilResume() throws Exception {
	DocBook_AudioData player = playing();
	click(player.pauseB);
	assertEquals("Resume", player.pauseB.getText());
	// 0.8 s of a one-second sound: if the pause had not held, the clip would be near its end or
	// finished.
	Thread.sleep(800);
	assertTrue(player.paused);
	assertFalse(player.currentClip.isActive());
	assertEquals("Stop", player.startB.getText());
	click(player.pauseB);
	assertEquals("Pause", player.pauseB.getText());
	waitForEnd(player);
    }

    @Test
    public void stopEndsPlayback() throws Exception {
	DocBook_AudioData player = playing();
	click(player.startB);
	assertEquals("Start", player.startB.getText());
	// Stopping clears the thread and disables Pause at once. The clip goes away later, which is
	// why the test then waits.
	assertNull(player.thread);
	assertFalse(player.pauseB.isEnabled());
	waitFor(() -> player.currentClip == null);
	assertEquals("Start", player.startB.getText());
	assertNull(player.thread);
    }

    @Test
    public void startRightAfterStopPlaysTheSoundToItsEnd() throws Exception {
	DocBook_AudioData player = playing();
	click(player.startB);
	// The second click starts a new playback straight after the stop, and the test expects that
	// playback to run to its end.
	click(player.startB);
	waitFor(() -> player.currentClip != null && player.currentClip.isActive());
	waitForEnd(player);
	assertTrue(player.audioEOM);
    }

    @Test
    public void withoutASoundFileNothingPlays() throws Exception {
	// One element has no fileref, and one names a file that does not exist beside the document.
	List<DocBook_AudioData> players = players("<audiodata/><audiodata fileref='none.wav'/>");
	assertEquals("no sound", players.get(0).currentName);
	assertEquals("none.wav", players.get(1).currentName);
	for (DocBook_AudioData player : players) {
	    click(player.startB);
	    waitForEnd(player);
	    // Neither player reaches the end of a sound or gets a duration, yet both return to Start.
	    assertFalse(player.audioEOM);
	    assertEquals(0, player.duration, 0);
	}
    }

    @Test
    public void changingFilerefWhilePlayingStopsAndShowsTheNewName() throws Exception {
	DocBook_AudioData player = playing();
	// Setting the attribute on the event thread fires DocBookExample's DOMAttrModified listener,
	// which restyles the player's character. Playback is expected to have stopped by the time this
	// returns.
	Host.onEdt(() -> { player.getDOMElement().setAttribute("fileref", "b.wav"); return null; });
	assertNull(player.thread);
	assertEquals("Start", player.startB.getText());
	assertEquals("b.wav", player.currentName);
    }
}
