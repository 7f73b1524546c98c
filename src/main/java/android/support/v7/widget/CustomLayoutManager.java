/*
 * Gives layout manager subclasses the view type of a position by asking the attached
 * RecyclerView's adapter.
 */
package android.support.v7.widget;

public abstract class CustomLayoutManager extends RecyclerView.LayoutManager {

	protected int getItemViewType(int position)
	{
		return mRecyclerView.getAdapter().getItemViewType(position);
	}
	
	
}
