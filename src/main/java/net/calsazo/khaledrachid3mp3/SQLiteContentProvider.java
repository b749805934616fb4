/*
 * An abstract ContentProvider base that holds a per-thread Boolean slot for transaction state.
 */
package net.calsazo.khaledrachid3mp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
