/*
 * Orders files by ascending lastModified, oldest first; files that can't be read report 0 and sort
 * earliest.
 */
package com.alvitra.app

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class TrimVideoCacheComparator<T> : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.lastModified(), b.lastModified())
}
