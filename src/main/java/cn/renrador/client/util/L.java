/*
 * Wraps Android's Log.d under one fixed tag. d and t log only while SHOW is true, and dd always
 * logs. All three build their text with linkMsgs, and t also prefixes the calling class and method
 * taken from the current stack trace.
 */
package cn.renrador.client.util;

import android.util.Log;

import java.util.Collection;
import java.util.Map;

// ==============================
// ===== ===== Log ===== ========
// ==============================
@SuppressWarnings("unused")
public final class L {
	
	public static final String TAG = "ROBOT_PEN";
	
	/**
	 * Mutable switch that is checked on each d and t call; dd ignores it.
	 */
	public static boolean SHOW = true;
	
	
	private L() {throw new UnsupportedOperationException();}

	/**
	 * 从底层打印info
	 */
	public static void dd(final Object... infos) {
		Log.d(TAG, linkMsgs(infos));
	}

	/**
	 * 打印info
	 */
	public static void d(final Object... infos) {
		if (!SHOW)
			return;
		// The text is already joined here, so dd gets a single argument and linkMsgs returns it
		// unchanged.
		dd(linkMsgs(infos));
	}

	public static void t(final Object... infos) {
		if (!SHOW)
			return;
		final StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		// The length check guards the fixed index 3 read below.
		if (stes == null || stes.length < 4)
			return;
		final StackTraceElement ste = stes[3];
		final String msg = ste.getClassName() + "#" + ste.getMethodName() + ":";
		dd(msg + linkMsgs(infos));
	}

	/**
	 * 连接各个消息
	 */
	private static String linkMsgs(final Object... infos) {
		if (infos.length == 0)
			return ("");
		// A lone argument is printed with toString only, so d(new int[]{1,2}) is not expanded;
		// arrays, collections and maps are unpacked only when at least two arguments are given.
		if (infos.length == 1)
			return (infos[0] == null ? "null" : infos[0].toString());

		final StringBuilder msg = new StringBuilder();
		final String separator = ", ";
		// The separator goes before every item, so the output always starts with it: linkMsgs("a",
		// 1) yields ", a, 1".
		for (final Object info : infos) {

			// Arrays are bracketed and each element is separated, so int[]{1,2} gives "[ , 1, 2
			// ]". Object arrays other than String[] fall to the last branch and print the array's
			// own toString.
			if (info != null && info.getClass().isArray()) {
				msg.append("[ ");
				if (info instanceof String[])
					for (final String element : (String[]) info)
						msg.append(separator).append(element);
				else if (info instanceof int[])
					for (final int element : (int[]) info)
						msg.append(separator).append(element);
				else if (info instanceof byte[])
					for (final byte element : (byte[]) info)
						msg.append(separator).append(element);
				else if (info instanceof short[])
					for (final short element : (short[]) info)
						msg.append(separator).append(element);
				else if (info instanceof long[])
					for (final long element : (long[]) info)
						msg.append(separator).append(element);
				else if (info instanceof char[])
					for (final char element : (char[]) info)
						msg.append(separator).append(element);
				else if (info instanceof float[])
					for (final float element : (float[]) info)
						msg.append(separator).append(element);
				else if (info instanceof double[])
					for (final double element : (double[]) info)
						msg.append(separator).append(element);
				else if (info instanceof boolean[])
					for (final boolean element : (boolean[]) info)
						msg.append(separator).append(element);
				else
					msg.append(separator).append(info);

				msg.append(" ]");
			}

			else if (info instanceof Collection<?>) {
				msg.append("[ ");
				final Collection<?> c = (Collection<?>) info;
				for (final Object ci : c)
					msg.append(separator).append(ci);
				msg.append(" ]");
			}

			else if (info instanceof Map<?, ?>) {
				msg.append("{ ");
				final Map<?, ?> m = (Map<?, ?>) info;
				// Each entry is written as key:value, so a map holding k=v gives "{ , k:v }".
				for (final Map.Entry<?, ?> e : m.entrySet())
					msg.append(separator).append(e.getKey()).append(":").append(e.getValue());
				msg.append(" }");
			}

			else
				msg.append(separator).append(info);
		}

		return msg.toString();
	}
}
