/*
 * Shows a list of Document objects in a Swing table with two layouts: a detailed view with one
 * column per chosen Property, and a list view with one column drawn as a panel per document. The
 * columns and colWidth vectors hold the chosen properties and their widths in parallel.
 * setDocuments rebuilds the inner model over them, reapplies the widths and attaches a listener
 * that copies width changes back. Sort state (sortedBy, sortedAsc) lives on the table, and
 * setSortedBy makes the current model re-sort the shared document list in place before refreshing.
 * Header clicks, the header popup and the Columns, Sort by and View mode menus all call these same
 * methods.
 */
package com.obsarex.scan.ui;

import com.obsarex.scan.Document;
import com.obsarex.scan.Property;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class DocumentsTable extends JTable {

	private static final long serialVersionUID = -860533103664820929L;

	/**
	 * Values for viewMode; getColumnCount, getColumnName, the cell renderer and the header
	 * listeners all branch on them.
	 */
	public final int TABLE_VIEW = 0;
	public final int LIST_VIEW = 1;

	/**
	 * DocumentsTableContext.restoreState writes this field directly, without going through
	 * setViewMode.
	 */
	int viewMode = TABLE_VIEW;
	
	/**
	 * Properties shown as columns, indexed by model column; colWidth keeps one width per entry at
	 * the same position, and DocumentsTableContext saves and restores both by position.
	 */
	Vector<Property> columns = new Vector<Property>();
	Vector<Integer> colWidth = new Vector<Integer>();
	/**
	 * Attached to each column in setDocuments; on any preferred width change it re-reads every
	 * column in view order into a new colWidth vector.
	 */
	transient PropertyChangeListener pcl = null;

	String _id = null;

	/**
	 * Null means no property was chosen, in which case the model orders by document score;
	 * sortedAsc flips the sign of every comparison.
	 */
	Property sortedBy = null;
	boolean sortedAsc = false;

	String _contextId = null;

	public DocumentsTable() {
		super();

		setAutoCreateColumnsFromModel(true);

		setShowHorizontalLines(false);
		setShowVerticalLines(false);

		this.getColumnModel().addColumnModelListener(
				new TableColumnModelListener() {
					public void columnAdded(TableColumnModelEvent e) {
					}

					public void columnRemoved(TableColumnModelEvent e) {
					}

					// Keeps columns in step with a drag: the Property entries at from and to are
					// swapped, then the model indices of those two TableColumns are swapped, so
					// lookups of columns by the index the renderers receive still find the
					// matching property. When from equals to, both swaps leave everything as it
					// was.
					public void columnMoved(TableColumnModelEvent e) {
						int to = e.getToIndex();
						int from = e.getFromIndex();

						Property u = columns.get(to);
						columns.set(to, columns.get(from));
						columns.set(from, u);

						TableColumnModel tcm = (TableColumnModel) e.getSource();
						int toModelIndex = tcm.getColumn(to).getModelIndex();

						tcm.getColumn(to).setModelIndex(
								tcm.getColumn(from).getModelIndex());
						tcm.getColumn(from).setModelIndex(toModelIndex);

					}

					public void columnMarginChanged(ChangeEvent e) {
					}

					public void columnSelectionChanged(ListSelectionEvent e) {
					}
				});

		pcl = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// The vector is rebuilt whole rather than patched, so its order follows the
				// current view order of the columns.
				if (evt.getPropertyName().equals("preferredWidth")) {
					TableColumnModel tcm = getColumnModel();
					int n = tcm.getColumnCount();
					colWidth = new Vector<Integer>();
					for (int i = 0; i < n; i++) {
						colWidth.add(tcm.getColumn(i).getPreferredWidth());
					}
				}
			}
		};

		this.getTableHeader().addMouseListener(new MouseListener() {

			// Clicking the header of the column already sorted on flips the direction; any other
			// column becomes the sort property with the current direction kept.
			public void mouseClicked(MouseEvent e) {

				// table mode only
				if (viewMode != TABLE_VIEW)
					return;

				if (e.isPopupTrigger())
					return; // we dont want to sort on right click

				TableColumnModel columnModel = getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				// The view index is converted to a model index before indexing columns.
				int column = convertColumnIndexToModel(viewColumn);

				Property p = columns.get(column);

				boolean asc = isSortAscending();

				if (getSortedBy() != null && getSortedBy().equals(p))
					asc = !asc;

				setSortedBy(p, asc);
				initSortMenu(); // update menu
			}

			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			// Called on both press and release because platforms differ on which of the two events
			// reports the popup trigger.
			private boolean maybeShowPopup(MouseEvent e) {

				// table mode only here
				if (viewMode != TABLE_VIEW)
					return false;

				if (e.isPopupTrigger()) {

					// show the columns menu here but keep its original invoker

					Component invoker = columnsMenu.getPopupMenu().getInvoker();
					// Showing the popup at the header makes the header its invoker; the old
					// invoker is put back so the same popup still works as the submenu of
					// columnsMenu.
					columnsMenu.getPopupMenu().show(e.getComponent(), e.getX(),
							e.getY());
					columnsMenu.getPopupMenu().setInvoker(invoker);

					return true;
				}
				return false;
			}
		});

		// set renderer for the column header to add sort arrows
		this.getTableHeader().setDefaultRenderer(new DefaultTableCellRenderer() {				
			
			private static final long serialVersionUID = -4365342323116406417L;

			ImageIcon upIcon = new ImageIcon(getClass().getResource(
					"/com/obsarex/scan/ui/resources/icons/up.png"));
			ImageIcon downIcon = new ImageIcon(getClass().getResource(
					"/com/obsarex/scan/ui/resources/icons/down.png"));

			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {

				JLabel c = (JLabel) super.getTableCellRendererComponent(table,
						value, isSelected, hasFocus, row, column);

				// When sortedAsc is false the up icon is shown, when true the down icon; unsorted
				// columns have their icon cleared because the renderer label is reused for every
				// header cell.
				if (sortedBy != null && columns.get(column).equals(sortedBy)) {
					if (!sortedAsc) {
						c.setIcon(upIcon);
					} else {
						c.setIcon(downIcon);
					}
				} else {
					c.setIcon(null);
				}

				// Text sits left of the icon, so the arrow appears after the label.
				c.setHorizontalTextPosition(JLabel.LEFT);
				c.setBackground(UIManager.getDefaults().getColor(
						"Button.background"));
				c.setBorder(BorderFactory.createEtchedBorder());

				return c;
			}
		});

		// One renderer instance serves every cell through getCellRenderer.
		_renderer = new DocumentsTableRenderer();
		DefaultCellEditor editor = (DefaultCellEditor) this
				.getDefaultEditor(Object.class);
		// Single and double clicks therefore stay selection gestures.
		editor.setClickCountToStart(3); // edit on triple click

		// The table starts with a single Title column 100 wide, keeping columns and colWidth the
		// same length.
		columns.add(Property.TITLE);
		colWidth.add(100);

		// The menus read columns, sortedBy and viewMode, so they are built only after those hold
		// their starting values.
		initColumnsMenu();
		initSortMenu();
		initViewModeMenu();
	}

	List<Document> _docs = null;

	public Collection<Document> getDocuments() {
		return _docs;
	}

	/**
	 * The new model sorts the very same list in place when a sort property is set, so the caller's
	 * list order changes too. Auto-created columns start at default width; saved widths are
	 * reapplied by position, and columns beyond the end of colWidth keep the default. Row height
	 * is 70 in list view to fit the document panel, 20 in table view.
	 */
	public void setDocuments(List<Document> docs) {
		_docs = docs;

		setModel(new DocumentsTableModel(docs));

		int i = 0;
		Enumeration<TableColumn> en = this.getColumnModel().getColumns();
		while (en.hasMoreElements()) {
			TableColumn col = en.nextElement();
			if (i < colWidth.size()) {
				col.setPreferredWidth(colWidth.get(i));
			}

			i++;
			col.addPropertyChangeListener(pcl);
		}

		if (viewMode == LIST_VIEW) {
			setRowHeight(70);
			setRowMargin(2);
		} else {
			setRowHeight(20);
			setRowMargin(0);
		}
		
	}

	/**
	 * Rebuilds model and columns from the current state; does nothing until documents have been
	 * set.
	 */
	public void update() {
		if (_docs != null)
			setDocuments(_docs);
	}

	/**
	 * Fires VIEW_MODE with old and new values, then rebuilds so getColumnCount sees the new mode,
	 * then syncs the radio items, which initViewModeMenu creates in the constructor.
	 */
	public void setViewMode(int mode) {
		firePropertyChange("VIEW_MODE", viewMode, mode);

		viewMode = mode;
		update();

		rb1.setSelected(viewMode == TABLE_VIEW);
		rb2.setSelected(viewMode == LIST_VIEW);
	}

	public int getViewMode() {
		return viewMode;
	}

	/**
	 * Column -1 is the model's signal to return the Document itself rather than a cell value.
	 */
	public Document getSelectedDocument() {
		return (Document) getModel().getValueAt(getSelectedRow(), -1);
	}

	/**
	 * Row indices go to the model as they are, without view-to-model conversion.
	 */
	public Document[] getSelectedDocuments() {
		int[] rows = getSelectedRows();
		Document[] docs = new Document[rows.length];
		for (int i = 0; i < rows.length; i++) {
			docs[i] = (Document) getModel().getValueAt(rows[i], -1);
		}
		return docs;
	}

	/**
	 * Holds only the document list; columns, viewMode and the sort state are read from the outer
	 * table on each call, so changes to them show on the next redraw or rebuild.
	 */
	class DocumentsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 7748718113080906052L;

		List<Document> _docs = null;
		Collection<Document> _copy = null;
		Property _sortedBy = null;

		public DocumentsTableModel(List<Document> docs) {
			_docs = docs;

			if (getSortedBy() != null)
				sort();
		}

		public int getRowCount() {
			return _docs.size();
		}

		/**
		 * List view collapses to one unnamed column whose value is the whole Document.
		 */
		public int getColumnCount() {
			if (viewMode == LIST_VIEW) {
				return 1;
			}

			return columns.size();
		}

		public String getColumnName(int i) {
			if (viewMode == LIST_VIEW) {
				return null;
			}

			return columns.get(i).getLabel();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			Document d = _docs.get(rowIndex);

			if (d == null)
				return null;

			// Column -1, or any column in list view, yields the Document for the renderer and the
			// selection getters.
			if (columnIndex == -1 || viewMode == LIST_VIEW)
				return d;

			Property p = columns.get(columnIndex);

			// dates are handled differently (type 2 is a date)
			if (p.getType() == Property.TYPE_DATE) {
				Date date = (Date) d.get(p);

				// Dates become short date-and-time text in the default locale, so the renderer and
				// editor see a String.
				DateFormat df = DateFormat.getDateTimeInstance(
						DateFormat.SHORT, DateFormat.SHORT);
				return df.format(date);
			}

			return d.get(p);

		}

		public boolean isCellEditable(int row, int col) {
			
			if (viewMode == LIST_VIEW)
				return false;
			
			Property p = columns.get(col);
			return p.isEditable();
		}

		/**
		 * Rendering ignores this class because getCellRenderer returns _renderer for every cell;
		 * JTable still uses it to pick a default editor.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			Property p = columns.get(columnIndex);
			if (p.getType() == Property.TYPE_DATE)
				return Date.class;

			return String.class;
		}

		public void setValueAt(Object aValue, int row, int col) {

			// An edit that leaves the shown value unchanged is not written or committed; otherwise
			// the value is stored on the Document and committed at once.
			if (aValue.equals(getValueAt(row, col)))
				return;

			Property p = columns.get(col);
			Document d = _docs.get(row);
			d.set(p, aValue);
			d.commit();
		}
		
		
		/**
		 * Sorts the shared list in place. The property is captured into _sortedBy when sorting
		 * starts, while direction is read from sortedAsc in each comparison. Null entries compare
		 * equal to everything; other values compare by lowercased text. Example: with no property
		 * and sortedAsc false, scores 0.2 and 0.9 compare as -1 times -1, giving 1, so 0.9 comes
		 * first.
		 */
		public void sort() {

			_sortedBy = getSortedBy();

			Collections.sort(_docs, new Comparator<Object>() {

				public int compare(Object o1, Object o2) {

					if (o1 == null || o2 == null)
						return 0;

					Document d1 = (Document) o1;
					Document d2 = (Document) o2;

					// no sort property: order by score; type 2 is a date, type 3 an integer
					if (_sortedBy == null) {
						return (sortedAsc ? 1 : -1)
								* (new Float(d1.getScore())
										.compareTo(new Float(d2.getScore())));
					} else if (_sortedBy.getType() == Property.TYPE_DATE) {
						return (sortedAsc ? 1 : -1)
								* ((Date) d1.get(_sortedBy))
										.compareTo((Date) d2.get(_sortedBy));
					} else if (_sortedBy.getType() == Property.TYPE_INT) {
						return (sortedAsc ? 1 : -1)
								* ((Integer) d1.get(_sortedBy))
										.compareTo((Integer) d2.get(_sortedBy));
					} else {
						return (sortedAsc ? 1 : -1)
								* (d1.get(_sortedBy).toString().toLowerCase()
										.compareTo(d2.get(_sortedBy).toString()
												.toLowerCase()));
					}
				}

			});
		}
	}

	TableCellRenderer _renderer = null;

	/**
	 * Every cell, in either view mode and whatever its column class, uses the one shared renderer.
	 */
	public TableCellRenderer getCellRenderer(int row, int column) {		
		return _renderer;
	}

	public class DocumentsTableRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = -5722782078062001696L;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			
			// Null values, such as a null document, show as an empty label.
			if (value == null) {
				return new JLabel();
			}
			
			// A new DocumentViewPanel is built for each paint; only selected rows get an opaque
			// selection background.
			if (viewMode == LIST_VIEW) {
				Document d = (Document) value;
				DocumentViewPanel p = new DocumentViewPanel(d);

				if (isSelected) {
					p.setOpaque(true);
					p.setBackground(table.getSelectionBackground());
				}

				return p;
			}
			
			// A faded title colour set below is kept as the unselected foreground; it is dropped
			// here so the next cell starts from the table's own colour.
			setForeground(null);
			JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The tooltip holds the full text, which a narrow column may cut off.
			c.setToolTipText(value.toString());

			Property p = columns.get(column);
			c.setIcon(null);
			
			// Title cells get the document's small MIME-type icon. A score strictly between 0 and
			// 1 goes into the tooltip and fades the text: alpha is 100 plus score times 155,
			// rounded, so 0.5 gives 100 + 78 = 178 of 255. Other scores keep the table's full
			// foreground.
			if (p.equals(Property.TITLE)) {
				Document d = (Document) getModel().getValueAt(row, -1);
				c.setIcon(d.getMimeType().getMimeTypeUI().getSmallIcon());
				
				if (d.getScore() > 0 && d.getScore() < 1) {
					c.setToolTipText(d.getScore() + " " + value.toString());
					Color fg = table.getForeground(); 
					c.setForeground(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 100 + Math.round(d.getScore() * 155)));
				} else {
					c.setForeground(table.getForeground());
				}
				
			} else if (p.equals(Property.FILESIZE)) {
				// File sizes arrive as Integer and are shown as text from Util.formatFileSize.
				int n = (Integer) value;
				c.setText(Util.formatFileSize(n));
			}

			// set cell background
			if (!isSelected) {

				// Unselected rows stripe white and light blue; with more than one column shown,
				// the sorted column gets its own pair of shades. The background is set for each
				// cell because the renderer is shared.
				Color bg = Color.WHITE;
				// highlight the sorted column

				if (sortedBy != null && columns.size() > 1 && columns.get(column).equals(sortedBy)) {
					if (row % 2 == 0)
						bg = new Color(245, 245, 245);
					else
						bg = new Color(229, 236, 245);
				} else if (row % 2 > 0) {
					bg = new Color(238, 246, 255);
				}

				c.setBackground(bg);

			} else {
				// The focused editable cell of a selected row gets a gray line border.
				if (p.isEditable() && hasFocus) {
					c.setBorder(BorderFactory.createLineBorder(Color.GRAY));
				}
			}

			return c;
		}
	}

	JMenu columnsMenu = null;

	/**
	 * Rebuilds the Columns menu from all properties except those whose names start with an
	 * underscore and TEXT, checking the ones currently shown. Later calls empty and refill the
	 * same JMenu, so anything holding it keeps a working menu.
	 */
	void initColumnsMenu() {
		if (columnsMenu == null)
			columnsMenu = new JMenu("Columns");
		else
			columnsMenu.removeAll();

		for (final Property p : Property.getAllProperties()) {

			if (p.getName().startsWith("_")) // hidden property
				continue;
			
			if (p.equals(Property.TEXT))
				continue;

			JCheckBoxMenuItem item = new JCheckBoxMenuItem(p.getLabel());
			item.setSelected(columns.contains(p));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Checking appends the property as the last column, 50 wide. Unchecking the
					// only remaining column re-checks the item instead, so this menu never leaves
					// the table without a column.
					if (((JCheckBoxMenuItem) e.getSource()).isSelected()) {
						columns.add(p);
						colWidth.add(50);
						
					} else {
						
						if (columns.size() == 1) { //removing last column, keep one
							((JCheckBoxMenuItem) e.getSource()).setSelected(true);
							return;
						}

						// The width to drop is found by matching header text to the property's
						// label, walking columns in view order as colWidth does.
						int i = 0;
						Enumeration<TableColumn> en = getColumnModel().getColumns();
						while (en.hasMoreElements()) {
							TableColumn col = en.nextElement();

							if (col.getHeaderValue().equals(p.getLabel())) {
								colWidth.remove(i);
								break;
							}

							i++;
						}
						
						columns.remove(p);
						
					}

					// Rebuilds the TableColumns from the changed columns list.
					update();
				}
			});

			columnsMenu.add(item);
		}
	}

	JMenu sortMenu = null;

	/**
	 * Rebuilds the Sort by menu as one button group: No sorting, one item per property passing the
	 * same filter as the Columns menu, then an Ascending order checkbox. Each action reads the
	 * other half of the state as it stands, so choosing a property keeps the direction and
	 * toggling direction keeps the property.
	 */
	void initSortMenu() {
		if (sortMenu == null)
			sortMenu = new JMenu("Sort by");
		else
			sortMenu.removeAll();

		final ButtonGroup group1 = new ButtonGroup();

		JRadioButtonMenuItem rb = new JRadioButtonMenuItem("No sorting");
		rb.setSelected(getSortedBy() == null);
		rb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JRadioButtonMenuItem) e.getSource()).isSelected()) {
					setSortedBy(null, isSortAscending());
				}
			}
		});

		group1.add(rb);
		sortMenu.add(rb);
		sortMenu.addSeparator();

		for (final Property p : Property.getAllProperties()) {

			if (p.getName().startsWith("_")) // hidden property
				continue;
			
			if (p.equals(Property.TEXT))
				continue;

			JRadioButtonMenuItem item = new JRadioButtonMenuItem(p.getLabel());
			item.setSelected(getSortedBy() != null && getSortedBy().equals(p));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (((JRadioButtonMenuItem) e.getSource()).isSelected()) {
						setSortedBy(p, isSortAscending());
					}
				}
			});

			group1.add(item);
			sortMenu.add(item);
		}

		sortMenu.addSeparator();

		JCheckBoxMenuItem asc = new JCheckBoxMenuItem("Ascending order");
		asc.setSelected(isSortAscending());
		asc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSortedBy(getSortedBy(), ((JCheckBoxMenuItem) e.getSource()).isSelected());
			}
		});

		sortMenu.add(asc);
	}

	JMenu viewModeMenu = null;
	JRadioButtonMenuItem rb1, rb2;

	/**
	 * Built once; later calls only select the item at index viewMode, which relies on TABLE_VIEW
	 * and LIST_VIEW being 0 and 1 in item order.
	 */
	void initViewModeMenu() {

		if (viewModeMenu != null) {
			((JRadioButtonMenuItem) viewModeMenu.getMenuComponent(viewMode)).setSelected(true);
			return;
		}

		viewModeMenu = new JMenu("View mode");
		ButtonGroup g = new ButtonGroup();

		rb1 = new JRadioButtonMenuItem("Detailed view");
		rb1.setSelected(viewMode == TABLE_VIEW);
		rb1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JRadioButtonMenuItem) e.getSource()).isSelected()) {
					setViewMode(TABLE_VIEW);
				}
			}
		});

		rb2 = new JRadioButtonMenuItem("List view");
		rb2.setSelected(viewMode == LIST_VIEW);
		rb2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JRadioButtonMenuItem) e.getSource()).isSelected()) {
					setViewMode(LIST_VIEW);
				}
			}
		});

		g.add(rb1);
		g.add(rb2);
		viewModeMenu.add(rb1);
		viewModeMenu.add(rb2);

	}

	/**
	 * Compares the highest and lowest selected indices, so rows 2 and 5 give 3 and true; with no
	 * selection both are -1 and the result is false.
	 */
	public boolean isMultipleDocumentsSelected() {
		return selectionModel.getMaxSelectionIndex()
				- selectionModel.getMinSelectionIndex() > 0;
	}

	public void setSortedBy(Property p, boolean asc) {
		// Both fields are set before sorting because sort reads them.
		sortedBy = p;
		sortedAsc = asc;
		// Before any documents are set the table has its default model; the next model sorts.
		if (getModel() instanceof DocumentsTableModel)
			((DocumentsTableModel) getModel()).sort();
		// A full table change repaints the rows and the header arrows.
		this.tableChanged(new TableModelEvent(this.getModel()));
		
	}

	public Property getSortedBy() {
		return sortedBy;
	}

	public boolean isSortAscending() {
		return sortedAsc;
	}

}
