package com.obsarex.scan.impl;

import com.obsarex.scan.Document;
import com.obsarex.scan.Location;
import com.obsarex.scan.Property;
import com.obsarex.scan.Repository;
import com.obsarex.scan.index.mimetypes.MimeType;
import com.obsarex.scan.index.mimetypes.MimeTypeController;
import com.obsarex.scan.util.TermVector;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Field;

/**
 * Represents one document in repository
 */
public class DocumentImpl implements Document {

    RepositoryImpl _rep=null;

    String _uri=null;

    org.apache.lucene.document.Document ldoc = null;

    protected org.apache.lucene.document.Document getLuceneDoc() {
        return ldoc;
    }

    float _score=0.0f;

    /**
     * 
     * @param r
     *            repository the document belongs to
     * @param ldoc
     *            document from Lucene index
     * @param score
     *            score of the document
     */
    public DocumentImpl(RepositoryImpl r, org.apache.lucene.document.Document ldoc, float score) {
        _rep = r;
        this.ldoc = ldoc;
        _score = score;
        _uri = ldoc.get(Property.URI.getName());
    }
    public DocumentImpl(RepositoryImpl r, org.apache.lucene.document.Document ldoc) {
        this(r, ldoc, 0.0f);
    }

    /**
     * Return URI of document (local file URI)
     */
    public String getURI() {
        return _uri;
    }

    /**
     * Get value of any properties. This is general implementation of get() with
     * dependency on property type
     */
    public Object get(Property p) {

        // Handle special properties here:
        if (p.equals(Property.TAG))
            return getTagsLine();

        // Values come back as stored strings; date and integer properties are parsed below,
        // everything else is returned as is, or "" when the field is absent.
        Object v = ldoc.get(p.getName());
        // date property
        if (p.getType() == Property.TYPE_DATE ) {
            // A missing or unparsable date yields the epoch rather than null, so callers casting
            // to Date never see null.
            try {
                if (v!=null) return DateTools.stringToDate(v.toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return new java.util.Date(0);
        }
        else
            // integer property
            if (p.getType() == Property.TYPE_INT ) {
                // A missing or non-numeric value yields 0 rather than null.
                try {
                    if (v!=null)
                        return Integer.valueOf(v.toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                return Integer.valueOf(0);
            }
            else
                return v==null?"":v;
    }

    /**
     * Tags are joined with single spaces, so a tag containing a space cannot round-trip through
     * set(TAG, ...), which splits on spaces.
     */
    private String getTagsLine() {
        String tagline = "";
        for (String tag: getTags()) {
            tagline += tag+" ";
        }
        return tagline.trim();
    }

    /**
     * Set new value of any properties (if allowed) This is general
     * implementation of set() with dependency on property type and format
     * 
     */
    public void set(Property p, Object value) throws UnsupportedOperationException {
        // TAG is handled before the editable check, so tags can always be replaced even if the TAG
        // property itself is not editable. Empty tokens (an empty line, repeated spaces) are skipped.
        if (p.equals(Property.TAG)) {
            Set<String> s = new HashSet<String>();
            String[] tt = value.toString().split(" ");
            for (int i = 0; i < tt.length; i++) {
                if (tt[i].length() > 0) s.add(tt[i]);
            }
            setTags(s);
            return;
        }

        if (!p.isEditable())
            throw new UnsupportedOperationException(p.getName() + " is not editable!");

        // Removing first keeps a single value per property; adding alone would leave the old field
        // next to the new one.
        ldoc.removeFields(p.getName()); //remove field and replace it
        ldoc.add(p.getLuceneField(value));
    }

    public Hashtable<Property, Object> getProperties() {

        Hashtable<Property, Object> data = new Hashtable<Property, Object>();

        // Fields whose names map to no Property are skipped, and repeated fields collapse to one
        // entry because get() reads a single value.
        for (Object f : ldoc.getFields()) {
            Property p = Property.getPropertyByName(((Field) f).name());
            if (p != null) {
                data.put(p, get(p));
            }
        }
        return data;
    }

    /**
     * Return simple title of the document
     */
    public  String getTitle() {
        return (String) get(Property.TITLE);
    }

    /**
     * Return simple description of document (no rich text)
     */
    public String getDescription() {
        return (String) get(Property.DESCRIPTION);
    }

    /**
     * Returns date of document creation (in case if it's difference from file
     * creation date)
     */
    public Date getCreationDate() {
        return (Date) get(Property.DATE_CREATED);
    }

    /**
     * Returns date of file modification Any change of content or metainfo must
     * change this
     */
    public Date getModificationDate() {
        return (Date) get(Property.DATE_MODIFIED);
    }

    /**
     * Return set of tags of the document
     */
    public Set<String> getTags() {
        return _rep.getTags(this);
    }

    public void addTag(String tag) {
        _rep.addTag(this,tag);
    }

    /**
     * Add new tags
     */
    public void addTags(Set<String> tags) {
        // The caller's set is modified in place by merging in the current tags before the whole
        // set replaces them.
        tags.addAll(getTags());
        setTags(tags);
    }

    /**
     * Set new tags
     */
    public void setTags(Set<String> tags) {
        _rep.setTags(this, tags);
    }

    /**
     * Delete tag
     */
    public void deleteTag(String tag) {
        _rep.deleteTag(this,tag);
    }


    /**
     * Return mimetype id of document
     */
    public String getMimeTypeId() {
        return get(Property.MIMETYPE).toString();
    }

    /**
     * Return mimetype object of document
     */
    public MimeType getMimeType() {
        return MimeTypeController.getInstance().getMimeType(getMimeTypeId());
    }

    /**
     * Ordering is by display text ignoring case, so two distinct URIs with the same title compare
     * as 0 while equals() reports them as different.
     */
    public int compareTo(Object o) {
        return toString().compareToIgnoreCase(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode rest only on the URI, so a null URI makes both throw.
        return o instanceof Document
               && ((Document) o).getURI().equals(_uri);
    }

    @Override
    public String toString() {
        String title = getTitle();
        // Documents without a title show their URI instead.
        if (title==null || title.length()<=0) {
            return _uri;
        }
        return title;
    }
    public int hashCode() {
        return _uri.hashCode();
    }

    @Override
    public void setTitle(String title) {
        set(Property.TITLE, title);
    }

    @Override
    public void setDescription(String text) {
        set(Property.DESCRIPTION, text);
    }

    @Override
    public void setCreationDate(Date date) {
        set(Property.DATE_CREATED, date);
    }

    @Override
    public void commit() {
        // Changes made with set() live only in this object's Lucene document until commit() writes
        // them to the index.
        _rep.getIndex().updateDocument(this);
    }

    @Override
    public TermVector getTermVector() {
        return _rep.getIndex().getTermVector(this);
    }

    @Override
    public float getScore() {
        return _score;
    }

    @Override
    public Location getLocation() {
        // The location is resolved through the stored location id; a missing field gives "" as the
        // id.
        return _rep.getLocation(get(Property.LOCATION_ID).toString());
    }

    @Override
    public Repository getRepository() {
        return _rep;
    }

}
