/*
 * Shows a tag cloud: each non-blank key of a term-to-number map becomes a label whose font grows
 * with its number, laid out left to right and wrapped inside a vertically scrolling panel.
 * setModel copies the entries, finds the largest value and derives a font step. update then builds
 * one renderer cell per key and indexes the cells by lower-cased key. Selection is a set of keys;
 * selectItem and its kin change that set and repaint the affected cells through the renderer.
 * Mouse clicks and type-ahead keys also notify registered selection listeners. The cell renderer
 * can be replaced, but cells are built only in setModel, so a renderer set later shapes only
 * repaints.
 */
package com.obsarex.scan.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class CloudsList extends JPanel {

	private static final long serialVersionUID = -5056702413304471744L;
	/** Selection flags */
	public static final int SINGLE_SELECTION = 0;
	public static final int MULTIPLE_SELECTION_CTRL_CLICK = 1;
	public static final int MULTIPLE_SELECTION_CLICK = 2;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JPanel mapPanel;

	public CloudsList() {
		initComponents();
		setFocusable(true);
		requestFocus();
		addKeyListener(new KeyListener() {
			// Type-ahead state: the prefix typed so far and the time the last key was released.
			String word = "";
			long t0 = 0;

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				char ch = e.getKeyChar();
				if (ch == KeyEvent.CHAR_UNDEFINED) {
					System.out.println("****");
					return;
				}
				// Keys released more than 500 ms apart start a new prefix. Example: typing c then
				// a quickly searches for ca; pausing and then typing d searches for d.
				if ((System.currentTimeMillis() - t0) > 500) {
					word = "";
				}
				word += ch;
				String t = findTerm(word);
				// An already selected match is left alone and fires no event; any other match
				// replaces the whole selection, is scrolled into view and is reported to
				// listeners.
				if (t != null && !isSelected(t)) {
					selectItem(t, true);
					Point l = getCell(t).getLocation();
					mapPanel.scrollRectToVisible(new Rectangle(l.x, l.y, 100,
							100));
					fireSelectionChanged(t);
				}
				t0 = System.currentTimeMillis();
			}

			@Override
			public void keyTyped(KeyEvent e) {
			}
		});
	}

	public CloudsList(Iterator<Map.Entry<String, Number>> termsIterator) {
		this();
		setModel(termsIterator);
	}

	/**
	 * Scans keys in model order, so the first inserted key with the prefix wins; the match is
	 * case-sensitive.
	 */
	public String findTerm(String prefix) {
		for (String s : model.keySet()) {
			if (s.startsWith(prefix)) {
				return s;
			}
		}
		return null;
	}

	public CloudsList(Map<String, Number> terms) {
		this(terms.entrySet().iterator());
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		jScrollPane1 = new javax.swing.JScrollPane();
		mapPanel = new javax.swing.JPanel();
		setLayout(new java.awt.BorderLayout());
		setBackground(new java.awt.Color(255, 255, 255));
		mapPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
		mapPanel.setBackground(new java.awt.Color(255, 255, 255));
		mapPanel.setFont(new java.awt.Font("Dialog", 0, 10));
		jScrollPane1.setViewportView(mapPanel);
		add(jScrollPane1, java.awt.BorderLayout.CENTER);
	}

	/**
	 * Holds keys as given to the model, not lower-cased like the cell index.
	 */
	Set<String> selectedKeys = new HashSet<String>();
	/* 0=single,1=multiple select using ctrl held, 2=multiple 'toggle' select */
	int multipleSelect = MULTIPLE_SELECTION_CTRL_CLICK;
	/**
	 * Cells by lower-cased key, rebuilt on each update; when two keys differ only in case, only
	 * the later cell is kept here.
	 */
	HashMap<String, Component> children = null;
	float maxFontSize = 34;
	float minFontSize = 8;

	public boolean isMultipleSelectEnabled() {
		return multipleSelect > SINGLE_SELECTION;
	}

	public int getSelectionMode() {
		return multipleSelect;
	}

	public void setSelectionMode(int mode) {
		// Any out-of-range mode falls back to single selection; for example, 5 becomes
		// SINGLE_SELECTION.
		this.multipleSelect = (mode >= SINGLE_SELECTION && mode <= MULTIPLE_SELECTION_CLICK) ? mode
				: SINGLE_SELECTION;
	}

	/**
	 * Returns the live set, so changes made through it alter the selection without repainting any
	 * cell.
	 */
	public Set<String> getSelectedItems() {
		return selectedKeys;
	}

	public boolean isSelectionEmpty() {
		return !selectedKeys.iterator().hasNext();
	}

	public boolean isSelected(String key) {
		return selectedKeys.contains(key);
	}

	/**
	 * i indexes the model's insertion order and must be below its key count.
	 */
	public void selectIndex(int i, boolean newselection) {
		if (model.keySet().isEmpty()) {
			return;
		}
		String key = (String) model.keySet().toArray()[i];
		selectItem(key, newselection);
	}

	public float getMaxFontSize() {
		return maxFontSize;
	}

	public float getMinFontSize() {
		return minFontSize;
	}

	/**
	 * The font limits feed only the step computed in setModel, so a change here shows after the
	 * next setModel.
	 */
	public void setMaxFontSize(int fs) {
		maxFontSize = fs;
	}

	public void setMinFontSize(int fs) {
		minFontSize = fs;
	}

	Map<String, Number> model;

	public void setModel(Map<String, Number> terms) {
		setModel(terms.entrySet().iterator());
	}

	/**
	 * Largest value in the current model; it starts at 0, so negative values never raise it.
	 */
	double max = 0;

	/**
	 * Blank or whitespace-only keys are dropped. A repeated key keeps its first position but takes
	 * the last value, while max still counts every value read.
	 */
	public void setModel(Iterator<Map.Entry<String, Number>> terms) {
		max = 0;
		model = new LinkedHashMap<String, Number>();
		for (Iterator<Map.Entry<String, Number>> i = terms; i.hasNext();) {
			Map.Entry<String, Number> me = i.next();
			if (me.getKey().trim().length() == 0) {
				continue;
			}
			model.put(me.getKey(), me.getValue());
			double value = me.getValue().doubleValue();
			if (value >= max) {
				max = value;
			}
		}
		// Maps the largest value to maxFontSize. Example: sizes 8 to 34 and a largest value of 13
		// give delta 2, so a value of 5 renders at 18. With no positive value every cell renders
		// at minFontSize. Must precede initMap, whose renderer reads it.
		delta = max > 0 ? (maxFontSize - minFontSize) / (float) max : 0;
		initMap();
	}

	synchronized void initMap() {
		update();
	}

	float delta = 0;

	/**
	 * Rebuilds every cell from scratch; selection carries over only through the isSelected check
	 * when each cell is rendered.
	 */
	private void update() {
		children = new HashMap<String, Component>();
		mapPanel.removeAll();
		// Horizontal scrolling is off, so FlowLayout wraps the cells to the viewport width.
		jScrollPane1
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		mapPanel.setBackground(Color.WHITE);
		mapPanel.setOpaque(true);
		((FlowLayout) mapPanel.getLayout()).setVgap(0);
		int count = 0;
		JComponent l = null;
		for (Map.Entry<String, Number> me : model.entrySet()) {
			String key = me.getKey();
			JComponent cell = getCellRenderer().getCellRendererComponent(this,
					key, me.getValue(), isSelected(key));
			cell.addMouseListener(createCellMouseListener(key));
			mapPanel.add(cell);
			children.put(key.toLowerCase(), cell);
			count++;
			l = cell;
		}
		// Size the panel to the wrapped cells once the last cell is placed
		if (l != null) {
			l.addComponentListener(new ComponentListener() {

				public void componentHidden(ComponentEvent e) {
				}

				public void componentMoved(ComponentEvent e) {
					// Height is the bottom edge of the last cell, so the scroll pane can reach it:
					// a cell at y 300 and 20 high gives 320. Width follows the viewport, less 10
					// pixels.
					int w = jScrollPane1.getViewport().getSize().width - 10;
					int h = e.getComponent().getLocation().y
							+ e.getComponent().getSize().height;
					mapPanel.setPreferredSize(new Dimension(w, h));
				}

				public void componentResized(ComponentEvent e) {
				}

				public void componentShown(ComponentEvent e) {
				}

			});
		}
		// Lays out at once, so cells get their positions now rather than at the next validation.
		mapPanel.getLayout().layoutContainer(mapPanel);
	}

	/**
	 * Looks the key up case-insensitively; returns null for a key that has no cell.
	 */
	public JComponent getCell(String key) {
		return (JComponent) children.get(key.toLowerCase());
	}

	public Map<String, Component> getCells() {
		return children;
	}

	public Map<String, Number> getModel() {
		return model;
	}

	/**
	 * In either multiple mode, selecting a selected key unselects it. Otherwise a new selection,
	 * or single mode, clears the set first. Example: in single mode, clicking a selected key
	 * clears the set and adds the key again, so it stays selected.
	 */
	public void selectItem(String key, boolean newselection) {
		if (isSelected(key) && getSelectionMode() > SINGLE_SELECTION) {
			unSelectItem(key);
			return;
		}
		if (newselection || getSelectionMode() == SINGLE_SELECTION) {
			unSelectAll();
		}
		selectedKeys.add(key);
		getCellRenderer().renderComponent(getCell(key), true);
		requestFocus();
	}

	public void unSelectItem(String key) {
		selectedKeys.remove(key);
		getCellRenderer().renderComponent(getCell(key), false);
	}

	/**
	 * Cells are repainted before the clear, because the loop needs the keys.
	 */
	public void unSelectAll() {
		for (String key : selectedKeys) {
			getCellRenderer().renderComponent(getCell(key), false);
		}
		selectedKeys.clear();
	}

	/**
	 * Adds to the current selection rather than replacing it, then paints every selected cell.
	 */
	public void selectAll() {
		selectedKeys.addAll(model.keySet());
		for (String key : selectedKeys) {
			getCellRenderer().renderComponent(getCell(key), true);
		}
	}

	public interface CloudsListSelectionListener {
		public void selectionChanged(String key);
	}

	Vector<CloudsListSelectionListener> ls = new Vector<CloudsListSelectionListener>();

	public void addCloudsListSelectionListener(CloudsListSelectionListener tsl) {
		ls.add(tsl);
	}

	public void removeCloudsListSelectionListener(CloudsListSelectionListener tsl) {
		ls.remove(tsl);
	}

	public CloudsListSelectionListener[] getCloudsListSelectionListener() {
		return ls.toArray(new CloudsListSelectionListener[0]);
	}

	/**
	 * Listeners run in registration order on the calling thread.
	 */
	public void fireSelectionChanged(String key) {
		for (CloudsListSelectionListener l : ls) {
			l.selectionChanged(key);
		}
	}

	public interface CloudsListCellRenderer {
		public JComponent getCellRendererComponent(CloudsList list, Object key,
				Number value, boolean selected);

		public void renderComponent(JComponent c, boolean selected);
	}

	public void setCellRenderer(CloudsListCellRenderer clcr) {
		this._renderer = clcr;
	}

	public CloudsListCellRenderer getCellRenderer() {
		return _renderer;
	}

	public boolean contains(String key) {
		return children.containsKey(key);
	}

	/*
	 * Updates the UI in the map (Override to update font etc.)
	 */
	@Override
	public void updateUI() {
		// JPanel's constructor calls updateUI before initComponents creates mapPanel, hence the
		// null check.
		super.updateUI();
		if (mapPanel != null) {
			mapPanel.updateUI();
			for (int i = 0; i < mapPanel.getComponentCount(); i++) {
				((JComponent) mapPanel.getComponent(i)).updateUI();
			}
		}
	}

	// Cell renderer
	transient CloudsListCellRenderer _renderer = new DefaultCloudsListCellRenderer();

	public class DefaultCloudsListCellRenderer implements
			CloudsListCellRenderer {
		/**
		 * The colors come from the look and feel when this renderer is created; a later
		 * look-and-feel change does not refresh them.
		 */
		public Color NORMAL_FG_COLOR = UIManager.getDefaults().getColor(
				"List.foreground");
		public Color NORMAL_BG_COLOR = UIManager.getDefaults().getColor(
				"List.background");
		public Color SEL_FG_COLOR = UIManager.getDefaults().getColor(
				"List.selectionForeground");
		public Color SEL_BG_COLOR = UIManager.getDefaults().getColor(
				"List.selectionBackground");
		public Border NORMAL_BORDER = null;
		public Border SEL_BORDER = BorderFactory.createLineBorder(Color.GRAY,
				2);
		public Font FONT = new Font("Dialog", Font.PLAIN, 10);

		public DefaultCloudsListCellRenderer() {
		}

		public JComponent getCellRendererComponent(CloudsList list, Object key,
				Number value, boolean selected) {
			JLabel c = new JLabel();
			c.setFont(FONT);
			c.setOpaque(true);
			c.setHorizontalAlignment(JLabel.LEFT);
			c.setText(key.toString());
			c.setToolTipText(key.toString() + ": " + value);
			float n = value.floatValue();
			// The size grows linearly from minFontSize, so a value of 0 stays at minFontSize;
			// delta must already hold the current model's step.
			c.setFont(c.getFont().deriveFont(minFontSize + n * delta));
			// Keeps the raw number on the label, where code can read it back from the cell.
			c.putClientProperty("value", value);
			renderComponent(c, selected);
			return c;
		}

		public void renderComponent(JComponent c, boolean selected) {
			// getCell yields null for a selected key that has no cell, so such keys are skipped.
			if (c == null) {
				return;
			}
			if (!selected) {
				c.setForeground(NORMAL_FG_COLOR);
				c.setBackground(NORMAL_BG_COLOR);
				c.setBorder(NORMAL_BORDER);
			} else {
				c.setForeground(SEL_FG_COLOR);
				c.setBackground(SEL_BG_COLOR);
				c.setBorder(SEL_BORDER);
			}
		}
	}

	// Mouse listener
	public CellMouseListener createCellMouseListener(String key) {
		return new CellMouseListener(key);
	}

	public class CellMouseListener implements MouseListener {
		String _key = null;

		public CellMouseListener(String key) {
			_key = key;
		}

		public String getCellKey() {
			return _key;
		}

		public void mouseClicked(MouseEvent e) {
			// Groups as single OR (no Ctrl AND Ctrl-click mode): in single mode, and for plain
			// clicks in Ctrl-click mode, a new selection starts. Ctrl-clicks, and every click in
			// toggle mode, add or toggle the key.
			selectItem(_key, getSelectionMode() == SINGLE_SELECTION
					|| ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0)
					&& getSelectionMode() == MULTIPLE_SELECTION_CTRL_CLICK);
			// Listeners are notified even when the click unselected the key.
			fireSelectionChanged(_key);
		}

		/**
		 * The popup trigger is checked on both press and release, because platforms raise it on
		 * different events; the menu shown is this list's own, placed at the cell.
		 */
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger() && getComponentPopupMenu() != null) {
				getComponentPopupMenu().show(e.getComponent(), e.getX(),
						e.getY());
			}
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}
	};

	/**
	 * Adds every model key to the selection and notifies listeners once rather than once per key.
	 */
	public Action selectAllAction = new App.AppAction("Select all", null, true) {

		public void actionPerformed(ActionEvent e) {
			selectAll();
			fireSelectionChanged("");
		}

	};

	public Action unSelectAllAction = new App.AppAction("Unselect all", null,
			true) {
		// Repaints and clears all selected cells, then notifies listeners once.
		public void actionPerformed(ActionEvent e) {
			unSelectAll();
			fireSelectionChanged("");
		}
	};

}
