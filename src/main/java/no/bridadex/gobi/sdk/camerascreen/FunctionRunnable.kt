/*
 * Wraps a Kotlin lambda as a Runnable, ignoring its result.
 */
package no.bridadex.gobi.sdk.camerascreen

private class FunctionRunnable(private val function: () -> Any?): Runnable {
	override fun run() {
		function()
	}
}
