/*
 * Fixed-height row panel showing one document: a large icon for its MIME type on the left and four
 * stacked text lines on the right. setDocument fills every label from the document (title and
 * author, description, location and size, then tags and dates) and fades the title by the
 * document's relevance score.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.Document;
import com.obsarex.scan.Property;

import java.awt.Color;
import java.io.File;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.Set;

public class DocumentViewPanel extends javax.swing.JPanel {

    private static final long serialVersionUID = -3839576263332065860L;

    /** Creates new form DocumentViewPanel */
    public DocumentViewPanel() {
        initComponents();
    }

    public DocumentViewPanel(Document d) {
        initComponents();
        setDocument(d);
    }

    /** This method is called from within the constructor to 
     * initialize the form.
     */
    private void initComponents() {

        urlLabel = new javax.swing.JLabel();
        iconLabel = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        descLabel = new javax.swing.JLabel();
        tagsLabel = new javax.swing.JLabel();

        setLayout(new java.awt.BorderLayout());

        setBackground(new java.awt.Color(255, 255, 255));
        // The 5-pixel empty bottom border spaces consecutive rows apart.
        setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 5, 0));
        setMinimumSize(new java.awt.Dimension(0, 70));
        // The row asks for no width of its own and stretches to any available width, but its
        // height stays at 70.
        setPreferredSize(new java.awt.Dimension(0, 70));
        setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 70));
        add(iconLabel, java.awt.BorderLayout.WEST);

        // Four rows of equal height share the 70-pixel panel, one per label, in the order the
        // labels are added.
        jPanel1.setLayout(new java.awt.GridLayout(4, 1));

        // Transparent, so the panel's white background shows behind the text.
        jPanel1.setOpaque(false);
        jPanel1.add(titleLabel);

        descLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        descLabel.setText(" ");
        jPanel1.add(descLabel);

        urlLabel.setFont(new java.awt.Font("Dialog", 0, 10));

        jPanel1.add(urlLabel);

        tagsLabel.setFont(new java.awt.Font("Dialog", 0, 10));

        jPanel1.add(tagsLabel);

        add(jPanel1, java.awt.BorderLayout.CENTER);

    }

    /**
     * Holds the document last passed to setDocument.
     */
    Document doc = null;
    // Variables declaration - do not modify
    private javax.swing.JLabel descLabel;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel tagsLabel;
    private javax.swing.JLabel titleLabel;
    private javax.swing.JLabel urlLabel;
    // End of variables declaration

    void setDocument(Document d) {
        doc = d;
        iconLabel.setIcon(d.getMimeType().getMimeTypeUI().getLargeIcon());
        String titletext = "<html><b>" + d.getTitle() + "</b>";
        // The italic author suffix appears only when the AUTHOR text is non-empty.
        if (d.get(Property.AUTHOR).toString().length() > 0)
            titletext += " <font size=\"2\"><i>by " + d.get(Property.AUTHOR).toString() + "</i></font>";
        titleLabel.setText(titletext + "</html>");
        descLabel.setText(d.getDescription().trim());
        String uri = d.getURI();
        String urltext = "";
        // File URIs are shown as the file name plus its folder, and any other URI, or a file URI
        // that gives no file, is shown as is.
        if (com.obsarex.scan.util.Util.isFileURI(uri))
            try {
                File f = com.obsarex.scan.util.Util.uri2file(uri);
                urltext = f.getName() + " (in " + f.getParent() + ")";
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                urltext = uri;
            }
        else
            urltext = uri;
        int n = (Integer) d.get(Property.FILESIZE);
        // A size of 0 or less adds no size suffix.
        if (n > 0)
            urltext += ", " + Util.formatFileSize(n);
        urlLabel.setText(urltext);
        String datetext = "<b>Date:</b> " + DateFormat.getDateTimeInstance().format(d.getCreationDate());
        // The last-modified part appears only when the modification date differs from the creation
        // date.
        if (!d.getCreationDate().equals(d.getModificationDate()))
            datetext += " | <b>Last modified:</b> " + DateFormat.getDateTimeInstance().format(d.getModificationDate());
        String tagstext = "<b>Tags:</b> ";
        Set<String> tags = d.getTags();
        // Tags are joined with ", " and no trailing separator; an empty set leaves just the
        // "Tags:" heading before the dates.
        for (Iterator<String> i = tags.iterator(); i.hasNext();) {
            tagstext += i.next();
            if (i.hasNext())
                tagstext += ", ";
        }
        tagsLabel.setText("<html>" + tagstext + " | " + datetext + "</html>");
        // Only scores strictly between 0 and 1 fade the title, through alpha = 100 + round(score *
        // 155); e.g. 0.5 gives 100 + 78 = 178 out of 255, while a score of 0 or 1 and above leaves
        // the title's color untouched.
        if (d.getScore() > 0 && d.getScore() < 1) {
            Color fg = getForeground();
            titleLabel.setForeground(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 100 + Math.round(d.getScore() * 155)));
        }
    }

}
