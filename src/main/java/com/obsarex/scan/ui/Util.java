/*
 * Static helpers for readable file sizes, HTML line wrapping and XML bean files.
 */
package com.obsarex.scan.ui;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.BreakIterator;
import java.text.NumberFormat;

/**
 *  Miscellaneous UI utilities.
 *
 */
public class Util {

	/**
	 *  Return a String which represents given value as
	 *  a number of bytes, kilobytes, megabytes, etc.
	 *
	 */
	public static String formatFileSize(int n) {
		// Units are powers of 1024 with at most one decimal in the default locale, e.g. 1536 gives
		// "1.5 KB" and 2048 gives "2 KB"; negative sizes fall into bytes.
		if(n < 1024)
			return n + " B";
		if(n < 1048576) {
			final NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			nf.setMinimumFractionDigits(0);
			return nf.format(n/1024.0) + " KB";
		}
		if(n < 1073741824) {
			final NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			nf.setMinimumFractionDigits(0);
			return nf.format(n/1048576.0) + " MB";
		}
		final NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		nf.setMinimumFractionDigits(0);
		return nf.format(n/1073741824.0) + " GB";
	}
	
	/**
	 *  Break a String into HTML lines separated by '<br>', starting
	 *  a new line once the current one reaches given number of chars.
	 *
	 */
	public static String formatLongString(String s, int strlen) {
		String r = "";
		final BreakIterator bi = BreakIterator.getLineInstance();
		bi.setText(s);
		int start = 0;
		int end = 0;
		String l = "";
		end = bi.next();
		while(end != BreakIterator.DONE) {
			// A line is closed only once it has reached strlen, so lines can run longer, and each
			// break segment gets an extra space appended. Example: "aa bb cc" with strlen 3 yields
			// three lines, aa, bb and cc.
			if(l.length() < strlen)
				l += s.substring(start, end) + " ";
			else {
				r += l + "<br>";
				l = s.substring(start, end) + " ";
			}
			start = end;
			end = bi.next();
		}
		// Empty text yields "<html></html>".
		r += l;
		return "<html>" + r + "</html>";
	}

	public static void serializeBean(Object o, String filename) throws FileNotFoundException {
		final XMLEncoder e = new XMLEncoder(
			new BufferedOutputStream(new FileOutputStream(filename))
		);

		e.writeObject(o);
		// Closing flushes the encoder, so the file is complete only after this.
		e.close();
	}
	
	public static Object deserializeBean(String filename) throws FileNotFoundException {
		final XMLDecoder d = new XMLDecoder(
			new BufferedInputStream(new FileInputStream(filename))
		);
		// Only the first object in the file is read.
		Object result = d.readObject();
		d.close();
		return result;
	}
}
