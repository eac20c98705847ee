/*
 * Modal dialog that edits a document's tags as a space-separated line in a text field, backed by
 * two multi-select word lists: the repository's existing tags and suggested terms from a term
 * vector. Two selection listeners mirror each click into the text field and into the other list.
 * setSelectedTags seeds the field and both lists from a document's tag line. After the dialog
 * closes, callers read CANCELLED and then parse the field through getSelectedTags or
 * getSelectedTagLine.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.Document;
import com.obsarex.scan.Property;
import com.obsarex.scan.util.TermVector;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class DocumentTagsDialog extends JDialog {

	private static final long serialVersionUID = -4507823053451854067L;

	/**
	 * Starts true and only the Ok handler clears it, so Cancel and closing the window both leave
	 * it true; callers check it once the modal dialog has returned.
	 */
	boolean CANCELLED = true;

	/**
	 * Builds only the bare form: no list models, no term vector and no centering over the parent.
	 */
	public DocumentTagsDialog(Frame parent) {
		super(parent, true);
		initComponents();
	}

	/**
	 * Fetches the document's tag term vector from the repository and passes it on as the
	 * suggestions.
	 */
	public DocumentTagsDialog(Frame parent, Document doc) {
		this(parent, App.getRepository().getTagsTermVector(doc), doc);
	}

	public DocumentTagsDialog(Frame parent, TermVector tv, Document doc) {
		super(parent, true);
		initComponents();
		// Centers the dialog over its parent, which relies on initComponents having already called
		// pack; e.g. a parent at x=100 that is 800 wide and a dialog 400 wide give x = 100 + (800
		// - 400) / 2 = 300.
		setLocation(
				parent.getLocation().x
						+ (parent.getWidth() - this.getWidth()) / 2,
				parent.getLocation().y
						+ (parent.getHeight() - this.getHeight()) / 2);
		// Suggested terms that already exist as tags are drawn bold, and each term's tooltip shows
		// its value from the term vector.
		termVectorPanel.getTermsList().setCellRenderer(
				termVectorPanel.getTermsList().new DefaultCloudsListCellRenderer() {
					public JComponent getCellRendererComponent(CloudsList list,
							Object key, Number value, boolean selected) {
						// Let the default renderer set common properties first
						JComponent c = super.getCellRendererComponent(list,
								key, value, selected);
						if (tagList.contains((String) key))
							c.setFont(c.getFont().deriveFont(Font.BOLD));
						c.setToolTipText(value.toString());
						return c;
					}
				});
		// A tag picked here is appended to the text field and also selected among the suggestions.
		// Deselecting it removes the tag as a whole word from the text (deselecting "fruit" leaves
		// "fruits") and the other selection.
		tagList.addCloudsListSelectionListener(new CloudsList.CloudsListSelectionListener() {
			public void selectionChanged(String key) {
				if (tagList.isSelected(key)) {
					tagsField.setText(tagsField.getText() + " " + key);
					// The isSelected guard skips the mirror call when the other list already holds
					// the key.
					if (!termVectorPanel.getTermsList().isSelected(key))
						termVectorPanel.getTermsList().selectItem(key, false);
				} else {
					// Pattern.quote makes keys such as "c++" match literally, and every whole-word
					// occurrence goes; e.g. key "a" in "a b a" removes the leading "a" and then "
					// a", leaving " b", which trim turns into "b".
					tagsField.setText(tagsField.getText().replaceAll(
							"(^| )" + Pattern.quote(key) + "(?= |$)", "").trim());
					if (termVectorPanel.getTermsList().isSelected(key))
						termVectorPanel.getTermsList().unSelectItem(key);
				}
			}
		});
		termVectorPanel.getTermsList().addCloudsListSelectionListener(
				new CloudsList.CloudsListSelectionListener() {
					public void selectionChanged(String key) {
						// Same logic as the tag list listener, with the two lists' roles swapped.
						if (termVectorPanel.getTermsList().isSelected(key)) {
							tagsField.setText(tagsField.getText() + " " + key);
							if (!tagList.isSelected(key))
								tagList.selectItem(key, false);
						} else {
							tagsField.setText(tagsField.getText().replaceAll(
									"(^| )" + Pattern.quote(key) + "(?= |$)", "").trim());
							if (tagList.isSelected(key))
								tagList.unSelectItem(key);
						}
					}
				});
		// Models and the term vector are set only after the renderer and listeners are installed.
		tagList.setModel(App.getRepository().getTags());
		termVectorPanel.setTermVector(tv);
		tagList.setGroupHighlightMode(TagList.HIGHLIGHT_ON_HOVER);
		tagList.setSelectionMode(CloudsList.MULTIPLE_SELECTION_CLICK);
		termVectorPanel.getTermsList().setSelectionMode(
				CloudsList.MULTIPLE_SELECTION_CLICK);
		getRootPane().setDefaultButton(okB);
		// With a document, its current tag line pre-fills the field and preselects matching items
		// in both lists.
		if (doc != null)
			setSelectedTags(doc.get(Property.TAG).toString());
	}

	/**
	 * Splitting on single spaces turns runs of spaces into empty pieces, which the length test
	 * drops, and the set drops duplicates; e.g. " a  b a" gives {a, b}, in no fixed order.
	 */
	public Set<String> getSelectedTags() {
		Set<String> s = new HashSet<String>();
		String[] tt = tagsField.getText().trim().split(" ");
		for (int i=0; i<tt.length; i++)
			if (tt[i].trim().length()>0)
				s.add(tt[i].trim());
		return s;
	}

	/**
	 * Unlike getSelectedTags, this keeps duplicates and inner spacing exactly as typed.
	 */
	public String getSelectedTagLine() {
		return tagsField.getText().trim();
	}

	/**
	 * Replaces the field text, then selects each word in both lists; earlier selections are never
	 * cleared here, and empty pieces from doubled spaces are passed to selectItem as well.
	 */
	public void setSelectedTags(String tagline) {
		tagsField.setText(tagline);
		String[] tags = tagline.split(" ");
		for (String tag : tags) {
			tagList.selectItem(tag, false);
			termVectorPanel.getTermsList().selectItem(tag, false);
		}
	}
	
	/**
	 * Only reports the checkbox; nothing in this dialog acts on the flag itself.
	 */
	public boolean isPreserveTags() {
		return preserveTagsCB.isSelected();
	}
	
	public void setPreserveTags(boolean yes) {
		preserveTagsCB.setSelected(yes);
	}
	
	public void setPreserveTagsEnabled(boolean yes) {
		preserveTagsCB.setEnabled(yes);
	}
	
	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		tagsField = new JTextField();
		cancelB = new JButton();
		okB = new JButton();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		tagList = new TagList();
		jLabel3 = new JLabel();
		termVectorPanel = new TermVectorPanel();
		preserveTagsCB = new JCheckBox();

		// Closing via the window frame disposes without touching CANCELLED, so it counts as a
		// cancel.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		tagsField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				tagsFieldActionPerformed(evt);
			}
		});

		cancelB.setText("Cancel");
		cancelB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelBActionPerformed(evt);
			}
		});

		okB.setText("Ok");
		okB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okBActionPerformed(evt);
			}
		});

		jLabel1.setText("Tags:");

		jLabel2.setText("Existing tags:");

		// The tag list may widen without limit but never grows taller than 300 pixels.
		tagList.setMaximumSize(new java.awt.Dimension(2147483647, 300));
		tagList.setPreferredSize(new Dimension(400, 300));

		jLabel3.setText("Suggested tags:");

		preserveTagsCB.setText("Preserve existing tags");

		// A single column: tags label and field, existing tags, suggested tags, then a bottom row
		// with the checkbox on the left and Ok and Cancel at a fixed 90 pixels on the right; the
		// two lists and the field take any extra space.
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(org.jdesktop.layout.GroupLayout.TRAILING,
						layout.createSequentialGroup().addContainerGap()
								.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
										.add(org.jdesktop.layout.GroupLayout.LEADING, termVectorPanel,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE)
										.add(org.jdesktop.layout.GroupLayout.LEADING, tagList,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE)
										.add(tagsField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 435, Short.MAX_VALUE)
										.add(org.jdesktop.layout.GroupLayout.LEADING, jLabel1)
										.add(org.jdesktop.layout.GroupLayout.LEADING, jLabel2)
										.add(layout
												.createSequentialGroup()
												.add(preserveTagsCB)
												.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 116,
														Short.MAX_VALUE)
												.add(okB, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 90,
														org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
												.add(cancelB, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 90,
														org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
										.add(org.jdesktop.layout.GroupLayout.LEADING, jLabel3)).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				layout.createSequentialGroup()
						.addContainerGap()
						.add(jLabel1)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(tagsField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								25,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jLabel2)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(tagList, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 148, Short.MAX_VALUE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(jLabel3)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(termVectorPanel,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 187, Short.MAX_VALUE)
						.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
						.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
										.add(cancelB).add(okB)).add(preserveTagsCB)).addContainerGap()));

		// pack fixes the dialog's size here, and the centering in the three-argument constructor
		// depends on that size.
		pack();
	}

	/**
	 * The only path that marks the dialog as accepted.
	 */
	private void okBActionPerformed(ActionEvent evt) {
		CANCELLED = false;
		dispose();
	}

	private void cancelBActionPerformed(ActionEvent evt) {
		dispose();
	}

	private void tagsFieldActionPerformed(ActionEvent evt) {

	}

	// Variables declaration - do not modify
	private JButton cancelB;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JButton okB;
	private TagList tagList;
	private JTextField tagsField;
	private TermVectorPanel termVectorPanel;
	private JCheckBox preserveTagsCB;
	// End of variables declaration

}
