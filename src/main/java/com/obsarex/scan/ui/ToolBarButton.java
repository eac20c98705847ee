/*
 * Square toolbar button that draws only its icon and shows a border while the mouse is over it,
 * unless hover is turned off.
 */
package com.obsarex.scan.ui;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JButton;

public class ToolBarButton extends JButton {
	private static final long serialVersionUID = -3561891194099650854L;

	/**
	* Create a flat 25x25 toolbar button which shows its
	* border while hovered.
	*/
	public ToolBarButton() {
		// Setup the button
		setText(null);
		// Equal minimum, preferred and maximum sizes stop layouts from stretching it beyond 25 by
		// 25.
		setMaximumSize(new Dimension(25, 25));
		setMinimumSize(new Dimension(25, 25));
		setPreferredSize(new Dimension(25, 25));
		setBorderPainted(false);
		setFocusPainted(false);
		setContentAreaFilled(false);
		setOpaque(false);
		setRolloverEnabled(true);
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {
				if(hoverEnabled)
					setBorderPainted(true);
			}
			public void mouseExited(MouseEvent e) {
				if(hoverEnabled)
					setBorderPainted(false);
			}
		});
	}
	
	boolean hoverEnabled = true;
	public void setHoverEnabled(boolean yes) {
		hoverEnabled = yes;
	}
	
	@Override
	public void setAction(Action a) {
		// The superclass copies the action's name into the text, so it is cleared again
		// afterwards; a null action fails when its description is read.
		super.setAction(a);
		// Hide the texts
		setText(null);
		// Assign tooltip
		Object desc = a.getValue(Action.SHORT_DESCRIPTION);
		setToolTipText(desc != null ? desc.toString() : null);
	}
}
