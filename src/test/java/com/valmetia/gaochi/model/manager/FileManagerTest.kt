package com.valmetia.gaochi.model.manager

import com.valmetia.gaochi.model.FileUpload
import org.junit.Assert.assertEquals
import org.junit.Test

class FileManagerTest {

    /** An empty list has nothing to wait for: it settles at once. */
    @Test
    fun emptyUploadListResolvesAtOnce() {
        var uploaded: List<FileUpload>? = null
        FileManager.uploadFileList(emptyList()).then<List<FileUpload>> { uploaded = it }
        // This reads the result straight away, so the empty list must settle synchronously or
        // uploaded stays null.
        assertEquals(emptyList<FileUpload>(), uploaded)
    }
}
