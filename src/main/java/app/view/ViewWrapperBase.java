/*
 * Holds a View and a released flag. release drops the View reference and marks the wrapper
 * released, and setView replaces the reference without clearing that flag.
 */
package app.view;

import android.view.View;

public abstract class ViewWrapperBase
	{
		protected View view;
		
		public View getView()
		{
			return view;
		}

		public ViewWrapperBase(View view)
		{
		}
		 
		public void release()
		{
			if(view != null)
			{
				view = null;
			}
			released = true;
		}

		public boolean isReleased()
		{
			return released;
		}

		public void checkViewState()
		{
			if(getView() != null)
			{
				if (isReleased() == true)
				{
				}

			}
		}		
		
		private boolean released;
		
		public void setView(View view)
		{
			this.view = view;
		}
	}
