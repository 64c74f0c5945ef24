/*
 * Tests the store in the translations drawer. setUp opens the reader, opens the drawer and keeps
 * its TranslationFragment. tapVolume opens a volume's product page, and downloadStarted drains the
 * recorded service starts to find the volume a DownloadService was asked for. The icon test runs
 * QueueingDownloadService by hand, feeding it each recorded start, and waits on the files it
 * writes. tearDown resets the PlayStore test double so that prices and the paid state don't carry
 * over.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.google.billing.util.PlayStore;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.NetworkImageView;
import com.lanmeria.bible.model.Volume;

import java.io.File;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The translations drawer's store: a product page and its buy button, and the volume icons the
 * drawer's rows fetch through QueueingDownloadService.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;
	MainActivity main;
	TranslationFragment library;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		main = Host.openReader(tmp.getRoot());
		Host.run(main, 10);
		// Opens the translations drawer, whose fragment the tests drive.
		main.onClickLanmeria(null);
		Host.run(main, 30);
		library = main._translationFragment;
	}

	@After
	public void tearDown() {
		PlayStore.reset(false);
		Host.stopServer(server);
	}

	/** Taps the volume's row in the drawer. */
	void tapVolume(int id) throws InterruptedException {
		// Searches every group and taps the first row whose volume has that id, then runs the
		// looper so the page can appear.
		for (int g = 0; g < library.children.size(); g++)
			for (int c = 0; c < library.children.get(g).size(); c++)
				if (library.children.get(g).get(c).identifier == id) {
					library.onChildClick(null, null, g, c, 0);
					Host.run(main, 5);
					return;
				}
		throw new AssertionError("volume " + id + " is not listed");
	}

	/** The volume a started DownloadService was asked for, or 0 when none was started. */
	int downloadStarted() {
		// Consumes recorded service starts until it meets a DownloadService. Starts of other
		// services are dropped along the way.
		Intent i;
		while ((i = shadowOf(main).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(DownloadService.class.getName()))
				return i.getIntExtra("volumeID", 0);
		return 0;
	}

	@Test
	public void productPageBuyButtonBuysOnlyWhenPaid() throws Exception {
		// Gives volume 3's product a price, so its page shows a paid label.
		PlayStore.price("com.lanmeria.easter.bible.3", "$2.99");
		tapVolume(3);
		View page = main.findViewById(R.id.productDetail);
		assertEquals("World English Bible", ((TextView) page.findViewById(R.id.name)).getText().toString());
		assertEquals("$2.99", ((TextView) page.findViewById(R.id.label)).getText().toString());
		View buy = page.findViewById(R.id.buyButton);
		while (shadowOf(main).getNextStartedService() != null);

		buy.performClick(); // the store cancels an unpaid purchase
		Host.run(main, 5);
		assertEquals(0, downloadStarted());

		PlayStore.paid(true);
		buy.performClick();
		Host.run(main, 5);
		// A paid purchase starts a DownloadService for volume 3.
		assertEquals(3, downloadStarted());

		// Back takes the page away and leaves the drawer.
		page.findViewById(R.id.btn_back).performClick();
		Host.run(main, 5);
		// The product page fragment is removed, and the drawer stays visible.
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.productDetail));
		assertTrue(library.isVisible());
	}

	@Test
	public void queuedIconsAreDownloadedOneAfterAnother() throws Exception {
		// The drawer's rows for the study Bible and the devotional ask for their icons.
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric does not run started services, so the test builds one and passes it each
		// recorded QueueingDownloadService intent with a rising startId.
		QueueingDownloadService service = Robolectric.buildService(QueueingDownloadService.class).create().get();
		int startId = 0;
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(QueueingDownloadService.class.getName()))
				service.onStartCommand(i, 0, ++startId);
		// Exactly two icon requests: one from the row for volume 1001 and one from the row for
		// volume 2001.
		assertEquals(2, startId);
		File studyIcon = new File(app.getFilesDir(), "1001-thumbnail-image.png");
		File devoIcon = new File(app.getFilesDir(), "2001-thumbnail-image.png");
		// Waits up to 100 looper runs for both icon files to be written.
		for (int n = 0; n < 100 && !(studyIcon.exists() && devoIcon.exists()); n++)
			Host.run(main, 1);
		Host.run(main, 3); // the row's next look at its file, every 200 ms
		assertNotNull(BitmapFactory.decodeFile(studyIcon.getPath()));
		assertNotNull(BitmapFactory.decodeFile(devoIcon.getPath()));
		// Rows are tagged with their Volume, so volume 2001's row is found through its object.
		NetworkImageView icon = (NetworkImageView) library.getView().findViewWithTag(findLocal(2001)).findViewById(R.id.volumeIcon);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertNotNull(icon.getDrawable());

		// A request taken back before its turn is not fetched.
		File first = new File(app.getFilesDir(), "icons/2.png");
		File second = new File(app.getFilesDir(), "icons/3.png");
		// Holding the queue's lock keeps the worker from taking any request until all three are
		// queued. The third request, with remove set, then withdraws the second before its turn.
		synchronized (service._queue) {
			service.onStartCommand(iconRequest(2, first, false), 0, ++startId);
			service.onStartCommand(iconRequest(3, second, false), 0, ++startId);
			service.onStartCommand(iconRequest(3, second, true), 0, ++startId);
		}
		// Waits up to 100 times 50 ms for the worker to stop.
		for (int n = 0; n < 100 && service._running; n++)
			Thread.sleep(50);
		assertTrue(first.exists());
		assertFalse(second.exists());
		// No partial download of the withdrawn icon is left behind.
		assertFalse(new File(second.getPath() + ".part").exists());
	}

	Volume findLocal(int id) {
		// Looks only in the drawer's first group, where the test expects the local volumes.
		for (Volume v : library.children.get(0))
			if (v.identifier == id) return v;
		return null;
	}

	Intent iconRequest(int id, File path, boolean remove) {
		// The url goes through AppSingleton.serviceUrl, and path is where the icon is saved. A
		// request with remove set to true withdraws an earlier request for the same icon.
		return new Intent(main, QueueingDownloadService.class).putExtra("url", AppSingleton.serviceUrl("http://www.bible-app.example/5/icons/" + id + ".png"))
				.putExtra("path", path.getPath()).putExtra("remove", remove);
	}
}
