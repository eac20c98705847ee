/*
 * A window without focus, shown just below a text field, that lists earlier entries in sorted
 * order and suggests one while the user types. On each insertion it selects the first entry that
 * starts with the trimmed text and shows the window, or hides it when nothing matches. While the
 * window is shown, Up and Down move the selection, Enter or a click copies the entry into the
 * field, and Escape or loss of focus closes it; Down opens it while it is hidden. The visible flag
 * tracks the window's state for showWindow and closeWindow.
 */
package com.obsarex.scan.ui;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * JWindow providing hints to the user as he/she types. Is attached to a single
 * JTextField.
 * 
 */
public class TextFieldHistoryPopup extends JWindow {
	private static final long serialVersionUID = 1549744459426645241L;
	/**
	 * The sorted, duplicate-free set is the source of the list's data, so an index from searchItem
	 * equals the list row.
	 */
	TreeSet<String> _values = new TreeSet<String>();
	JTextField field = null;
	JList list = null;
	JScrollPane scrollPane = null;
	int windowHeight = 100;
	public TextFieldHistoryPopup(JTextField f) {
		this(f, null);
	}
	public TextFieldHistoryPopup(JTextField f, Window owner) {
		super(owner);
		// the field keeps the focus while the hints are shown
		setFocusableWindowState(false);
		field = f;
		list = new JList();
		list.setFont(f.getFont());
		scrollPane = new JScrollPane(list);
		this.getContentPane().add(scrollPane);

		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				String txt = field.getText().trim();
				if (txt.length() == 0) {
					closeWindow();
					return;
				}
				// A match shows the window and selects the matching row; no match hides it, so the
				// window appears only while a prefix matches.
				int pos = searchItem(txt);
				if (pos >= 0) {
					showWindow();
					list.setSelectedIndex(pos);
					list.ensureIndexIsVisible(pos);
				} else
					closeWindow();
			}
			// Deleting does not search again; it closes the window only when the field becomes
			// empty.
			public void removeUpdate(DocumentEvent e) {
				if (field.getText().trim().length() == 0)
					closeWindow();
			}
			public void changedUpdate(DocumentEvent e) {
			}
		});
		field.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			public void keyPressed(KeyEvent e) {
				// While the window is hidden, only Down is handled; other keys reach the field as
				// usual.
				if (!isVisible()) {
					if (e.getKeyCode() == KeyEvent.VK_DOWN) {
						// down arrow shows the window with all choices
						showWindow();
						list.setSelectedIndex(0);
						list.ensureIndexIsVisible(0);
					}
					return;
				}

				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// Escape
					closeWindow();
					return;
				}
				// With no row selected, Enter and the arrows are ignored while the window is
				// shown.
				if (list.getSelectedValue() == null)
					return;
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// setText fires an insertion that finds this entry and shows the window again,
					// so closeWindow must come after it.
					field.setText(list.getSelectedValue().toString());
					closeWindow();
					return;
				} else if (e.getKeyCode() == KeyEvent.VK_UP && list.getSelectedIndex() > 0) {
					// arrow Up
					list.setSelectedIndex(list.getSelectedIndex() - 1);
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN
						&& list.getSelectedIndex() < list.getModel().getSize() - 1) {
					// arrow Down
					list.setSelectedIndex(list.getSelectedIndex() + 1);
				}

				list.ensureIndexIsVisible(list.getSelectedIndex());
			}
			public void keyReleased(KeyEvent e) {
			}
		});
		field.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				// Moving the focus to the list does not close the window, so that a click on it
				// still counts.
				if (e.getOppositeComponent() != list)
					closeWindow();
			}
		});
		list.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if (list.getSelectedValue() != null)
					field.setText(list.getSelectedValue().toString());
				closeWindow();
				// Hands focus back to the field after a pick, so typing can go on.
				field.requestFocus();
			}
			public void mousePressed(MouseEvent e) {
			}
			public void mouseReleased(MouseEvent e) {
			}
			public void mouseEntered(MouseEvent e) {
			}
			public void mouseExited(MouseEvent e) {
			}
		});
	}
	/**
	 * Search item starting with val
	 * 
	 * @param val
	 * @return the index of the item, or -1 if there is none
	 */
	int searchItem(String val) {
		// Scans in sorted order and returns the first prefix match; for apple, apricot, banana,
		// "ap" gives 0, "b" gives 2 and "c" gives -1.
		int n = 0;
		for (String s : _values) {
			if (s.startsWith(val))
				return n;
			n++;
		}
		return -1;
	}
	public void addValue(String s) {
		// add returns false for a duplicate, so the list is rebuilt only when the set changes.
		if (_values.add(s))
			list.setListData(_values.toArray());
	}
	public void removeValue(String s) {
		if (_values.remove(s))
			list.setListData(_values.toArray());
	}
	public Set<String> getValues() {
		// Returns the set itself; the list is refreshed only through addValue and removeValue.
		return _values;
	}
	public int getWindowHeight() {
		return this.windowHeight;
	}
	public void setWindowHeight(int wh) {
		this.windowHeight = wh;
	}
	/**
	 * Makes repeated show and close calls no-ops, so the window's position and size are set only
	 * when it opens.
	 */
	boolean visible = false;
	void showWindow() {
		if(visible) return;
		// Places the window under the field, overlapping its bottom pixel and matching its width.
		this.setLocation(field.getLocationOnScreen().x, field.getLocationOnScreen().y + field.getHeight() - 1);
		this.setSize(field.getWidth(), windowHeight);
		this.setVisible(true);
		visible = true;
	}
	void closeWindow() {
		if (visible) {
			this.setVisible(false);
			visible = false;
		}
	}
}
