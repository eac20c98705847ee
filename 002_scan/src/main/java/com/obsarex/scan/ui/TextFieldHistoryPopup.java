/*
 * Shows a drop-down of remembered values under a text field and lets the user pick one by keyboard
 * or mouse. A sorted set holds the values and is copied into the list on each change, so list
 * indexes match the set's iteration order. Typing selects the first value that starts with the
 * trimmed text and opens the window, or closes it when nothing matches. Down opens it from a
 * closed state, Enter or a click copies the selection into the field, and Escape or losing focus
 * to anything but the list closes it.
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

////////////////////////////////////////////////////////////////////////
/**
 *  History pop-up for text fields.
 */
public class TextFieldHistoryPopup extends JWindow {
	private static final long serialVersionUID = 1549744459426645241L;
	
	/**
	 * Kept sorted and duplicate-free; the list shows a copy as an array, so both must be refreshed
	 * together.
	 */
	TreeSet<String> _values = new TreeSet<String>();
	JTextField field = null;
	JList list = null;
	JScrollPane scrollPane = null;
	int windowHeight = 100;
	
	public TextFieldHistoryPopup(JTextField f) { this(f, null); }
	public TextFieldHistoryPopup(JTextField f, Window owner) {
		super(owner);
		field = f;
		list = new JList();
		list.setFont(f.getFont());
		scrollPane = new JScrollPane(list);
		getContentPane().add(scrollPane);
		
		/* Document listener */
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				String txt = field.getText().trim();
				if(txt.length() == 0)
					 closeWindow();
				else {
					// Example: with values apple, banana, band and text "ban", pos is 1 and banana
					// is selected.
					int pos = searchItem(txt);
					if(pos >= 0) {
						showWindow();
						list.setSelectedIndex(pos);
						list.ensureIndexIsVisible(pos);
					}
					else
						closeWindow();
				}
			}
			public void removeUpdate(DocumentEvent e) {
				if(field.getText().trim().length() == 0)
					 closeWindow();
			}
			public void changedUpdate(DocumentEvent e) {
			}			
		});
		
		/* Keyboard */
		field.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}
			public void keyPressed(KeyEvent e) {
				if(!isVisible()) {
					if(e.getKeyCode() == KeyEvent.VK_DOWN) {
						showWindow();
						list.setSelectedIndex(0);
						list.ensureIndexIsVisible(0);
					}
					return;
				}
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					closeWindow();
					return;
				}
				// Enter, Up and Down do nothing while no row is selected.
				if(list.getSelectedValue() == null)
					return;
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					field.setText(list.getSelectedValue().toString());
					closeWindow();
					return;
				}
				if(e.getKeyCode() == KeyEvent.VK_UP && list.getSelectedIndex() > 0)
					list.setSelectedIndex(list.getSelectedIndex() - 1);
				else if(e.getKeyCode() == KeyEvent.VK_DOWN && list.getSelectedIndex() < list.getModel().getSize() - 1)
					list.setSelectedIndex(list.getSelectedIndex() + 1);
				list.ensureIndexIsVisible(list.getSelectedIndex());
			}
			public void keyReleased(KeyEvent e) {
			}
		});
		field.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				// Focus moving into the list means a row is being clicked, so the window must stay
				// open for mouseClicked to read the selection.
				if(e.getOppositeComponent() != list)
					closeWindow();
			}
		});

		
		/* Mouse */
		list.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if(list.getSelectedValue() != null)
					field.setText(list.getSelectedValue().toString());
				closeWindow();
				field.requestFocus(); /* Give focus back to the text field */
			}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});
	}
	
	///
	// Values management
	
	int searchItem(String val) {
		// The match is case-sensitive and returns the first hit in sorted order, or -1 when no
		// value starts with the text.
		int n = 0;
		for(String s : _values) {
			if(s.startsWith(val))
				return n;
			n++;
		}
		return -1;
	}
	
	/**
	 * The list is rebuilt only when the set really changed, so adding an existing value does
	 * nothing.
	 */
	public void addValue(String s) {
		if(_values.add(s))
			list.setListData(_values.toArray());
	}
	
	public void removeValue(String s) {
		if(_values.remove(s))
			list.setListData(_values.toArray());
	}
	
	/**
	 * Returns the live set; changes made through it are not shown in the list until the next add
	 * or remove.
	 */
	public Set<String> getValues() {
		return _values;
	}
	
	///
	// Window management
	
	public int getWindowHeight() {
		return windowHeight;
	}

	public void setWindowHeight(int wh) {
		windowHeight = wh;
	}
	
	void showWindow() {
		if(isVisible())
			return;
		// Places the window flush under the field, overlapping its bottom pixel; the field must be
		// showing on screen for its location to be read.
		setLocation(
			field.getLocationOnScreen().x,
			field.getLocationOnScreen().y + field.getHeight() - 1
		);
		setSize(field.getWidth(), windowHeight);
		setVisible(true);
	}
	
	void closeWindow() {
		if(isVisible())
			dispose();
	}
	
}
