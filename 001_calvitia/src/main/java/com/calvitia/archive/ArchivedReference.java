/*
 * Records a pointer from a context string and optional date to another archived item. The
 * reference's identity comes from makeHash, which hashes a signature, the referent's hash, the
 * date and the context, and read() rebuilds it from archive metadata rather than from a byte
 * stream. The target is held either as a live Archived object or as only its hash, and getReferent
 * loads the object lazily when only the hash is known.
 */
package com.calvitia.archive;

import com.calvitia.hash.Hash;
import com.calvitia.hash.HashOutputStream;
import com.calvitia.io.StreamUtil;
import com.calvitia.metadata.Property;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ArchivedReference extends BaseArchived implements Archived, ArchiveSchema {

	private static final byte[] sig = "application/vnd.calvitia.archive.reference ".getBytes();
    /**
     * The metadata properties read() requests from the archive in a single lookup.
     */
    private static final List<Property> properties = 
            Arrays.asList(new Property[] {
                    ArchiveSchema.CONTEXT,
                    ArchiveSchema.REFERENT_HASH,
                    ArchiveSchema.DATE
            });
    
	private static final ThreadLocal<byte[]> localSkipBuffer = new ThreadLocal<byte[]>() {
		protected byte[] initialValue() {
			return new byte[sig.length];
		}
	};
	
	private String context;
	private Date date;
	/**
	 * Set only by read(); in that case the live referent stays null until getReferent loads it.
	 */
	private transient Hash referentHash;
	private transient Archived referent;
  
	/**
	 * Built around a live referent, whose hash is taken at hashing time; starts dirty so it gets
	 * written.
	 */
	protected ArchivedReference(Archive archive, Archived referent) {
        super(archive);
	    this.referent = referent;
	    setDirty(true);
	}

	/**
	 * Used only by read(), which fills the fields from metadata.
	 */
	private ArchivedReference(Archive archive) {
	    super(archive);
	}

    @Override
	public boolean store() throws IOException, GeneralSecurityException {
	    // The referent is stored first whenever present, even if this reference is clean, because
	    // a new referent hash changes this reference's own hash in makeHash; either condition
	    // triggers a rewrite.
	    if ((referent!=null && referent.store()) || isDirty()) {
	        Hash oldhash = getHash();
	        archive.storeArchivedReference(this);
	        setDirty(false);
            return !getHash().equals(oldhash);
        }
        return false;
    }

    protected Hash makeHash() throws IOException {
        HashOutputStream out = new HashOutputStream();
        Hash hash;
        // A live referent wins over the stored hash, so its current hash is used.
        if (referent!=null) {
            hash = referent.getHash();
        } else {
            hash = referentHash;
        }
        if (hash==null) {
            throw new IOException("Cannot write reference with no referent");
        }
        out.write(sig);
        hash.write(out);
        // A missing date is hashed as 0L, so no date and a date at millisecond 0 hash the same.
        if (date==null) {
            StreamUtil.writeLong(0L, out);
        } else {
            StreamUtil.writeLong(date.getTime(), out);
        }
        StreamUtil.writeString(context, out);
        out.close();
        return out.getHash();
    }
	
    protected static ArchivedReference read(Hash hash, Archive archive) throws IOException, GeneralSecurityException {
        Map<Property, List> vals = archive.getMetadataValueMap(hash, properties);
        ArchivedReference entry = new ArchivedReference(archive);
        entry.setHash(hash);
        List<String> context = vals.get(CONTEXT);
        // Context and referent hash are required and an entry lacking either is rejected; the date
        // is optional.
        if (context==null || context.size()==0) {
            throw new IOException("Not a reference");
        }
        entry.context = context.get(0);
        List<String> ref = vals.get(REFERENT_HASH);
        if (ref==null || ref.size()==0) {
            throw new IOException("Not a reference");
        }
        // The referent hash is kept in metadata as a string and parsed back here.
        entry.referentHash = new Hash(ref.get(0));
        
        List<Date> date = vals.get(DATE);
        if (date!=null && date.size()>0) {
            entry.date = date.get(0);
        }
        return entry;
    }
    
    public Archived getReferent() throws IOException, GeneralSecurityException {
        // Loads the referent from the archive once and caches it; returns null when neither a
        // referent nor its hash is known.
        if (referent==null && referentHash!=null) {
            referent = archive.getArchived(referentHash);
        }
        return referent;
    }

    public Hash getReferentHash() throws IOException, GeneralSecurityException {
        // Prefers the stored hash, which avoids loading the referent; otherwise asks the live
        // referent.
        if (referentHash!=null) {
            return referentHash;
        }
        return getReferent().getHash();
    }

    public void setContext(String context) {
        this.context = context;
        setDirty(true);
    }

    public String getContext() {
        return context;
    }

    public void setDate(Date lastModified) {
        this.date = lastModified;
        setDirty(true);
        
    }
    
    public Date getDate() {
        return date;
    }

}
