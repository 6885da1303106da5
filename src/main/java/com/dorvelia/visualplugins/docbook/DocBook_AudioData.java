/*
 * Embeds a small audio player in a document view for an element whose "fileref" attribute names a
 * sound file. JukeControls lays out the PlaybackMonitor display and the Start/Pause buttons. Start
 * spawns a "Player" thread running run(), which loads the file into a Clip and then polls until
 * the clip ends, Stop clears the thread, or the thread is interrupted. The fields thread, paused,
 * audioEOM and currentClip are shared by the Swing thread, the player thread and the monitor
 * thread. Button labels act as the playback state, and actionPerformed dispatches on the current
 * text.
 */
package com.dorvelia.visualplugins.docbook;

import com.lunatech.share.event.XtendedMultipleEvent;
import com.lunatech.share.plugin.ComponentPluginView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.ViewFactory;

public class DocBook_AudioData extends ComponentPluginView implements Runnable {
    Component lastparent=null;
    JukeControls controls;
    JButton    startB;
    JButton    pauseB;
    Thread     thread;
    boolean    paused;
    /**
     * True before any playback and after the clip stops on its own; the monitor then shows the
     * total duration instead of the current position.
     */
    boolean    audioEOM       = true;
    File       currentFile;
    String     currentName;
    AudioInputStream currentSound;
    Clip    currentClip;
    /**
     * Seconds of the last loaded sound, reset to 0 at the start of each load.
     */
    double duration;
    PlaybackMonitor playbackMonitor=new PlaybackMonitor(this);
    LineListener    lineListener=new lineListener();

