package unnamed

import com.velvefen.shopmanager.app.MyApplication
import com.velvefen.shopmanager.services.PrintAndNotifyService

object MyUncaughtExceptionHandler : Thread.UncaughtExceptionHandler {
	/**
	 * Captured on first access, before this object is installed, so it keeps the previous handler.
	 */
	private var defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

	override fun uncaughtException(t: Thread, e: Throwable) {
		// Ask the service to restart the app before handing off to the previous handler
		PrintAndNotifyService.sendStartActivity(MyApplication.getInstance())
		defaultUncaughtExceptionHandler?.uncaughtException(t, e)
	}
}
