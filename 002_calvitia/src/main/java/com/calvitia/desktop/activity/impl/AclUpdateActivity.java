/*
 * Makes every object in a cloud carry the cloud's READ and FULL_CONTROL grants. The activity
 * builds that grant list once, then queues one ObjectUpdate per object URI on a four-thread pool.
 * It polls every 50 ms to report "done / total" progress. Workers share objectGrants, the
 * completed counter and the exception field, and the first recorded failure stops the pool and is
 * rethrown. Only when every object finishes without error is the cloud's ACL-updating flag cleared
 * and its metadata stored.
 */
package com.calvitia.desktop.activity.impl;

import com.calvitia.archive.s3.Cloud;
import com.calvitia.archive.s3.CloudMetadata;
import com.calvitia.archive.s3.acl.ACL;
import com.calvitia.archive.s3.acl.Grant;
import com.calvitia.archive.s3.acl.Permission;
import com.calvitia.archive.s3.net.S3Iterator;
import com.calvitia.archive.s3.net.S3Session;
import com.calvitia.desktop.activity.AbstractActivity;
import com.calvitia.desktop.ui.ArchivePanel;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AclUpdateActivity extends AbstractActivity {
	private Cloud cloud;
	private S3Session session;
	private String description;
	List<Grant> objectGrants;
	private Exception exception;
	private AtomicInteger completed = new AtomicInteger();

	public AclUpdateActivity(Cloud cloud, ArchivePanel panel) {
		super(panel);
		this.cloud = cloud;
		session = cloud.getSession();
		description = "Updating access list for " + cloud.getMetadata().getId();
	}

	@Override
	protected Object doActivity() throws Exception {
		// A negative fraction is reported while objects are still being listed, before any total
		// is known.
		setProgress(-1, "...");

		ACL cloudACL = cloud.getACL();
		objectGrants = new ArrayList<Grant>();
		// Grants other than READ and FULL_CONTROL are dropped. Copies of the rest form the target
		// list that each object's ACL is compared against.
		for (Grant grant : cloudACL.getGrants()) {
			if (grant.getPermission() != Permission.READ && grant.getPermission() != Permission.FULL_CONTROL)
				continue;
			objectGrants.add(grant.copy());
		}

		// 4 worker threads
		ExecutorService threadpool = Executors.newFixedThreadPool(4);
		int total = 0;

		S3Iterator iterator = cloud.iterator();
		while (iterator.hasNext()) {
			URI uri = iterator.next();
			threadpool.submit(new ObjectUpdate(uri));
			total += 1;
		}
		// shutdown accepts no new tasks but lets the queued ones run, so awaitTermination returns
		// true once all of them have finished.
		threadpool.shutdown();

		boolean loop = true;
		while (loop) {

			// A worker failure ends the loop early. shutdownNow interrupts running tasks and
			// discards queued ones.
			if (exception != null) {
				threadpool.shutdownNow();
				break;
			}

			// For example, 30 finished out of 120 reports 0.25 with the label "30 / 120".
			setProgress((float) completed.get() / total, completed.get() + " / " + total);
			try {
				loop = !threadpool.awaitTermination(50, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				exception = e;
			}
		}

		if (exception != null)
			throw exception;

		CloudMetadata meta = cloud.getMetadata();
		meta.setAclUpdating(false);
		cloud.storeMetadata();


		return null;
	}

	@Override
	protected String getDescription() {
		return description;
	}

	private class ObjectUpdate implements Runnable {
		private final URI uri;

		private ObjectUpdate(URI uri) {
			this.uri = uri;
		}

		@Override
		public void run() {

			try {
				ACL existing = session.getACL(uri);
				// setACL is called only when the object's grants differ from the target list, so
				// objects that already match cost just one read.
				if (!existing.getGrants().equals(objectGrants)) {
					existing.setGrants(objectGrants);
					session.setACL(uri, existing);
				}
			} catch (Exception e) {
				exception = e;
				return;
			} finally {
				// The counter also advances for failed objects, so the progress count still
				// reaches the total.
				completed.incrementAndGet();
			}
		}
	}
}
