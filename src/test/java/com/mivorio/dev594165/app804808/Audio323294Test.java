package com.mivorio.dev594165.app804808;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio323294Test {

	private ScreenHost<Audio323294> host;

	@Before
	public void open() throws Exception {
		host = new ScreenHost<>(Audio323294.class);
		shadowOf(host.app).getNextStartedService();
		shadowOf(host.app).getNextStartedService();
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void probe() throws Exception {
		Audio323294 a = host.activity();
		RecyclerView list = a.findViewById(R.id.recycler);
		System.out.println("PROBE count=" + list.getAdapter().getItemCount() + " children=" + list.getChildCount());
		System.out.println("PROBE delivered0=" + host.deliver());
		System.out.println("PROBE state0=" + host.audio.getState() + " " + host.audio.getNowPlayingText());
		list.getChildAt(1).performClick();
		System.out.println("PROBE delivered=" + host.deliver());
		host.idle();
		System.out.println("PROBE state=" + host.audio.getState() + " title=" + ((TextView) a.findViewById(R.id.track_title)).getText()
			+ " total=" + ((TextView) a.findViewById(R.id.time_total)).getText());
		System.out.println("PROBE longclick=" + list.getChildAt(2).performLongClick());
		System.out.println("PROBE dialog=" + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() + " " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
	}
}
