/*
 * Swing panel with a single Play button for a Video. Each click starts a thread that copies the
 * video's data into a temp file and runs VLC on that file. The thread then waits for VLC to exit
 * and deletes the file.
 */
package com.calvitia.desktop.view.data;

import com.calvitia.archive.analyzer.video.StreamSwallower;
import com.calvitia.archive.analyzer.video.VLCAdapter;
import com.calvitia.io.FileUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoTools extends JPanel {
	private static final Logger log = LoggerFactory.getLogger(VideoTools.class);
	/**
	 * Set only by the one-argument constructor; the thread reads video.data when it runs.
	 */
	Video video;
	private JButton playButton;

	public VideoTools() {
        initComponents();
    }

	public VideoTools(Video video) {
        this();
        this.video = video;
    }

	private void initComponents() {
		this.playButton = new JButton();

		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		setLayout(new GridBagLayout());

		this.playButton.setText("Play");
		this.playButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				playButtonActionPerformed(evt);
			}
		});
		add(this.playButton, new GridBagConstraints());
	}

	private void playButtonActionPerformed(ActionEvent evt) {
		// A new thread per click keeps the copy and the VLC wait off the event thread; repeated
		// clicks start separate players.
		new Playa().start();
	}
	
	class Playa extends Thread {
		public void run() {
			try {
				File temp = null;
	            // execute media player with temp file 
				temp = File.createTempFile("calvitia", "video");
				// Fallback removal in case the explicit delete after playback is never reached.
				temp.deleteOnExit();
				InputStream is = video.data.getInputStream();
				FileUtil.write(is, temp);

				if (log.isDebugEnabled()) {  
        			log.debug("playing temp file in VLC " + temp.toString());
		        }  
		            
				// --play-and-exit makes VLC quit after playback, which lets waitFor return.
				Process process = VLCAdapter.runVLC(new String[] {
						temp.getAbsolutePath(),
						"--video-on-top",
						"--play-and-exit"
				});
				
	    		// Both output streams get their own StreamSwallower thread, started before
	    		// waitFor.
	    		StreamSwallower err = new StreamSwallower(process.getErrorStream());
	    		StreamSwallower info = new StreamSwallower(process.getInputStream());
	    		err.start();
	    		info.start();
	    		log.debug("Waiting for VLC to finish");
	    		process.waitFor();
	    		log.debug("VLC Done");
				process.destroy();
	    		if(temp != null) {
	    			temp.delete();
	    		} 
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
	}
}
