package com.obsarex.scan.ui;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

////////////////////////////////////////////////////////////////////////
/**
 *  A list of tags extracted from a collection of document. It is a
 *  cloud list where the weight of the cloud element is proportional to
 *  tag frequency.
 *
 */
public class TagList extends CloudsList
{
	private static final long serialVersionUID = 5326668928424537382L;
	
	/**
	 *  Create tag list with all tags of the repository.
	 *
	 */
	public TagList() {
		this(App.getRepository().getTags());
	}
	
	/**
	 *  Create new tag list. Each value represents
	 *  tag's frequency.
	 *
	 */
	public TagList(Map<String, Number> tags) {
		super(tags);
	}
	
	
	public static final int HIGHLIGHT_OFF = 0;
	public static final int HIGHLIGHT_ON_HOVER = 1;
	public static final int HIGHLIGHT_ON_SELECT = 2;
	
	boolean autoSelGroup = false;
	int highlightGroup = HIGHLIGHT_ON_SELECT;

	/**
	 *  Override to highlight tag group members.
	 *
	 */
	@Override
	public void fireSelectionChanged(String key) {
		// In select mode the old highlight is cleared first, then the group of every selected tag
		// is highlighted, so group collects the members of all selected tags.
		if(highlightGroup == HIGHLIGHT_ON_SELECT) {
			unhlGroup();
			if(!isSelectionEmpty()) {
				for(String tag : getSelectedItems())
					hlGroup(tag);
			}
		}
		if(autoSelGroup && !isSelectionEmpty()) {
			Map<String, Number> g = group;
			// group is filled only by hlGroup, so in select mode its members are reused; otherwise
			// each selected tag's group is looked up in the repository.
			if(g.size() == 0) { /* group is not initialized */
				g = new HashMap<String, Number>();
				for(String tag : getSelectedItems())
					g.putAll(App.getRepository().getTagGroup(tag));
			}
			for(String tag : g.keySet()) {
				// Tags already selected are skipped, so only new group members get selected.
				if(!isSelected(tag))
					selectItem(tag, false);
			}
		}
		// Runs last, after the group members have been added to the selection.
		super.fireSelectionChanged(key);
	}
	
	/**
	 *  Reload the list.
	 *
	 */
	public void reload() {
		setModel(App.getRepository().getTags());
	}
	
	/**
	 *  Turn on/off automatic tag grouping selection.
	 *  <p>
	 *  When automatic tag grouping selection is on and at least
	 *  one tag is selected, list will selects all tags that belong
	 *  to current tag group.
	 *
	 */
	public void setGroupAutoSelection(boolean yes) {
		autoSelGroup = yes;
	}

	/**
	 *  Returns true if automatic tag grouping selection is on.
	 *
	 */
	public boolean isGroupAutoSelectionOn() {
		return autoSelGroup;
	}
	
	/**
	 *  Set tag group members highlighting mode.
	 *  
	 */
	public void setGroupHighlightMode(int mode) {
		highlightGroup = mode;
	}
	/**
	 *  Get tag group members highlighting mode.
	 *  
	 */
	public int getGroupHighlightMode() {
		return highlightGroup;
	}
	
	@Override
	public CellMouseListener createCellMouseListener(String key) {
		return new TagCellMouseListener(key);
	}
	
	/**
	 *  Tag group highlight.
	 */
	public class TagCellMouseListener extends CellMouseListener {
		public TagCellMouseListener(String key) {
			super(key);
		}
		@Override
		public void mouseEntered(MouseEvent e) {
			// In hover mode the group follows the cell under the mouse instead of the selection.
			if(highlightGroup == HIGHLIGHT_ON_HOVER)
				hlGroup(getCellKey());
		}
		@Override
		public void mouseExited(MouseEvent e) {
			if(highlightGroup == HIGHLIGHT_ON_HOVER)
				unhlGroup();
		}
	}

	
	///
	//	Tag group highlighting
	///
	
	Map<String, Number> group = new HashMap<String, Number>();

	public float HIGHLIGHT_COLOR_HUE = 0.125f;

	void hlGroup(String t) {
		Map<String, Number> tagGroup = App.getRepository().getTagGroup(t);
		// t must be in the model, or get returns null and intValue throws.
		int w = getModel().get(t).intValue();
		for(Map.Entry<String, Number> e : tagGroup.entrySet()) {
			JComponent c = getCell(e.getKey());
			if(c == null) {
				System.out.println(e.getKey() + "is null");
				continue;
			}
			int n = tagGroup.get(e.getKey()).intValue();
			// Saturation is the member's count over the tag's weight, so a count of 3 against a
			// weight of 6 gives 0.5, a paler shade than a full match.
			Color bg = Color.getHSBColor(HIGHLIGHT_COLOR_HUE, 1.0f*n/w, 1.0f);
			c.setBackground(bg);
		}
		// Remembers the tinted cells so unhlGroup can restore exactly those.
		group.putAll(tagGroup);
	}
	
	void unhlGroup() {
		for(Map.Entry<String, Number> e : group.entrySet()) {
			JComponent c = getCell(e.getKey());
			if(c != null)
				c.setBackground(getBackground());
		}
		// An empty group means nothing is highlighted, which fireSelectionChanged tests.
		group = new HashMap<String, Number>();
	}
}