    static {
	// Loading Clip makes the class fail to load with a RuntimeException when the sampled-sound API
	// is absent.
	try {
	    System.err.println("DocBook_AudioData loading...");
	    Class.forName("javax.sound.sampled.Clip");
	}catch(ClassNotFoundException e) {
	    System.err.println("DocBook_AudioData requires JDK1.3 or greater.");
	    throw new RuntimeException(e.getMessage());
	}
    }
    public DocBook_AudioData(Element element) {
	super(element);
	loadFileName();
	// initialize instance
	controls=new JukeControls(this);
	// Keep a good looking sound widget
	Dimension d=new Dimension(300,100);
	// Setting all four sizes keeps the widget at 300x100 whatever the host layout asks.
	controls.setSize(d);
	controls.setPreferredSize(d);
	controls.setMaximumSize(d);
	controls.setMinimumSize(d);
    }
    // Interface rendering support
    public Component createComponent() {
	return controls;
    }

    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
	return null;
    }
    public int viewToModel(float x, float y,Shape a, Position.Bias[] bias) {
	return -1;
    }
    public boolean allowLeft() {
	return false;
    }
    public boolean allowRight() {
	return false;
    }
    public boolean hasText() {
        return false;
    }
    // debugging support
    public String debugPrint() {
	return "DocBook_AudioData[]";
    }
    public void debugPrint(Writer out,int level,int speed) {
	new PrintWriter(out,true).println("DocBook_AudioData[currentFile="+currentFile+"]");
    }
    // operations support
    public void editUpdate(XtendedMultipleEvent ce,Shape a,ViewFactory f) {
	// Only attribute changes on this view's own element reload the sound.
	if(ce.hasChangedAttributes(getElement())) {
	    if(thread!=null) {
		// While a player runs the button reads "Stop", so this click stops playback before the
		// file name is replaced.
		startB.doClick();
	    }
	    loadFileName();
	    controls.repaint();
	}
    }
    public void loadFileName() {
	// A missing or empty fileref leaves currentFile null and shows "no sound" in the monitor.
	String s=getDOMElement().getAttribute("fileref");
	if(s!=null&&s.length()>0) {
	    currentFile=new File(s);
	    currentName=currentFile.getName();
	}else {
	    currentFile=null;
	    currentName="no sound";
	}
    }
    // Player
    public void start() {
	// No check for an existing player; the synchronized run() of a new thread blocks until the
	// previous run returns.
	thread=new Thread(this);
	thread.setName("Player");
	thread.start();
    }
    public void stop() { 
	if(thread!=null) {
	    // The interrupt wakes the sleeping poll loop in playSound, and the null thread ends its
	    // loop condition.
	    thread.interrupt();
	}
	thread=null;
    }
    /**
     * Runs for one play request: load, play, short pause, then cleanup. A new request waits until
     * the previous one has finished.
     */
    public synchronized void run() {
	// loadSound also returns true when there is no file, so playSound still runs with no clip and
	// only starts and stops the monitor.
	if(loadSound()) {
	    playSound();
	}
	try{   
	    Thread.sleep(222);
	}catch(Exception e) {}
	// The thread is still this one only when playback ended on its own, since stop() clears it and
	// Start replaces it; the click resets the button to "Start".
	if(thread==Thread.currentThread()) {
	    startB.doClick();
	    thread=null;
	}
	currentSound=null;
	currentClip=null;
	playbackMonitor.repaint();
    }
    /**
     * For example, 110250 frames at 44100 Hz give 2.5 seconds; 0 without a clip.
     */
    public double getDuration() {
	// Length in frames / frameRate (the clip's buffer is only the device's, not the sound's)
	double duration=0;
	if(currentClip!=null) {
	    duration=
		currentClip.getFrameLength()/
		currentClip.getFormat().getFrameRate();
	}
	return duration;
    }
    public double getSeconds() {
	double seconds=0;
	// Position in frames divided by frame rate, e.g. 44100 frames at 44100 Hz gives 1.0 s.
	if(currentClip!=null) {
	    seconds=currentClip.getFramePosition()/
		currentClip.getFormat().getFrameRate();
	}
	return seconds;
    }

    public void playSound() {
	playbackMonitor.start();
	audioEOM=false;
	// A null thread means Stop was pressed before loading finished, so the clip is not started.
	if((currentClip!=null)&&(thread!=null)) {
	    currentClip.start();
            // use a short wait to ensure clip is ready
            try{Thread.sleep(99);}catch(Exception e) { }
	    // While paused the clip is inactive, so paused keeps the loop waiting instead of treating
	    // the pause as the end.
	    while((paused||currentClip.isActive())&&(thread!=null)) {
		try{
		    Thread.sleep(99); // wait while the clip plays or is paused
		}catch(Exception e) {
		    // An interrupt from stop() ends the wait at once.
		    break;
		}
	    }
	    // Stopping and closing release the audio line before the references are cleared.
	    currentClip.stop();
	    currentClip.close();
	}
	currentSound=null;
	currentClip=null;
	playbackMonitor.stop();
    }
    public boolean loadSound() {
	// A missing file counts as success so run() still resets the buttons afterwards.
	if((currentFile==null)||(!currentFile.exists())) return true;
	try{
	    duration=0;
	    playbackMonitor.repaint();
	    AudioFileFormat baseFormat=AudioSystem.getAudioFileFormat(currentFile);
	    currentSound=AudioSystem.getAudioInputStream(currentFile);
	    if (currentSound == null) {
		System.err.println("ERROR: audio stream is null!");
		return false;
	    }
	    AudioFormat format=baseFormat.getFormat();
	    // μ-law and A-law sounds are converted to signed big-endian PCM with doubled sample and
	    // frame sizes, e.g. 8-bit mono frames of 1 byte become 16-bit frames of 2 bytes.
	    if((format.getEncoding()==AudioFormat.Encoding.ULAW)||
	       (format.getEncoding()==AudioFormat.Encoding.ALAW)) {
                AudioFormat tmp=new AudioFormat(
						AudioFormat.Encoding.PCM_SIGNED,
						format.getSampleRate(),
						format.getSampleSizeInBits()*2,
						format.getChannels(),
						format.getFrameSize()*2, 
						format.getFrameRate(),
						true);
                currentSound=AudioSystem.getAudioInputStream(tmp, currentSound);
                format=tmp;
            }
	    // The buffer holds the whole sound: frame length times frame size, e.g. 110250 frames of 4
	    // bytes give 441000 bytes.
	    DataLine.Info info=new DataLine.Info(
	        Clip.class,
		currentSound.getFormat(),
		((int)currentSound.getFrameLength()*format.getFrameSize())
	    );
	    currentClip=(Clip)AudioSystem.getLine(info);
	    currentClip.addLineListener(lineListener);
	    currentClip.open(currentSound);
	    // The clip holds the whole sound now, so the file is closed.
	    currentSound.close();
	    duration=getDuration();
	}catch (Exception e) {
	    e.printStackTrace();
	    // On any failure the stream is closed and false is returned, so run() skips playback.
	    if(currentSound!=null) try{currentSound.close();}catch(Exception x) { }
	    currentSound=null;
	    return false;
	}
	return true;
    }
    // Event support
    class lineListener implements LineListener {
	public void update(LineEvent event) {
	    // A STOP caused by Pause is ignored, so the monitor keeps showing the position rather than
	    // the total.
	    if((event.getType()==LineEvent.Type.STOP)&&(!paused))
		audioEOM=true;
	}
    }
    // Playback monitor
    public static class PlaybackMonitor extends JPanel implements Runnable {
	private final DocBook_AudioData owner;
	String welcomeStr="LunaCrap";
	Thread pbThread;

	//Colors
	Color black   = new Color(20, 20, 20);
	Color jfcBlue = new Color(204, 204, 255);
	Color jfcDarkBlue = jfcBlue.darker();
	
	//Fonts
	Font font24 = new Font("serif", Font.BOLD, 24);
	Font font28 = new Font("serif", Font.BOLD, 28);
	Font font42 = new Font("serif", Font.BOLD, 42);
	
	FontMetrics fm28;
	FontMetrics fm42;

	// Rendering	    
	public PlaybackMonitor(DocBook_AudioData owner) {
	    this.owner=owner;
	    // Metrics are taken once at construction and reused on every paint.
	    fm28 = getFontMetrics(font28);
	    fm42 = getFontMetrics(font42);
	}
	public void paint(Graphics g) {
	    Graphics2D g2d = (Graphics2D)g;
	    Dimension d=getSize();
	    g2d.setBackground(black);
	    g2d.clearRect(0, 0, d.width, d.height);
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				 RenderingHints.VALUE_ANTIALIAS_ON);

	    // Draw monitor strings
	    g2d.setColor(jfcBlue);
	    g2d.setFont(font24);
	    // The name is drawn in the 24-point font but placed using the 28-point font's height.
	    g2d.drawString(owner.currentName, 5, fm28.getHeight()-5);
	    double s=owner.getSeconds();
	    if(owner.audioEOM) {
		// After the end or before playback, the last loaded duration is shown.
		s=owner.duration;
	    }
	    if(s>0) {
		g2d.setFont(font42);
		String time=String.valueOf(s);
		// keep one decimal digit
		String timeStr=time.substring(0, time.indexOf('.')+2);
		int sWidth = (int) fm42.getStringBounds(timeStr, g2d).getWidth();
		int y=(int) d.getHeight();
		// Right-aligns the time with a 9-pixel margin.
		int x=d.width-sWidth-9;
		// draw time
		g2d.drawString(timeStr, x,
			       y-fm42.getDescent()-5);
	    }
	}
	public void start() {
	    pbThread = new Thread(this);
	    pbThread.setName("PlaybackMonitor");
	    pbThread.start();
	}
	public void stop() { 
	    if (pbThread!=null) {
		pbThread.interrupt();
	    }
	    pbThread = null;
	}
	public void run() {
	    // Repaints every 99 ms until stop() clears pbThread or interrupts the sleep.
	    while (pbThread!=null) {
		try {
		    Thread.sleep(99);
		} catch (Exception e) {
		    break;
		}
		repaint();
	    }
	    pbThread = null;
	}
    }
    static class JukeControls extends JPanel
	implements ActionListener, MouseListener {
	private final DocBook_AudioData owner;

	public JukeControls(DocBook_AudioData owner) {
	    this.owner=owner;
	    // Children line up left to right: monitor, Start, Pause.
	    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	    // Panels
	    add(owner.playbackMonitor);
	    // Buttons
	    owner.startB=addButton("Start",this,true);
	    // Pause stays disabled until playback starts.
	    owner.pauseB=addButton("Pause",this,false);
	    // Mouse listener
	    owner.startB.addMouseListener(this);
	    owner.pauseB.addMouseListener(this);
	    addMouseListener(this);
	}
	private JButton addButton(String name,JPanel p,boolean state) {
	    JButton b = new JButton(name);
	    b.addActionListener(this);
	    b.setEnabled(state);
	    p.add(b);
	    return b;
	}
	public void setComponentsEnabled(boolean flag) {
	    owner.pauseB.setEnabled(flag);
	}
	public void actionPerformed(ActionEvent ae) {
	    JButton b=(JButton)ae.getSource();
	    // The label tells which action a click means; each branch relabels the buttons for the
	    // next state.
	    if (b.getText().equals("Start")) {
		owner.paused=false;
		owner.start();
		b.setText("Stop");
		setComponentsEnabled(true);
	    } else if (b.getText().equals("Stop")) {
		owner.paused=false;
		owner.stop();
		b.setText("Start");
		owner.pauseB.setText("Pause");
		setComponentsEnabled(false);
	    } else if (b.getText().equals("Pause")) {
		// Setting paused keeps playSound waiting and stops the listener from marking the end.
		owner.paused=true;
		if(owner.currentClip!=null)
		    owner.currentClip.stop();
		// Stopping the monitor freezes the displayed time while paused.
		owner.playbackMonitor.stop();
		owner.pauseB.setText("Resume");
	    } else if (b.getText().equals("Resume")) {
		owner.paused=false;
		if(owner.currentClip!=null)
		    owner.currentClip.start();
		owner.playbackMonitor.start();
		owner.pauseB.setText("Pause");
	    }
	}
	public void mouseClicked(MouseEvent me) {}
	public void mousePressed(MouseEvent me) {}
	public void mouseReleased(MouseEvent me) {}
	Cursor prevC;
	public void mouseEntered(MouseEvent me) { 
	    prevC=getCursor();
	    // Shows the default cursor while hovering and restores the previous one on exit.
	    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	public void mouseExited(MouseEvent me) { 
	    if(prevC!=null) {
		setCursor(prevC);
		prevC=null;
	    }
	}
    }
}
