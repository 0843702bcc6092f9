/*
 * Sorts files in ascending order of their names read as integers. Names that are not integers
 * count as -1, so "text" sorts before "0".
 */
package com.beltavio.android.lbs.poi;

import java.io.File;
import java.util.Comparator;

public class DataStoreComparator
	implements Comparator<File>
{
	@Override
	public int compare(File file1, File file2) {

		Integer fileName1 = -1;
		try {
			fileName1 = Integer.parseInt(file1.getName());
		} catch (Exception e) {
			//a non-numeric first name counts as -1, like the second
		}

		Integer fileName2 = -1;
		try {
			fileName2 = Integer.parseInt(file2.getName());
		} catch (Exception e) {
		}

		return fileName1 - fileName2;
	}
}
