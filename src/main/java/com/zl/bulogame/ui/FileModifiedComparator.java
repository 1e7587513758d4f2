/*
 * Orders files by last-modified time, oldest first, with equal times comparing as 0.
 */
package com.zl.bulogame.ui;

import java.io.File;
import java.util.Comparator;

public class FileModifiedComparator implements Comparator {
	@Override
	public int compare(Object a, Object b) {
		return compare((File) a, (File) b);
	}

	public int compare(File a, File b) {
		return (a.lastModified() > b.lastModified()) ? 1 : (a.lastModified() < b
				.lastModified()) ? -1 : 0;
	}
}
