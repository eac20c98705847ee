/*
 * A tag cloud, built on CloudsList and loaded from the repository's tags, that can highlight the
 * group of related tags around a tag. hlGroup tints each group member with a saturation given by
 * its group count relative to the tag's own weight, and it records the members in group so that
 * unhlGroup can reset them. Highlighting follows the selection, follows the mouse pointer through
 * the cell listener, or is off. Optional auto selection extends a selection to every tag in the
 * selected tags' groups.
 */
package com.obsarex.scan.ui;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Displays the tag cloud of the repository.
 */
public class TagList extends CloudsList {
	private static final long serialVersionUID = 5326668928424537382L;
	public static final int HIGHLIGHT_OFF = 0;
	public static final int HIGHLIGHT_ON_HOVER = 1;
	public static final int HIGHLIGHT_ON_SELECT = 2;
	/**
	 * When set, selecting a tag also selects the rest of its group.
	 */
	boolean autoSelGroup = false; // group auto selection
	/**
	 * One of the HIGHLIGHT_* constants; it is not checked, so other values act like HIGHLIGHT_OFF.
	 */
	int highlightGroup=HIGHLIGHT_ON_SELECT;// group highlight
	public TagList() {
	}

	public TagList(Map<String, Number> tags) {
		super(tags);
	}
	@Override
	public void fireSelectionChanged(String key) {
		if (highlightGroup == HIGHLIGHT_ON_SELECT) {
			// The previous highlight is cleared first; then each selected tag's group is tinted,
			// and group builds up the union of all of them.
			unhlGroup();
			if (!this.isSelectionEmpty()) {
				for (String tag : getSelectedItems())
					hlGroup(tag);
			}
		}
		if (autoSelGroup) {
			if (!this.isSelectionEmpty()) {
				// select all tags that belong to the same group
				Map<String, Number> g = group;
				if (g.size() == 0) {
					g = new HashMap<String, Number>();
					for (String tag : getSelectedItems())
						g.putAll(App.getRepository().getTagGroup(tag)); // every selected tag's group
				}
				for (String tag : g.keySet()) {
					// Only tags not yet selected are added, so existing selections are left alone.
					if (this.isSelected(tag) == false)
						this.selectItem(tag, false);
				}
			}
		}
		super.fireSelectionChanged(key);
	}
	public void reload() {
		this.setModel(App.getRepository().getTags());
	}
	public void setGroupAutoSelection(boolean yes) {
		this.autoSelGroup = yes;
	}
	public boolean isGroupAutoSelectionOn() {
		return this.autoSelGroup;
	}
	public void setGroupHighlightMode(int mode) {
		this.highlightGroup = mode;
	}
	public int getGroupHighlightMode() {
		return this.highlightGroup;
	}

	@Override
	public CellMouseListener createCellMouseListener(String key) {
		return new TagCellMouseListener(key);
	}
	public class TagCellMouseListener extends CellMouseListener {
		public TagCellMouseListener(String key) {
			super(key);
		}
		@Override
		public void mouseEntered(MouseEvent e) {
			// Hover highlighting lasts only while the pointer is over the cell; mouseExited clears
			// it.
			if (highlightGroup == HIGHLIGHT_ON_HOVER)
				hlGroup(getCellKey());
		}

		@Override
		public void mouseExited(MouseEvent e) {
			if (highlightGroup == HIGHLIGHT_ON_HOVER)
				unhlGroup();
		}
	}
	Map<String, Number> group = new HashMap<String, Number>();
	public float HIGHLIGHT_COLOR_HUE = 0.125F;
	void hlGroup(String t) {
		Map<String, Number> tagGroup = App.getRepository().getTagGroup(t);
		// weight of the given tag
		int w = this.getModel().get(t).intValue();
		for (Map.Entry<String, Number> e : tagGroup.entrySet()) {
			JComponent c = getCell(e.getKey());
			if (c == null) {
				System.out.println(e.getKey() + "is null");
				continue;
			}
			int n = tagGroup.get(e.getKey()).intValue();
			// Saturation is n / w; with w = 10, a member with n = 5 gets 0.5, and a member with n
			// = 10 is fully saturated.
			Color bg = Color.getHSBColor(HIGHLIGHT_COLOR_HUE, 1.0f * n / w, 1.0f);
			c.setBackground(bg);
		}
		// Recorded so that unhlGroup knows which cells to reset.
		group.putAll(tagGroup);
	}
	void unhlGroup() {
		for (Map.Entry<String, Number> e : group.entrySet()) {
			JComponent c = getCell(e.getKey());
			if (c != null) {
				c.setBackground(this.getBackground());
			}
		}
		// Resets the record so the next hlGroup starts from an empty group.
		group = new HashMap<String, Number>();
	}
}
