/*
 * Builds a modal dialog for viewing and editing document metadata. It opens in one of two modes: a
 * single Document, or an array of documents edited together. The constructors call initComponents
 * to build the General, Notes and Details tabs, then initFields to fill them from the single
 * document. In the array mode the fields stay empty and the Details tab is disabled. Ok only
 * clears the CANCELLED flag and disposes, leaving the public fields readable. Edits in the Details
 * table are written straight into the document as they are made.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.Document;
import com.obsarex.scan.Property;
import com.obsarex.scan.index.analysis.AnalyzerController;
import com.obsarex.scan.util.Util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class DocumentDialog extends JDialog {
	private static final long	serialVersionUID	= -433548591127042478L;

	/**
	 * Starts true, and only okBActionPerformed sets it false. Cancel and closing the window both
	 * leave it true, so it reads false only when the user pressed Ok.
	 */
	boolean						CANCELLED			= true;
	/**
	 * Set only by the single-document constructor. initFields fills the form and builds the
	 * Details table only when this is non-null.
	 */
	transient Document				doc					= null;
	/**
	 * Set only by the array constructor. The tag chooser uses it to get the group's terms and to
	 * count the documents in its title.
	 */
	transient Document[]				docs				= null;

	/**
	 * Creates new form DocumentDialog
	 */
	public DocumentDialog(Frame owner, Document d) {
		// The true argument makes the dialog modal. setVisible(true) then blocks its caller until
		// dispose runs from Ok, Cancel or the window close.
		super(owner, true);
		// Must run before initFields, which writes into the components created here.
		// initComponents already packs, so getWidth and getHeight below have real values.
		initComponents();
		doc = d;
		initFields();
		// Centres the dialog over its owner. For example, an owner at x=100 that is 800 wide, with
		// a dialog 460 wide, gives x = 100 + (800 - 460) / 2 = 270; y is worked out the same way.
		this.setLocation((int) owner.getLocation().getX() + (owner.getWidth() - getWidth()) / 2, (int) owner
				.getLocation().getY()
				+ (owner.getHeight() - getHeight()) / 2);
		// Makes Enter act as Ok anywhere in the dialog unless the focused component consumes the
		// key.
		this.getRootPane().setDefaultButton(okB);
		pack();
	}

	/**
	 * Multi-document variant. doc stays null, so initFields skips filling and only disables the
	 * Details tab.
	 */
	public DocumentDialog(Frame owner, Document[] dd) {
		super(owner, true);
		initComponents();
		docs = dd;
		initFields();
		this.setLocation((int) owner.getLocation().getX() + (owner.getWidth() - getWidth()) / 2, (int) owner
				.getLocation().getY()
				+ (owner.getHeight() - getHeight()) / 2);
		this.getRootPane().setDefaultButton(okB);
		pack();
	}

	/**
	 * Holds the rows of the Details table in order. The anonymous TableModel indexes it by row for
	 * both reading and writing. It is filled once by initFields.
	 */
	Vector<Property>	props	= new Vector<Property>();

	/**
	 * Fills every tab from doc. With no single document it only disables tab index 2, which is
	 * Details, the third tab added in initComponents.
	 */
	private void initFields() {
		if (doc != null) {
			this.setTitle(doc.getTitle());
			titleField.setText(doc.getTitle());
			descArea.setText(doc.getDescription());
			notesTextArea.setText(doc.get(Property.NOTES).toString());
			try {
				// Only file: and http: URIs fill the file and location labels. Other schemes leave
				// both labels at their placeholder.
				if (doc.getURI().startsWith("file:") || doc.getURI().startsWith("http:")) {
					URL url = Util.uri2url(doc.getURI());
					// The label shows the last path segment, so a URL path of /docs/report.pdf
					// shows report.pdf. For a file URI the location is the parent directory,
					// /docs; for http it is the host name.
					fileLabel.setText(new File(url.getPath()).getName());
					if (Util.isFileURI(doc.getURI()))
						pathLabel.setText(new File(url.getPath()).getParent());
					else
						pathLabel.setText(url.getHost());
				}
			} catch (MalformedURLException ex) {
				// A URI that fails to convert is only logged. The file and path labels keep their
				// blank placeholder and the rest of the form still fills.
				ex.printStackTrace();
			} catch (URISyntaxException ex) {
				ex.printStackTrace();
			}
			// Shows the language's display name followed by the raw stored language value in
			// parentheses, with no space between them.
			langLabel.setText(AnalyzerController.getInstance().getLanguageName(doc.get(Property.LANGUAGE).toString())
					+ "(" + doc.get(Property.LANGUAGE) + ")");

			typeLabel.setText(doc.getMimeType().getTitle());
			dateLabel.setText(doc.getCreationDate().toString());
			dateModLabel.setText(doc.getModificationDate().toString());

			// Fills the author list with every AUTHOR term key known to the document's repository;
			// the Integer value of each entry is ignored.
			Vector<String> authors = new Vector<String>();
			Iterator<Map.Entry<Object, Integer>> i = doc.getRepository().getTerms(Property.AUTHOR);
			while (i.hasNext())
				authors.add(i.next().getKey().toString());
			authorCB.setModel(new DefaultComboBoxModel<String>(authors));
			// authorCB is editable, so JComboBox selects the document's author even when that
			// value is not among the repository terms.
			authorCB.setSelectedItem(doc.get(Property.AUTHOR));

			// Joins the tags with single spaces and trims the trailing one. Tags a and b give "a
			// b", and no tags give an empty field.
			String t = "";
			for (String tag : doc.getTags())
				t += tag + " ";
			tagsField.setText(t.trim());

			// Properties whose names start with an underscore are left out of the Details table;
			// all others become rows in the order getAllProperties returns them.
			for (Property p : Property.getAllProperties())
				if (!p.getName().startsWith("_"))
					props.add(p);

			// A hand-written model that reads doc live on every call instead of copying values.
			// Listener registration does nothing, so the model never fires change events and the
			// table relies on its own repaint after an edit.
			propsTable.setModel(new TableModel() {
				@Override
				public void addTableModelListener(TableModelListener l) {
				}

				@Override
				public Class<?> getColumnClass(int columnIndex) {
					return Object.class;
				}

				@Override
				public int getColumnCount() {
					return 2;
				}

				@Override
				public String getColumnName(int columnIndex) {
					return (columnIndex == 0 ? "Property" : "Value");
				}

				@Override
				public int getRowCount() {
					return props.size();
				}

				@Override
				public Object getValueAt(int rowIndex, int columnIndex) {
					Property p = props.get(rowIndex);
					if (columnIndex == 0) {
						String pe = (p.isEditable() ? " *" : "");
						return p.getLabel() + pe;
					} else {
						Object o = doc.get(p);
						// Dates are shown in the default locale's short date-time format, the same
						// format setValueAt parses, so a displayed date can be edited and typed
						// back unchanged.
						if (o instanceof Date) {
							final Date date = (Date) o;
							final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
							return (df.format(date));
						} else {
							return o;
						}
					}
				}

				@Override
				public boolean isCellEditable(int rowIndex, int columnIndex) {
					return props.get(rowIndex).isEditable();
				}

				@Override
				public void removeTableModelListener(TableModelListener l) {
				}

				@Override
				public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
					Property p = props.get(rowIndex);
					// type 2 marks date-valued properties
					if (p.getType() == Property.TYPE_DATE)
						try {
							aValue = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
									.parse((String) aValue);
						} catch (ParseException ex) {
							ex.printStackTrace();
							// The message gives the current time in the expected format as an
							// example, so the user sees the locale's exact pattern.
							JOptionPane.showMessageDialog(null,
									"Invalid date format!\nPlease use a value like "
											+ DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
													.format(new Date()), "Invalid date format!",
									JOptionPane.ERROR_MESSAGE);
							return;
						}
					// After the write, the matching General-tab control is updated so both tabs
					// show the same title, description, author or tag text.
					doc.set(p, aValue);
					if (p.equals(Property.TITLE))
						titleField.setText(aValue.toString());
					else if (p.equals(Property.DESCRIPTION))
						descArea.setText(aValue.toString());
					else if (p.equals(Property.AUTHOR))
						authorCB.setSelectedItem(aValue);
					else if (p.equals(Property.TAG))
						tagsField.setText(aValue.toString());
				}
			});
			// Keeps the label column at least 150 pixels wide. The value column's preferred width
			// of Integer.MAX_VALUE lets it take all remaining width.
			propsTable.getColumnModel().getColumn(0).setMinWidth(150);
			propsTable.getColumnModel().getColumn(1).setPreferredWidth(Integer.MAX_VALUE);
		} else {
			jTabbedPane1.setEnabledAt(2, false);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		cancelB = new JButton();
		okB = new JButton();
		jTabbedPane1 = new JTabbedPane();
		generalPanel = new JPanel();
		jLabel1 = new JLabel();
		titleField = new JTextField();
		jLabel2 = new JLabel();
		jScrollPane1 = new JScrollPane();
		descArea = new JTextArea();
		typeLabel = new JLabel();
		dateLabel = new JLabel();
		dateModLabel = new JLabel();
		fileLabel = new JLabel();
		pathLabel = new JLabel();
		jLabel3 = new JLabel();
		tagsField = new JTextField();
		selTagsB = new JButton();
		langLabel = new JLabel();
		jLabel5 = new JLabel();
		authorCB = new JComboBox<String>();
		langLabel1 = new JLabel();
		fileLabel1 = new JLabel();
		pathLabel1 = new JLabel();
		typeLabel1 = new JLabel();
		dateLabel1 = new JLabel();
		dateModLabel1 = new JLabel();
		notesPanel = new JPanel();
		jScrollPane3 = new JScrollPane();
		notesTextArea = new JTextArea();
		detailsPanel = new JPanel();
		jScrollPane2 = new JScrollPane();
		propsTable = new JTable();

		// DISPOSE_ON_CLOSE ends the modal wait the same way Cancel does, leaving CANCELLED true.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		cancelB.setText("Cancel");
		cancelB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cancelBActionPerformed(evt);
			}
		});

		okB.setText("Ok");
		okB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				okBActionPerformed(evt);
			}
		});

		jLabel1.setText("Title");

		jLabel2.setText("Description");

		descArea.setColumns(20);
		descArea.setLineWrap(true);
		descArea.setRows(5);
		descArea.setWrapStyleWord(true);
		jScrollPane1.setViewportView(descArea);

		// Each value label starts as a single space rather than empty, so it keeps one line of
		// height in the layout before initFields fills it.
		typeLabel.setText(" ");

		dateLabel.setText(" ");

		dateModLabel.setText(" ");

		fileLabel.setText(" ");
		// Caps long file names and paths at 500 by 16 pixels so they cannot widen the dialog.
		fileLabel.setMaximumSize(new Dimension(500, 16));

		pathLabel.setText(" ");
		pathLabel.setMaximumSize(new Dimension(500, 16));

		jLabel3.setText("Tags");

		selTagsB.setText("Select");
		selTagsB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				selTagsBActionPerformed(evt);
			}
		});

		langLabel.setText(" ");

		jLabel5.setText("Author");

		// Editable so the user can type an author that does not appear among the repository's
		// terms.
		authorCB.setEditable(true);

		langLabel1.setText("Language:");

		fileLabel1.setText("File:");
		fileLabel1.setMaximumSize(new java.awt.Dimension(500, 16));

		pathLabel1.setText("Location:");
		pathLabel1.setMaximumSize(new java.awt.Dimension(500, 16));

		typeLabel1.setText("Type: ");

		dateLabel1.setText("Created:");

		dateModLabel1.setText("Modified:");

		// The General tab stacks title, description, tags with the Select button, and author at
		// full width. Below them sit two columns of caption and value labels that line up row by
		// row on their baselines.
		GroupLayout generalPanelLayout = new GroupLayout(generalPanel);
		generalPanel.setLayout(generalPanelLayout);
		generalPanelLayout.setHorizontalGroup(generalPanelLayout.createParallelGroup(GroupLayout.LEADING).add(
				GroupLayout.TRAILING,
				generalPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.add(generalPanelLayout
								.createParallelGroup(GroupLayout.TRAILING)
								.add(GroupLayout.LEADING, jScrollPane1, GroupLayout.DEFAULT_SIZE, 410,
										Short.MAX_VALUE)
								.add(GroupLayout.LEADING, titleField, GroupLayout.DEFAULT_SIZE, 410, Short.MAX_VALUE)
								.add(GroupLayout.LEADING, jLabel1)
								.add(GroupLayout.LEADING, jLabel2)
								.add(GroupLayout.LEADING, jLabel3)
								.add(GroupLayout.LEADING,
										generalPanelLayout.createSequentialGroup()
												.add(tagsField, GroupLayout.DEFAULT_SIZE, 339, Short.MAX_VALUE)
												.addPreferredGap(LayoutStyle.RELATED).add(selTagsB))
								.add(GroupLayout.LEADING, jLabel5)
								.add(GroupLayout.LEADING, authorCB, 0, 410, Short.MAX_VALUE)
								.add(GroupLayout.LEADING,
										generalPanelLayout
												.createSequentialGroup()
												.add(generalPanelLayout
														.createParallelGroup(GroupLayout.LEADING)
														.add(langLabel1)
														.add(fileLabel1, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.add(pathLabel1, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE).add(typeLabel1)
														.add(dateLabel1).add(dateModLabel1)).addPreferredGap(
														LayoutStyle.RELATED)
												.add(generalPanelLayout.createParallelGroup(GroupLayout.LEADING)
														.add(dateModLabel).add(dateLabel).add(typeLabel)
														.add(pathLabel, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.add(fileLabel, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE).add(langLabel))))
						.addContainerGap()));
		generalPanelLayout
				.setVerticalGroup(generalPanelLayout
						.createParallelGroup(GroupLayout.LEADING)
						.add(generalPanelLayout
								.createSequentialGroup()
								.addContainerGap()
								.add(jLabel1)
								.addPreferredGap(LayoutStyle.RELATED)
								.add(titleField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.RELATED).add(jLabel2)
								.addPreferredGap(LayoutStyle.RELATED)
								.add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 113, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.RELATED).add(jLabel3)
								.addPreferredGap(LayoutStyle.RELATED).add(
										generalPanelLayout.createParallelGroup(GroupLayout.BASELINE)
												.add(tagsField, GroupLayout.PREFERRED_SIZE, 25,
														GroupLayout.PREFERRED_SIZE).add(selTagsB))
								.addPreferredGap(LayoutStyle.RELATED).add(jLabel5)
								.addPreferredGap(LayoutStyle.RELATED)
								.add(authorCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(
										generalPanelLayout.createParallelGroup(GroupLayout.BASELINE)
												.add(langLabel1).add(langLabel)).addPreferredGap(
										LayoutStyle.RELATED).add(
										generalPanelLayout.createParallelGroup(GroupLayout.BASELINE)
												.add(fileLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.add(fileLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)).addPreferredGap(
										LayoutStyle.RELATED).add(
										generalPanelLayout.createParallelGroup(GroupLayout.BASELINE)
												.add(pathLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.add(pathLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)).addPreferredGap(
										LayoutStyle.RELATED).add(
										generalPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(typeLabel1)
												.add(typeLabel)).addPreferredGap(LayoutStyle.RELATED).add(
										generalPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(dateLabel1)
												.add(dateLabel)).addPreferredGap(LayoutStyle.RELATED).add(
										generalPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(dateModLabel1)
												.add(dateModLabel)).add(73, 73, 73)));

		// Tabs are added in the order General, Notes, Details, giving indices 0, 1 and 2.
		// initFields depends on this order when it disables tab 2.
		jTabbedPane1.addTab("General", generalPanel);

		notesTextArea.setColumns(20);
		notesTextArea.setRows(5);
		jScrollPane3.setViewportView(notesTextArea);

		GroupLayout notesPanelLayout = new GroupLayout(notesPanel);
		notesPanel.setLayout(notesPanelLayout);
		notesPanelLayout.setHorizontalGroup(notesPanelLayout.createParallelGroup(GroupLayout.LEADING).add(
				notesPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.add(jScrollPane3, GroupLayout.DEFAULT_SIZE, 410, Short.MAX_VALUE)
						.addContainerGap()));
		notesPanelLayout.setVerticalGroup(notesPanelLayout.createParallelGroup(GroupLayout.LEADING).add(
				notesPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.add(jScrollPane3, GroupLayout.DEFAULT_SIZE, 422, Short.MAX_VALUE)
						.addContainerGap()));

		jTabbedPane1.addTab("Notes", notesPanel);

		jScrollPane2.setViewportView(propsTable);

		GroupLayout detailsPanelLayout = new GroupLayout(detailsPanel);
		detailsPanel.setLayout(detailsPanelLayout);
		detailsPanelLayout.setHorizontalGroup(detailsPanelLayout.createParallelGroup(GroupLayout.LEADING).add(
				detailsPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 410, Short.MAX_VALUE)
						.addContainerGap()));
		detailsPanelLayout.setVerticalGroup(detailsPanelLayout.createParallelGroup(GroupLayout.LEADING).add(
				detailsPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 422, Short.MAX_VALUE)
						.addContainerGap()));

		jTabbedPane1.addTab("Details", detailsPanel);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				GroupLayout.TRAILING,
				layout.createSequentialGroup().addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.TRAILING).add(GroupLayout.LEADING, jTabbedPane1,
								GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
								.add(layout.createSequentialGroup().add(okB, GroupLayout.PREFERRED_SIZE, 90,
										GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(cancelB,
										GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
		// The flexible gap below the fixed 472-pixel tab pane pushes the Ok and Cancel row to the
		// bottom edge when the dialog grows.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				GroupLayout.TRAILING,
				layout.createSequentialGroup().addContainerGap()
						.add(jTabbedPane1, GroupLayout.PREFERRED_SIZE, 472, GroupLayout.PREFERRED_SIZE).addPreferredGap(
								LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(
								layout.createParallelGroup(GroupLayout.BASELINE).add(cancelB).add(okB))
						.addContainerGap()));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Opens the tag chooser for the single document's tags or for the group's combined terms. It
	 * is seeded from the current field text, so tags typed but not yet saved carry over.
	 */
	private void selTagsBActionPerformed(ActionEvent evt) {// GEN-FIRST:event_selTagsBActionPerformed
		DocumentTagsDialog dlg = null;
		if (doc != null) {
			dlg = new DocumentTagsDialog(App.getInstance(), App.getRepository().getTagsTermVector(doc), null);
			dlg.setTitle("Edit tags: " + doc.getTitle());
		} else {
			dlg = new DocumentTagsDialog(App.getInstance(), App.getRepository().getGroupTermVector(docs), null);
			dlg.setTitle("Edit tags for " + docs.length + " documents");
		}
		dlg.setSelectedTags(tagsField.getText());
		dlg.setVisible(true);
		// A cancelled chooser leaves tagsField unchanged. Otherwise its selected tag line replaces
		// the field text.
		if (dlg.CANCELLED)
			return;
		tagsField.setText(dlg.getSelectedTagLine());
	}// GEN-LAST:event_selTagsBActionPerformed

	/**
	 * Disposes without touching CANCELLED, so the dialog reports a cancel.
	 */
	private void cancelBActionPerformed(ActionEvent evt) {// GEN-FIRST:event_cancelBActionPerformed
		this.dispose();
	}// GEN-LAST:event_cancelBActionPerformed

	/**
	 * Clears the flag before dispose so that the flag already reads false once setVisible returns.
	 * Nothing is copied into the document here.
	 */
	private void okBActionPerformed(ActionEvent evt) {// GEN-FIRST:event_okBActionPerformed
		CANCELLED = false;
		this.dispose();
	}// GEN-LAST:event_okBActionPerformed

	/**
	 * This and the other public components stay readable after dispose, which is how the edited
	 * title, description, tags, author and notes reach any code outside this dialog.
	 */
	public JComboBox authorCB;
	private JButton cancelB;
	private JLabel dateLabel;
	private JLabel dateLabel1;
	private JLabel dateModLabel;
	private JLabel dateModLabel1;
	public JTextArea descArea;
	public JPanel detailsPanel;
	private JLabel fileLabel;
	private JLabel fileLabel1;
	public JPanel generalPanel;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel5;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JScrollPane jScrollPane3;
	private JTabbedPane jTabbedPane1;
	private JLabel langLabel;
	private JLabel langLabel1;
	private JPanel notesPanel;
	public JTextArea notesTextArea;
	private JButton okB;
	private JLabel pathLabel;
	private JLabel pathLabel1;
	private JTable propsTable;
	private JButton selTagsB;
	public JTextField tagsField;
	public JTextField titleField;
	private JLabel typeLabel;
	private JLabel typeLabel1;
}
