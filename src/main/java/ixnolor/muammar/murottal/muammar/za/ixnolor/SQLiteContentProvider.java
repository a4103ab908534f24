/*
 * Abstract ContentProvider base that only holds a per-thread Boolean through ThreadLocal.
 */
package ixnolor.muammar.murottal.muammar.za.ixnolor;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
