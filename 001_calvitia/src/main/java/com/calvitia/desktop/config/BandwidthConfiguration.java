/*
 * Holds upload and download rate limits and their on/off flags, and maps them to and from an
 * Archived record. read takes only the values present in the record, so absent ones keep their
 * current values (defaults false and -1). write sets all four values but does not call store on
 * the record, leaving persistence to the caller.
 */
package com.calvitia.desktop.config;

import com.calvitia.archive.Archived;
import com.calvitia.metadata.Property;
import com.calvitia.metadata.ValueType;

import java.io.IOException;

public class BandwidthConfiguration {
	
	private static Property<Boolean> LIMIT_UPLOAD =
		new Property<Boolean>("limitUpload",ValueType.BOOLEAN);
	
	private static Property<Integer> LIMT_UPLOAD_RATE =
		new Property<Integer>("limitUploadRate",ValueType.INTEGER);
	
	private static Property<Boolean> LIMIT_DOWNLOAD = 
		new Property<Boolean>("limitDownload",ValueType.BOOLEAN);
	
	private static Property<Integer> LIMT_DOWNLOAD_RATE =
		new Property<Integer>("limitDownloadRate",ValueType.INTEGER);
	
	private boolean limitUpload = false;
	
	private boolean limitDownload = false;
	
	/**
	 * -1 is the default before any rate has been set or read.
	 */
	private int limitUploadRate = -1;
	
	private int limitDownloadRate = -1;
	
	public void setLimitUpload(boolean limitUpload) {
		this.limitUpload = limitUpload;
	}

	public boolean isLimitUpload() {
		return limitUpload;
	}

	public void setLimitDownload(boolean limitDownload) {
		this.limitDownload = limitDownload;
	}

	public boolean isLimitDownload() {
		return limitDownload;
	}

	public void setLimitUploadRate(int limitUploadRate) {
		this.limitUploadRate = limitUploadRate;
	}
	public int getLimitUploadRate() {
		return limitUploadRate;
	}
	public void setLimitDownloadRate(int limitDownloadRate) {
		this.limitDownloadRate = limitDownloadRate;
	}
	public int getLimitDownloadRate() {
		return limitDownloadRate;
	}
	/**
	 * Each value is applied only when present, so reading a record that lacks a key leaves the
	 * matching field unchanged.
	 */
	protected void read(Archived archived) throws IOException {
		Integer ldr = archived.getValue(LIMT_DOWNLOAD_RATE);
		if(ldr!=null) limitDownloadRate = ldr;
		Integer lur = archived.getValue(LIMT_UPLOAD_RATE);
		if(lur!=null) limitUploadRate = lur;
		Boolean lu = archived.getValue(LIMIT_UPLOAD);
		if(lu!=null) limitUpload = lu;
		Boolean ld = archived.getValue(LIMIT_DOWNLOAD);
		if(ld!=null) limitDownload = ld;
	}
	/**
	 * Writes every field, including the -1 default rates.
	 */
	protected void write(Archived archived) throws IOException {
		archived.setValue(LIMIT_DOWNLOAD, limitDownload);
		archived.setValue(LIMT_DOWNLOAD_RATE, limitDownloadRate);
		archived.setValue(LIMIT_UPLOAD, limitUpload);
		archived.setValue(LIMT_UPLOAD_RATE, limitUploadRate);
	}
}
