/*
 * Contract for list rows that inflate and then bind their own view.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.view.View;
import android.view.ViewGroup;

public interface ListViewItem {
	public abstract Object getTag(View v);
	public abstract View inflateView(ViewGroup parent);
}
