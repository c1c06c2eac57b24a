/*
 * Creates the output file for a recording, given whether the camera faces front.
 */
package no.bridadex.gobi.sdk.camera

import java.io.File
import java.io.IOException

interface OutputFileFactory {
    @Throws(IOException::class)
    fun createOutputFile(forFrontFacingCamera: Boolean): File
}
