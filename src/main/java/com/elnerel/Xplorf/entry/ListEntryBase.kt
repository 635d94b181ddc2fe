package com.elnerel.Xplorf.entry

import com.elnerel.Xplorf.FileSystem.BaseFileSystem

/**
 * Base of entries that stand for a folder of their own kind (a search root, a database table,
 * the parts of a split APK): they expand like folders of their file system.
 */
abstract class ListEntryBase(fs: BaseFileSystem) : DirEntry(fs, 0)
