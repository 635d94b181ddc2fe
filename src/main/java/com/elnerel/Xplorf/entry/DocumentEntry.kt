package com.elnerel.Xplorf.entry

import com.elnerel.Xplorf.FileSystem.BaseFileSystem

/**
 * A document file (PDF, office formats), shown and opened like other files.
 */
class DocumentEntry(fs: BaseFileSystem) : FileEntry(fs)
