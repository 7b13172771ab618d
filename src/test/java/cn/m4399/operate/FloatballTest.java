/*
 * Each test builds a fresh game Activity and runs the facade's init against a local platform
 * server, optionally feeding it a game config first. It then drives one feature through
 * Robolectric shadows: the floating ball, playtime reports, ping, screenshot sharing, game box
 * launches, downloads, maintenance and channel lookup. SDK windows are found through the shadow
 * window manager, and dialogs through ShadowDialog. Posted work runs only when the main looper is
 * idled or its clock is advanced, so most steps idle the looper before they assert.
 */
package cn.m4399.operate;

import static cn.m4399.operate.account.AccountTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.m4399.stub.PlatformServer;
import cn.m4399.stub.PlaytimeEndpoints;

/**
 * The floating ball, playtime, screenshot, game box, download and channel features, each started by the
 * facade's init against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatballTest {
	/**
	 * Server state shared with its endpoints: tests write game configs into it before init and
	 * read the recorded playtime reports from it afterwards.
	 */
	private PlatformServer.State st;
	private Activity game;

	@Before
	public void setUp() {
		PlatformServer server = PlatformServer.start();
		// Clears whatever the previous test left on the server, since the same server may still be
		// running from an earlier test.
		server.reset();
		st = server.state;
	}

	private void init(JSONObject config) throws Exception {
		// A null config leaves the server with whatever it serves after reset.
		if (config != null) st.gameConfigs.put("", config);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array, so the anonymous listener can set the flag; the wait ends once init
		// finishes, whether or not it succeeded.
		final boolean[] done = {false};
		OperateCenter.getInstance().init(game, new OperateCenterConfig.Builder().setGameKey("g9").setDebugEnabled(true).build(),
				new OperateCenter.OnInitGloabListener() {
					public void onInitFinished(boolean success, int code, String message) {
						done[0] = true;
					}

					public void onUserAccountLogout(boolean fromGame) {
					}

					public void onSwitchUserAccountFinished(boolean fromUserCenter, User user) {
					}
				});
		await(() -> done[0]);
	}

	/**
	 * Views the SDK added through the WindowManager, such as the ball and its bar, appear only
	 * here and not in the Activity's view tree.
	 */
	private List<View> windowViews() {
		return ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private void touch(View v, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same; the event goes straight to the view, skipping
		// window dispatch.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void ballIsDraggedDockedAndSavedThenATapOpensTheUserCentre() throws Exception {
		init(null);
		FloatingView ball = null;
		// If several balls were added, the last one listed is used.
		for (View v : windowViews()) if (v instanceof FloatingView) ball = (FloatingView) v;
		assertNotNull(ball);
		int width = game.getResources().getDisplayMetrics().widthPixels;

		touch(ball, MotionEvent.ACTION_DOWN, 10, 200);
		// Dragging by half the screen width is the step that makes the FloatBallView window
		// appear.
		touch(ball, MotionEvent.ACTION_MOVE, 10 + width / 2, 210);
		boolean barShown = false;
		for (View v : windowViews()) barShown |= v instanceof FloatBallView;
		assertTrue(barShown);
		touch(ball, MotionEvent.ACTION_UP, 10 + width / 2, 210);
		// Advances the looper clock so the docking after release can finish before its position is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// Released past the middle, the ball docks at the right edge and that place is kept.
		int right = width - ball.getSize();
		assertEquals(right, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
		// The saved position is a fraction of the screen width. For example, width 320 and size 40
		// give x 280, saved as 0.875.
		assertEquals((float) right / width, Preferences.of(FloatingView.class.getName()).getFloat("pctX", -1), 0.001);

		touch(ball, MotionEvent.ACTION_DOWN, right + 5, 210);
		// A down and an up at the same point with no move in between count as a tap.
		touch(ball, MotionEvent.ACTION_UP, right + 5, 210);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof cn.m4399.operate.extension.index.UserCenterDialog);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void playtimePhasesAndHeartbeatReachTheServer() throws Exception {
		// The reporter starts once per process; each test here is a fresh app.
		java.lang.reflect.Field reported = PlaytimeReporter.class.getDeclaredField("reported");
		reported.setAccessible(true);
		// The static flag is set back to false so the reporter starts again in this test's
		// application.
		reported.set(null, false);
		init(null);
		CountdownTimer timer = SdkContext.getInstance().getCountdownTimer();
		timer.stop();
		// Stopping and then restarting the timer is what produces the STOP and START reports
		// awaited below.
		timer.start();
		String device = SdkContext.getInstance().getDeviceId();
		await(() -> PlaytimeEndpoints.reports(st).contains("STOP " + device) && PlaytimeEndpoints.reports(st).contains("START " + device));
		// The heartbeat shows up only once the main looper's clock is moved 20 seconds forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		await(() -> PlaytimeEndpoints.reports(st).contains("APP_HEARTBEAT " + device));
	}

	/** The media provider's part: the newest image row. */
	public static class Media extends ContentProvider {
		/**
		 * Set by shareScreenshot before it notifies the change; the next query hands it back.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query, whatever its selection, gets one row: the path, then the current time
			// in seconds. MatrixCursor rejects a row whose length differs from the projection's,
			// so the projection must have exactly those two columns in that order.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[]{path, System.currentTimeMillis() / 1000});
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes are ignored; only reads are needed.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pingReachesTheBallAgainAfterTheUserCentreCloses() throws Exception {
		init(null);
		OperateCenter.getInstance().openUserCenter(game);
		ShadowDialog.getLatestDialog().dismiss();
		// A stopped ping posts PING_STOPPED within a second or so; a running one still posts values 5 s on.
		long closed = System.currentTimeMillis();
		List<Object> pings = new ArrayList<>();
		// Records only a stop signal or values that arrive more than five seconds after the dialog
		// closed.
		SdkContext.getInstance().getPingMonitor().addObserver((o, ping) -> {
			if (ping.equals(PingMonitor.PING_STOPPED) || System.currentTimeMillis() - closed > 5000) pings.add(ping);
		});
		await(() -> !pings.isEmpty());
		// The first recorded value decides: it must be a reading of zero or more, which only a
		// monitor still running five seconds on supplies.
		assertTrue(pings.get(0) + "", (Integer) pings.get(0) >= 0);
	}

	@Test
	public void aSecondPingStartLeavesOneLoopPosting() {
		PingMonitor monitor = new PingMonitor();
		List<Object> pings = new ArrayList<>();
		monitor.addObserver((o, ping) -> {
			if ((Integer) ping >= 0) pings.add(ping);
		});
		monitor.start("localhost");
		// The second start comes before the first loop has been stopped.
		monitor.start("localhost");
		// One loop posts a value a second: about 4 in 3.5 s, and two loops about 8.
		long end = System.currentTimeMillis() + 3500;
		await(() -> System.currentTimeMillis() > end);
		monitor.stop();
		// At least one reading shows a loop ran, and at most five leaves room for only one loop
		// plus a spare.
		assertTrue(pings + "", !pings.isEmpty() && pings.size() <= 5);
	}

	@Test
	public void theRightEdgeTurnsTheBallAsFarAsTheLeftEdge() throws Exception {
		init(null);
		FloatingView ball = null;
		for (View v : windowViews()) if (v instanceof FloatingView) ball = (FloatingView) v;
		int half = ball.getSize() / 2;
		DragTouchListener edges = new DragTouchListener(ball);
		// An x of minus half the size means the ball sits half past the left edge. For example,
		// size 40 gives half 20 and x -20.
		edges.updateEdgeState(-half, 200);
		int left = edges.rotation;
		// The mirror position on the right also leaves half the ball past the edge: screen width
		// minus size plus half, which is screen width minus 20 for size 40.
		edges.updateEdgeState(ball.getScreenWidth() - ball.getSize() + half, 200);
		assertEquals(-left, edges.rotation);
		assertEquals(1f, edges.edgeFraction, 0.001);
	}

	@Test
	public void aScreenshotInsertShowsTheBannerThatOpensTheShareDialog() throws Exception {
		// Routes media-store queries from the SDK's screenshot watcher to the Media provider
		// above.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// Turns the share switch on in the config, so screenshots raise the banner.
		init(new JSONObject().put("operate_config", new JSONObject().put("game_share_switch", 1)));
		shareScreenshot("/sdcard/Pictures/Screenshots/Screenshot_1.png").dismiss();

		// The next screenshot's dialog shares that screenshot.
		installGameBox("ZonePublish", "com.m4399.gamecenter.action.ZONE_PUBLISH");
		shareScreenshot("/sdcard/Pictures/Screenshots/Screenshot_2.png")
				.findViewById(ResUtils.getIdId("m4399_ope_id_tv_share_zone")).performClick();
		// The started activity receives the second screenshot's path, not the first's.
		assertEquals("/sdcard/Pictures/Screenshots/Screenshot_2.png", shadowOf(game).getNextStartedActivity().getStringExtra("share_img_path"));
	}

	/** The game box, answering the given action with one of its activities. */
	private static void installGameBox(String activity, String action) {
		// Registers the activity for intents with this action aimed at the game box package, so
		// the package manager resolves them.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.m4399.gamecenter";
		info.activityInfo.name = activity;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action).setPackage("com.m4399.gamecenter"), info);
	}

	private Dialog shareScreenshot(String path) {
		Media.path = path;
		// The change notice on the external images URI is what makes the SDK query the Media
		// provider.
		game.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		// Runs the observer's posted work, which adds the banner window.
		shadowOf(Looper.getMainLooper()).idle();

		View banner = null;
		for (View v : windowViews()) {
			View found = v.findViewById(ResUtils.getIdId("m4399_ope_id_tv_never_disturb"));
			// The banner is the parent of the never-disturb view; the last window holding one
			// wins.
			if (found != null) banner = (View) found.getParent();
		}
		assertNotNull(banner);
		// Tapping the banner must open the ShareDialog that is returned.
		banner.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void gameBoxFallsBackToTheDialogUntilInstalledThenGetsTheIntent() throws Exception {
		init(null);
		new GameBoxLauncher().forGameForum().show(game);
		// With nothing installed to take the intent, the launcher shows an AlertDialog instead.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		// The message must contain the 《 mark and no raw <font tag, which means any markup was
		// rendered rather than shown as text.
		assertTrue(message, message.contains("《") && !message.contains("<font"));

		installGameBox("Forums", "com.m4399.gamecenter.action.FORUMS_DETAILS");
		new GameBoxLauncher().forGameForum().show(game);
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", started.getAction());
		// The forum id sent in the intent is the one from the game info received at init.
		assertEquals(SdkContext.getInstance().getGameInfo().forumsId, started.getIntExtra("forums_id", -1));
	}

	@Test
	public void aDownloadIsEnqueuedAndCompletedThroughTheReceiver() throws Exception {
		init(null);
		// OperateSdk.init registers the receiver once per process; Robolectric gives each test a new application.
		if (shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty()) {
			DownloadTaskManager.registerCompleteReceiver(RuntimeEnvironment.getApplication());
		}
		String url = "http://m.sdk.example/stub/download/game.apk?v=3";
		// Enqueues a request with DownloadManager; the task looked up by its URL is then in the
		// running state.
		new DownloadTaskManager().startDownload(url);
		DownloadTask task = DownloadTaskManager.obtainTask(url);
		assertEquals(DownloadTaskManager.STATE_RUNNING, task.getState());

		// The system download service's part: fetch into the request's destination, mark it done, broadcast.
		DownloadManager dm = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = Shadow.extract(dm);
		DownloadManager.Request request = sdm.getRequest(task.downloadId);
		ShadowDownloadManager.ShadowRequest sr = Shadow.extract(request);
		File file = new File(sr.getDestination().getPath());
		byte[] body;
		// Fetches the request's URL from the server so the file holds exactly what the server
		// sends for it.
		try (InputStream in = new URL(sr.getUri().toString()).openStream()) {
			body = in.readAllBytes();
		}
		// The destination folder may not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(body);
		}
		// The receiver reads this status back, so it must be set before the broadcast goes out.
		sr.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// Lets the completion receiver run before the task state is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(DownloadTaskManager.STATE_DOWNLOADED, DownloadTaskManager.obtainTask(url).getState());
		assertEquals(file.getPath(), task.getFilePath());
		assertArrayEquals("stand-in package /stub/download/game.apk?3".getBytes(), Files.readAllBytes(file.toPath()));

		// Tapped again: the installer gets the file through the SDK's FileProvider.
		ComponentName installer = new ComponentName("android.installer", "Install");
		IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW);
		apk.addDataType("application/vnd.android.package-archive");
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(installer);
		// An installer activity that accepts VIEW intents for the APK MIME type, so the install
		// intent resolves.
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(installer, apk);
		// Starting the same URL again once it is downloaded launches the installer instead of
		// downloading again.
		new DownloadTaskManager().startDownload(url);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The file is handed over as a content URI, not a file URI.
		assertEquals("content", install.getData().getScheme());
	}

	@Test
	public void maintenanceConfigShowsTheMaintenancePage() throws Exception {
		init(new JSONObject().put("operate_config", new JSONObject().put("game_mt_state", 1)
				.put("game_mt_title", "Down for upgrade").put("game_mt_content", "https://m.4399api.com/maintain.html")));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MaintainDialog);
		dialog.onBackPressed();  // the config does not let the notice be closed
		assertTrue(dialog.isShowing());
	}

	@Test
	public void aMaintenanceLinkThatNothingCanOpenLeavesTheNoticeUp() throws Exception {
		init(new JSONObject().put("operate_config", new JSONObject().put("game_mt_state", 1)
				.put("game_mt_content", "https://m.4399api.com/maintain.html")));
		// From here on, starting an activity that nothing resolves throws, rather than being
		// recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);  // no browser installed
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = dialog.findViewById(ResUtils.getIdId("m4399_native_webview"));
		// The WebView client claims the link even though no browser can open it, and the notice
		// stays up.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.4399api.com/news.html"));
		assertTrue(dialog.isShowing());
	}

	@Test
	public void channelComesFromMetaData() throws Exception {
		ApplicationInfo app = RuntimeEnvironment.getApplication().getPackageManager()
				.getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
		Bundle meta = new Bundle();
		meta.putString("FTNN_CHANNEL_ID", "meta7");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = meta;
		init(null);
		assertEquals("meta7", SdkContext.getInstance().getChannel());
	}

	@Test
	public void channelComesFromAnApkEntryOnALaterInit() throws Exception {
		File apk = File.createTempFile("game", ".apk");
		// Init looks for the channel in the APK at the application's source path, here a temporary
		// file.
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
		writeApk(apk, "assets/other/");
		init(null);
		// The scan runs off the main thread; the pause lets it finish, and idling delivers its
		// result.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// An archive with no matching entry gives an empty channel.
		assertEquals("", SdkContext.getInstance().getChannel());

		// No marker stored "", so the next init scans again with a task of its own.
		writeApk(apk, "assets/m4399_ch42/");
		init(null);
		await(() -> "ch42".equals(SdkContext.getInstance().getChannel()));
	}

	private static void writeApk(File apk, String dir) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			ZipEntry e = new ZipEntry(dir);
			// STORED entries need their size and CRC set before putNextEntry; an empty directory
			// entry has size 0 and CRC-32 0.
			e.setMethod(ZipEntry.STORED);
			e.setSize(0);
			e.setCrc(0);
			zip.putNextEntry(e);
			zip.closeEntry();
			// Adds a deflated file entry as well, so the archive is not just one directory.
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write(1);
			zip.closeEntry();
		}
	}
}
