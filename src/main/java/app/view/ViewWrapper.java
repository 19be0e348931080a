/*
 * Adds a public CachedView slot to the base View wrapper.
 */
package app.view;

import android.view.View;

	public class ViewWrapper extends ViewWrapperBase
	{
		public ViewWrapper(View view)
		{
			super(view);
		}
		
		public CachedView httpLibrary;
	}
