package app.util;

import android.os.Environment;

import java.io.File;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to a new file in a folder on external storage,
 * then hands the exception to the default handler that was in place before this one.
 */
public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final String folder;
	private final Thread.UncaughtExceptionHandler previous;

	public CustomizedExceptionHandler(String folder) {
		this.folder = folder;
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		// Every activity start installs a new one. Passing over an earlier one of these keeps the
		// chain short and writes one file a crash.
		previous = h instanceof CustomizedExceptionHandler ? ((CustomizedExceptionHandler) h).previous : h;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), folder);
			dir.mkdirs();
			// createTempFile adds digits after the timestamp, so each crash gets a new file.
			PrintWriter out = new PrintWriter(File.createTempFile("stacktrace_" + MessageUtils.timestamp() + "_", ".txt", dir));
			e.printStackTrace(out);
			out.close();
		} catch (Exception ignored) {
			// A log that cannot be written must not hide the crash.
		}
		if (previous != null) previous.uncaughtException(thread, e);
	}
}
