/*
 * Renders each bookmark row as a panel holding an icon, a 1-based index and the bookmark's text. A
 * single panel and its labels are kept in static fields and reused for every cell, so each call
 * overwrites them before returning the panel. Icons load on first construction and are shared by
 * all instances. Unselected rows alternate between the list background and a 10% darker shade.
 */
package org.et.mmplayer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

class BookmarkListCellrenderer implements ListCellRenderer<Bookmark> {

	/**
	 * Static and loaded once; the null check on iiStop guards the whole group.
	 */
	public static ImageIcon iiSimple;
	public static ImageIcon iiStop;
	public static ImageIcon iiStart;
	public static ImageIcon iiSlide;
	public static ImageIcon iiEnd;
	/**
	 * Static, so building another renderer replaces the panel and labels used by every existing
	 * instance.
	 */
	private static JPanel lbl;
	private static JLabel lblIndex;
	private static JLabel icon;
	private static JLabel lblName;

	BookmarkListCellrenderer() {
		lbl = new JPanel();
		lbl.setOpaque(true);
		lbl.setLayout(new MigLayout("", "[][][left]"));

		if (iiStop == null) {
			iiSimple = new ImageIcon(BookmarkListCellrenderer.class.getResource("/images/bmkSimple.png"));
			iiStop = new ImageIcon(BookmarkListCellrenderer.class.getResource("/images/bmkStop.png"));
			iiStart = new ImageIcon(BookmarkListCellrenderer.class.getResource("/images/bmkStart.png"));
			iiSlide = new ImageIcon(BookmarkListCellrenderer.class.getResource("/images/slide.png"));
			iiEnd = new ImageIcon(BookmarkListCellrenderer.class.getResource("/images/bmkEnd.png"));
		}
		lblIndex = new JLabel("0");
		icon = new JLabel(iiSimple); 
		lbl.add(icon);
		lbl.add(Box.createRigidArea(new Dimension(5, 0)));
		lbl.add(lblIndex, "sg index");
		lbl.add(Box.createRigidArea(new Dimension(5, 0)));
		lblName = new JLabel();
		lblName.setHorizontalAlignment(SwingConstants.LEFT);

		lbl.add(lblName, "left");

	}
 

	/**
	 * Scales each RGB channel by 0.9 and truncates, keeping alpha; (200,100,50) becomes
	 * (180,90,45).
	 */
	public static Color darker(Color c) {
		float FACTOR = 0.90f;
		return new Color(Math.max((int) (c.getRed() * FACTOR), 0), Math.max((int) (c.getGreen() * FACTOR), 0),
				Math.max((int) (c.getBlue() * FACTOR), 0), c.getAlpha());
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends Bookmark> list, Bookmark value, int index,
			boolean isSelected, boolean cellHasFocus) {
		lblIndex.setFont(Main.UIFont);
		lblIndex.setText(String.valueOf(index + 1));

		// Checked in priority order: a slide overrides the other flags; stop with skip2Next shows
		// the end icon, and stop alone shows the stop icon; autoplay applies only when not
		// stopped.
		if (value.slidehtml == null) {
			if (value.stop) {
				if (value.skip2Next)
					icon.setIcon(iiEnd);
				else
					icon.setIcon(iiStop);
			} else if (value.autoplay) {
				icon.setIcon(iiStart);
			} else {
				icon.setIcon(iiSimple);
			}
		} else {
			icon.setIcon(iiSlide);
		}

		lblName.setFont(Main.UIFont);
		lblName.setText(value.toString());

		if (isSelected) {
			lbl.setBackground(list.getSelectionBackground());
			lbl.setForeground(list.getSelectionForeground());
			if (!list.isEnabled()) {
				lbl.setForeground(Color.gray);
			}
		} else {
			// alternate row shading
			if (index % 2 == 0)
				lbl.setBackground(list.getBackground());
			else
				lbl.setBackground(darker(list.getBackground()));
			lbl.setForeground(list.getForeground());
			if (!list.isEnabled()) {
				lbl.setForeground(Color.gray);
			}
		}
		// The shared panel is re-laid out because the name text and font can change between rows.
		lbl.revalidate();
		return lbl;
	}
}
