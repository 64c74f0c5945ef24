/*
 * Opens the study Bible's resource list in the reader's drawer, taps category and item rows, and
 * checks what each kind of resource opens. A picture starts ImageResourceActivity, a file that is
 * not a page starts HtmlActivity, and an article shows in the drawer's own web view. Robolectric
 * only records a started activity, so the tests build it from the recorded intent. Article links
 * are reached by making the page answer its "getLink" script and then sending a raw tap, so the
 * article's own touch handling resolves the link.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;

/** The viewers of the study Bible's resources: pictures, pages in their own screen, pages in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ResourceViewerTest {
	/**
	 * A fresh empty folder for each test, handed to the reader as its storage root, so the volume
	 * paths asserted below are built under it too.
	 */
	@Rule public TemporaryFolder sdcard = new TemporaryFolder();
	LocalServer server;
	MainActivity reader;
	ListView list;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server, which tearDown stops.
		server = Host.startServer();
		// the study Bible is turned on in the translations drawer, then its drawer shows the resources
		reader = StudyDrawerTest.openStudyDrawer(sdcard.getRoot());
		// Tests tap first a category row and then an item row in this same list.
		list = StudyDrawerTest.resources(reader);
	}

	@After
	public void tearDown() {
		// Done in @After so a test that fails still stops its server.
		Host.stopServer(server);
	}

	/**
	 * The down and up share the down time t, and the up is stamped 50 ms later, well inside the
	 * long-press timeout, so the view sees a tap.
	 */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void pictureOpensWithTitleAndCaptionThatATapHides() throws Exception {
		Host.tapRow(list, "Images and Maps");
		Host.tapRow(list, "Light Divided from Darkness");
		// Pops the intent the reader started; nothing has run it yet, so the viewer is built from
		// it just below.
		Intent shown = shadowOf(reader).getNextStartedActivity();
		assertEquals(ImageResourceActivity.class.getName(), shown.getComponent().getClassName());

		ImageResourceActivity viewer = Robolectric.buildActivity(ImageResourceActivity.class, shown).setup().get();
		TextView title = (TextView) viewer.findViewById(R.id.title);
		assertEquals("Light Divided from Darkness", title.getText());
		assertEquals("Light and darkness on the first day (placeholder art)", ((TextView) viewer.findViewById(R.id.caption)).getText().toString());
		ImageView image = (ImageView) viewer.findViewById(R.id.image);
		// The "filename" extra is the absolute path of the picture in volume 1001's data folder
		// under the storage root.
		assertEquals(new File(sdcard.getRoot(), ".bibles/1001/data/light.png").getPath(), shown.getStringExtra("filename"));
		// A positive intrinsic width shows that a bitmap was actually decoded from that file.
		assertTrue(image.getDrawable().getIntrinsicWidth() > 0);

		tap(image, 50, 50);
		// Host.idle runs before the visibility checks, so the tap's effect has been handled when
		// they are made.
		Host.idle(5);
		assertEquals(View.INVISIBLE, title.getVisibility());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.caption).getVisibility());
	}

	@Test
	public void fileThatIsNoPageOpensInItsOwnScreenFromTheVolumeData() throws Exception {
		Host.tapRow(list, "Articles");
		Host.tapRow(list, "Reading Plan");
		Intent shown = shadowOf(reader).getNextStartedActivity();
		assertEquals(HtmlActivity.class.getName(), shown.getComponent().getClassName());

		HtmlActivity viewer = Robolectric.buildActivity(HtmlActivity.class, shown).setup().get();
		// The shadow records the URL passed to loadUrl on the viewer's WebView.
		String url = shadowOf(viewer._wv).getLastLoadedUrl();
		assertEquals("file:///" + new File(sdcard.getRoot(), ".bibles/1001/data/reading-plan.txt").getPath(), url);
		assertTrue(new File(url.substring("file:///".length())).isFile());
		assertTrue(viewer._wv.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void completeLinkInAnArticleMarksItDoneInTheList() throws Exception {
		Host.tapRow(list, "Articles");
		Host.tapRow(list, "The Days of Creation");
		// The article opens inside the drawer, not in a new activity, so its WebView is looked up
		// under the drawer's htmlResource view.
		WebView article = (WebView) reader.findViewById(R.id.htmlResource).findViewById(R.id.linkView);
		// The article is loaded with loadDataWithBaseURL, and its HTML holds the link whose answer
		// is faked next.
		assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("href=\"complete:http\""));

		// The tap below then resolves to the complete link.
		Host.answerPage(article, "getLink", "complete:http");
		tap(article, 40, 60);
		Host.idle(5);
		// getChildAt counts visible rows from the top; the text check that follows ties row 0 to
		// this article.
		View row = list.getChildAt(0);
		assertTrue(Host.texts(row).contains("The Days of Creation"));
		// The row's icon switches to the completed icon, identified by the resource id the
		// drawable was created from.
		assertEquals(R.drawable.res_icon_devo_complete, shadowOf(((ImageView) row.findViewById(R.id.imgtype)).getDrawable()).getCreatedFromResId());
		// The completion is also recorded on the study volume under this key, not only in the
		// row's icon.
		assertTrue(AppSingleton.getStudyVolume().getCompleted().contains("devo://1001/11"));
	}

	@Test
	public void scriptureLinkInAnArticleInTheDrawerOpensTheVerse() throws Exception {
		Host.tapRow(list, "Articles");
		Host.tapRow(list, "Born of the Spirit");
		WebView article = (WebView) reader.findViewById(R.id.htmlResource).findViewById(R.id.linkView);
		// The breadcrumb texts are read from the crumbs' shared parent, showing the drawer is
		// inside Articles.
		assertEquals("Study Bible Articles ", Host.texts((View) reader.findViewById(R.id.crumb1).getParent()));

		// the page answers that the tap fell on its link to John 3:5
		Host.answerPage(article, "getLink", "50/3/5:http");
		tap(article, 40, 60);
		Host.idle(5);
		// The reader's location label changes to the verse's chapter.
		assertEquals("John 3", ((TextView) reader.findViewById(R.id.location)).getText());
	}

	@Test
	public void linkThatNoAppOpensLeavesTheArticleShowing() throws Exception {
		Host.tapRow(list, "Articles");
		Host.tapRow(list, "Born of the Spirit");
		WebView article = (WebView) reader.findViewById(R.id.htmlResource).findViewById(R.id.linkView);
		// as on a device, an intent that no app takes fails
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		// the page answers that the tap fell on a picture link whose file is not there
		Host.answerPage(article, "getLink", "missing.png:http");
		tap(article, 40, 60);
		Host.idle(5);
		// The same WebView is still in the drawer, so the failed start neither closed nor rebuilt
		// the article.
		assertSame(article, reader.findViewById(R.id.htmlResource).findViewById(R.id.linkView));
	}
}
