/*
 * Probes JavaFX lazily through reflection and caches the result in a static Boolean. The
 * synchronized accessor ensures that the probe, and the toolkit start it may cause, run only once
 * even when several threads call it.
 */
package valdetor.swing;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

/**
 * Tells whether JavaFX can be used: its classes can be loaded and its toolkit can start. The
 * classes are reached by reflection, so this class loads without JavaFX. The answer is worked out
 * once. A successful check leaves the toolkit running (the HTML viewers need it anyway); its
 * thread then keeps the JVM alive until System.exit, as any use of JavaFX does.
 */
public class JavaFX {
	/**
	 * Null means not yet checked; after the first call it holds the final answer, which is never
	 * checked again.
	 */
	static Boolean bHasJavaFX = null;

	/**
	 * @return true when the JavaFX classes can be loaded and a JavaFX toolkit can start (or is
	 *         already running).
	 */
	public static synchronized boolean hasJavaFX() {
		if (bHasJavaFX == null)
			bHasJavaFX = Boolean.valueOf(check());
		return bHasJavaFX.booleanValue();
	}

	static boolean check() {
		if (GraphicsEnvironment.isHeadless())
			return false;
		try {
			Class<?> cPlatform = Class.forName("javafx.application.Platform");
			Class.forName("javafx.embed.swing.JFXPanel");
			try {
				// Platform.startup needs a Runnable; an empty one is passed because only the start
				// itself matters.
				cPlatform.getMethod("startup", Runnable.class).invoke(null, (Runnable) () -> {});
			} catch (InvocationTargetException ex) {
				// Thrown when the toolkit is running already, which is fine
				if (!(ex.getCause() instanceof IllegalStateException))
					throw ex;
			}
			return true;
		} catch (Throwable th) {
			if (th instanceof InvocationTargetException && th.getCause() != null)
				th = th.getCause();
			System.err.println("JavaFX not available: " + th);
			return false;
		}
	}
}
