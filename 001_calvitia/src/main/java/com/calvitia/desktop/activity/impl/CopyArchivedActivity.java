/*
 * Copies the items named by their hashes from a source archive into the panel's current archive.
 * It updates progress after each item and commits once at the end. The panel is refreshed whether
 * the copy finishes, is skipped or fails.
 */
package com.calvitia.desktop.activity.impl;

import com.calvitia.archive.Archive;
import com.calvitia.archive.Archived;
import com.calvitia.desktop.ArchivedTransferData;
import com.calvitia.desktop.activity.AbstractActivity;
import com.calvitia.desktop.ui.ArchivePanel;
import com.calvitia.hash.Hash;

import java.util.Iterator;

public class CopyArchivedActivity extends AbstractActivity<Archived> {

	ArchivedTransferData data;
	String message;

	public CopyArchivedActivity(ArchivePanel panel, ArchivedTransferData data) {
		super(panel);
		this.data = data;
		message = "Copying " + data.getHashes().size() + " items";
	}

	@Override
	protected Archived doActivity() throws Exception {
		try {
			Archive target = panel.getArchiveConfig().getArchiveManager().getArchive();
			// With no target archive nothing is copied, but the finally block still refreshes the
			// panel.
			if (target == null) {
				// No target archive available
				return null;
			}
			Archive source = data.getArchive();
			// Only copy between different archives
			if (!source.equals(target)) {
				int curr = 1;
				Iterator<Hash> it = data.getHashes().iterator();
				setProgress(0f, "Copying " + curr + " of " + data.getHashes().size());
				while (it.hasNext()) {
					Hash hash = it.next();
					target.importArchived(source, hash);
					
					// With 4 hashes the stages read "Copying 1 of 4" at 0, then 0.25 "Copying 2 of
					// 4", then 0.5 and 0.75, and after the fourth import 1.0 "Done copying 4
					// items".
					if( curr == data.getHashes().size() ){
						//We're done
						setProgress(1f, "Done copying "+data.getHashes().size()+" items");
					}else{
						float prog = (float) curr / (float) data.getHashes().size();
						curr++;
						setProgress(prog, "Copying " + curr + " of " + data.getHashes().size());						
					}
				}
				// A single commit covers all imports; an empty hash set skips the loop but still
				// commits.
				target.commit();
				return null;
			}
			return null;
		} finally{
			panel.refresh();
		}
	}

	@Override
	protected String getDescription() {
		return message;
	}
}
