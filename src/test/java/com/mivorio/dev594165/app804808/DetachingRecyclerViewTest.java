/*
 * Checks that DetachingRecyclerView lets go of its adapter once it leaves the window. A three-item
 * adapter of blank views is set, and the list is attached through an activity's content root.
 * After removeView, getAdapter returns null.
 */
package com.mivorio.dev594165.app804808;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

	@Test
	public void dropsItsAdapterWhenRemovedFromTheWindow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The root is the content view of a set-up activity, so adding the list attaches it to a
		// window and removing it detaches it.
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		};
		list.setAdapter(adapter);
		root.addView(list);
		// Attaching alone keeps the adapter.
		assertSame(adapter, list.getAdapter());

		root.removeView(list);

		assertNull(list.getAdapter());
	}
}
