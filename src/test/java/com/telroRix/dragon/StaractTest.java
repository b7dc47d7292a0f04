/*
 * Robolectric tests that drive Staract through its lifecycle against the SDK stubs and read the
 * results from what those stubs record: Lua calls in Cocos2dxLuaJavaBridge.received and released,
 * statistics events under the IapCountManager log tag, and toasts and dialogs. Each test builds
 * its activity with start(), which clears Mytools' cached IMSI and IMEI and sets the telephony ids
 * before setup. config() points the productsdk.config property at a temp file. setUp resets the
 * static stub state so one test cannot leak into the next. Posted work, such as splash removal,
 * Lua callbacks and the pay lock's expiry, only runs when idle() moves the main looper on.
 */
package com.telroRix.dragon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.evbebex.Mytools;
import com.evbebex.NativeInterFace;
import com.yydocf.api.IapSDkManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class StaractTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Log lines are echoed to stdout as well, so a test that captures System.out also sees
		// them.
		ShadowLog.stream = System.out;
		// These stub fields are static and outlive each test, so the Lua record is emptied and
		// billing goes back to answering unpaid (2); with the property cleared, ProductSDK answers
		// code 1 and "" unless a test calls config().
		Cocos2dxLuaJavaBridge.received.clear();
		IapSDkManager.nextResult = 2;
		System.clearProperty("productsdk.config");
	}

	/** Creates Staract as Android does, in a new process: Mytools' cached IMSI and IMEI are gone. */
	private ActivityController<Staract> start(String imsi, String imei) throws Exception {
		// Both fields are static, so without nulling them Mytools would answer with an earlier
		// test's ids instead of the ones set below.
		for (String name : new String[] {"imsi", "imei"}) {
			Field field = Mytools.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		ActivityController<Staract> controller = Robolectric.buildActivity(Staract.class);
		// The ids go on the shadow TelephonyManager before setup(), so they are already in place
		// when onCreate and the later lifecycle calls run.
		TelephonyManager tm = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(imsi);
		shadowOf(tm).setDeviceId(imei);
		// setup() runs create, start, postCreate, resume and visible in that order.
		return controller.setup();
	}

	private void config(String json) throws Exception {
		File file = folder.newFile();
		// The ProductSDK stub reads this file back as UTF-8 and hands its text to the activity
		// with code 0.
		Files.write(file.toPath(), json.getBytes("UTF-8"));
		System.setProperty("productsdk.config", file.getPath());
	}

	private static void idle(long seconds) {
		// idleFor moves the main looper's clock on by the given time and runs every post that
		// falls due; idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void start() throws Exception {
		config("{\"game_set\":\"g\",\"paylist\":\"p\",\"versiontype\":\"v\",\"redeemcodetype\":\"2\"}");
		Staract activity = start("460010123456789", "861234567890123").get();

		// The splash view must exist right after setup and be gone once 2 s of looper time have
		// passed.
		int splash = activity.getResources().getIdentifier("splash", "id", activity.getPackageName());
		assertNotNull(activity.findViewById(splash));
		idle(2);
		assertNull(activity.findViewById(splash));

		ViewGroup content = activity.findViewById(android.R.id.content);
		// The content frame's first child is the stub activity's frame, and its first child is the
		// GL view; eglConfig holds red, green, blue, alpha, depth and stencil, so this expects
		// 5-6-5 colour, no alpha, 16-bit depth and 8-bit stencil.
		Cocos2dxGLSurfaceView gl = (Cocos2dxGLSurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertArrayEquals(new int[] {5, 6, 5, 0, 16, 8}, gl.eglConfig);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));

		assertSame(activity, NativeInterFace.s_instance);
		// An IMSI that starts with 46001 maps to operator 2, the same as in the operator() table.
		assertEquals(2, Mytools.getOperator());
		assertEquals("100000003", Staract.appid);
		assertEquals("official", Staract.appchannel);
		// With an IMEI present it becomes the username; startWithoutImeiAndIncompleteConfig covers
		// the fallback to the IMSI.
		assertEquals("861234567890123", Staract.username);
		assertEquals(0, Staract.initCode);
		// The values come from the IAP stub's init callback, which always answers code 0 with
		// SDK_ID.
		assertEquals(IapSDkManager.SDK_ID, Staract.sdkid);
		assertTrue(logged("IapCountManager", "init " + IapSDkManager.SDK_ID));
		assertEquals("p", activity.getFeeConfig());
		assertEquals("v", activity.getClearType());
		assertEquals("2", activity.getRedeemCodeType());
		assertEquals("g", activity.getSwitchInfoConfige());
	}

	@Test
	public void startWithoutImeiAndIncompleteConfig() throws Exception {
		// The first start loads redeemcodetype 3. The second config leaves out versiontype and
		// redeemcodetype: the missing keys then read as "", while the redeem code type still gives
		// 3 from the earlier activity.
		config("{\"game_set\":\"g\",\"paylist\":\"p\",\"versiontype\":\"v\",\"redeemcodetype\":\"3\"}");
		start(null, null);
		config("{\"game_set\":\"g\",\"paylist\":\"p\"}");
		Staract activity = start("460000123456789", null).get();
		// With no IMEI, the username falls back to the IMSI.
		assertEquals("460000123456789", Staract.username);
		assertEquals("", activity.getFeeConfig());
		assertEquals("", activity.getClearType());
		assertEquals("", activity.getSwitchInfoConfige());
		assertEquals("3", activity.getRedeemCodeType());
	}

	@Test
	public void pauseResumeAndMoreGame() throws Exception {
		ActivityController<Staract> controller = start(null, null);
		ShadowLog.clear();
		// Each of pause and resume must reach the statistics SDK.
		controller.pause().resume();
		assertTrue(logged("IapCountManager", "onPause"));
		assertTrue(logged("IapCountManager", "onResume"));
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
		try {
			controller.get().moreGame();
		} finally {
			System.setOut(out);
		}
		// Exactly two printed lines may mention moreGame().
		assertEquals(2, printed.toString("UTF-8").lines().filter(l -> l.contains("moreGame()")).count());
	}

	private static boolean logged(String tag, String text) {
		// Only an exact match of the whole message in that tag counts.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(text));
	}

	@Test
	public void purchase() throws Exception {
		Staract activity = start("460000123456789", "861234567890123").get();
		// The billing stub still answers 2 (unpaid) from setUp, so this is a failed buy. The last
		// argument, 7, is the Lua function that receives the result JSON, and randNum echoes 42.
		Mytools.pay("1", 1, 200, "d", "n", 42, 7);
		assertEquals("购买道具：[新手礼包] 失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(Staract.HSOrderID, IapSDkManager.getInstance().lastOrderId);
		// The JSON reaches Lua only once the posted callback has run; afterwards the function must
		// be released.
		idle(0);
		String json = Cocos2dxLuaJavaBridge.received.get(7);
		for (String part : new String[] {"\"result\":\"1\"", "\"operator\":\"1\"", "\"payType\":\"1\"",
				"\"randNum\":\"42\"", "\"simulation\":\"0\""}) {
			assertTrue(json, json.contains(part));
		}
		assertTrue(Cocos2dxLuaJavaBridge.released.contains(7));
		assertTrue(logged("IapCountManager", "payLog " + IapSDkManager.SDK_ID + " 1 2"));
		// The game data is URL-encoded, and gold:200 matches the third pay argument.
		String data = URLDecoder.decode(activity.getGameData("1"), "UTF-8");
		assertTrue(data, data.contains("user_name:861234567890123") && data.contains("gold:200"));

		// The lock holds for 10 s after a failure.
		Mytools.pay("1", 1, 200, "d", "n", 43, 8);
		// A second pay within the 10 s after a failure gets the "in delivery" toast instead of a
		// new order.
		assertEquals("道具下发中", ShadowToast.getTextOfLatestToast());
		idle(10);

		// 1 means paid: the toast names item 2 and its body from PayCodeOperator, and Lua gets
		// result 0.
		IapSDkManager.nextResult = 1;
		Mytools.pay("2", 1, 1000, "d", "n", 44, 9);
		assertEquals("购买道具：[至尊礼包] 成功！获得 钻石x120", ShadowToast.getTextOfLatestToast());
		idle(0);
		assertTrue(Cocos2dxLuaJavaBridge.received.get(9).contains("\"result\":\"0\""));
		idle(10);

		// A cancel frees the lock at once.
		IapSDkManager.nextResult = 3;
		Mytools.pay("1", 1, 200, "d", "n", 45, 10);
		assertEquals("购买道具：[新手礼包] 取消！", ShadowToast.getTextOfLatestToast());
		// Right after a cancel (3), another pay reaches billing again and shows the cancel toast
		// rather than the lock's toast.
		Mytools.pay("1", 1, 200, "d", "n", 46, 11);
		assertEquals("购买道具：[新手礼包] 取消！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payFailure() throws Exception {
		Staract activity = start("460000123456789", null).get();
		IapSDkManager.nextResult = 1;
		Mytools.pay("2", 1, 1000, "d", "n", 50, 12);
		// Billing reported paid, but a later onResult(-1, ...) still has to end in the failure
		// toast and result 1 for Lua function 12.
		new Mytools(activity).onResult(-1, "timeout");
		assertEquals("购买物品失败，请重新支付！", ShadowToast.getTextOfLatestToast());
		idle(0);
		String json = Cocos2dxLuaJavaBridge.received.get(12);
		assertTrue(json, json.contains("\"result\":\"1\"") && json.contains("\"payType\":\"2\"")
				&& json.contains("\"randNum\":\"50\""));
	}

	@Test
	public void operator() throws Exception {
		// Expected mapping: 46002 and 46007 give 1, 46001 gives 2, 46003 and 46005 give 3, a
		// non-460 IMSI gives 0 and no IMSI gives -1; setOpConf must return the same value.
		String[] imsis = {"460020123456789", "460070123456789", "460010123456789", "460030123456789",
				"460050123456789", "310260123456789", null};
		int[] operators = {1, 1, 2, 3, 3, 0, -1};
		for (int i = 0; i < imsis.length; i++) {
			start(imsis[i], "861234567890123");
			// The IMSI is the assert message, so a failure names the case that broke.
			assertEquals(imsis[i], operators[i], Mytools.getOperator());
			assertEquals(operators[i], Mytools.setOpConf("p", 0, 1, 1, 1, 0));
			// getOperator2 is 0 whenever an IMSI exists and -1 without one, and getImsi turns null
			// into "".
			assertEquals(imsis[i] == null ? -1 : 0, Mytools.getOperator2());
			assertEquals(imsis[i] == null ? "" : imsis[i], Mytools.getImsi());
			assertEquals("861234567890123", Mytools.getImei());
		}
	}

	@Test
	public void networkChange() throws Exception {
		ActivityController<Staract> controller = start(null, null);
		Staract activity = controller.get();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		NativeInterFace.setConnectionChangeLuaFun(0);
		activity.sendBroadcast(change);
		idle(0);
		// With the handler at 0, a change broadcast must reach no Lua function at all.
		assertTrue(Cocos2dxLuaJavaBridge.received.isEmpty());

		NativeInterFace.setConnectionChangeLuaFun(20);
		// Each case pairs a network type (-1 meaning no active network) with the status Lua 20
		// should get: Wi-Fi 1, mobile 2, none 0, as PSNetwork's codes go.
		int[][] cases = {{ConnectivityManager.TYPE_WIFI, 1}, {ConnectivityManager.TYPE_MOBILE, 2}, {-1, 0}};
		for (int[] c : cases) {
			shadowOf(cm).setActiveNetworkInfo(c[0] < 0 ? null : ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, c[0], 0, true, NetworkInfo.State.CONNECTED));
			activity.sendBroadcast(change);
			idle(0);
			assertEquals(String.valueOf(c[1]), Cocos2dxLuaJavaBridge.received.get(20));
		}
		// The handler id is static, so it is reset to keep it from reaching later tests.
		NativeInterFace.setConnectionChangeLuaFun(0);
		controller.pause().stop().destroy();
		// Destroying the activity must unregister the connectivity receiver.
		assertFalse(receiverRegistered());
	}

	@Test
	public void exchangeCodeAndBugReport() throws Exception {
		Staract activity = start(null, null).get();
		activity.toExchangeCode("GIFT2024");
		// The stub answers with the Base64 of the code, yet the getter gives the plain text back,
		// so the answer is decoded on its way in.
		assertEquals("GIFT2024", activity.getExChangeCode());
		activity.toBug("crash on level 3", "12345");
		assertEquals("crash on level 3", activity.getBugStatus());
	}

	@Test
	public void playLogs() throws Exception {
		Staract activity = start(null, null).get();
		ShadowLog.clear();
		// PackageLog is expected with the arguments swapped (5 then 2). A join sends 3 as both
		// scene id and name, and an end sends the fifth argument as level and the fourth as
		// status.
		activity.buyHandle(2, 5);
		activity.fightLog(1, 3, "forest", 0, 0);
		activity.fightLog(2, 3, "forest", 1, 4);
		activity.fightLog(2, 3, "forest", 0, 4);
		activity.guideLog(6);
		assertTrue(logged("IapCountManager", "PackageLog 5 2"));
		assertTrue(logged("IapCountManager", "joinpass 3 3"));
		assertTrue(logged("IapCountManager", "endpass 3 forest 4 1"));
		assertTrue(logged("IapCountManager", "endpass 3 forest 4 0"));
		assertTrue(logged("IapCountManager", "guideLog 6"));
	}

	/** Runs task with System.exit trapped; true when it called System.exit after Lua's luaFn got its call. */
	private static boolean exitsAfterLua(int luaFn, Runnable task) {
		SecurityManager old = System.getSecurityManager();
		// With checkPermission left empty, every other check passes; only exit throws, and the
		// message records whether luaFn had already received a value.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException(Cocos2dxLuaJavaBridge.received.containsKey(luaFn) ? "exit" : "exit before Lua");
			}
		});
		try {
			// A task that returns normally never exited, so the answer is false.
			task.run();
			return false;
		} catch (SecurityException e) {
			return "exit".equals(e.getMessage());
		} finally {
			// The old manager is put back even when the task throws.
			System.setSecurityManager(old);
		}
	}

	private static boolean receiverRegistered() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver instanceof com.evbebex.ConnectionChangeReceiver);
	}

	@Test
	public void exit() throws Exception {
		ActivityController<Staract> controller = start(null, null);
		Staract activity = controller.get();
		// onExit(30) must show the confirm dialog; its negative button has to close it and leave
		// the activity running.
		activity.onExit(30);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确定退出吗", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.onExit(31);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button must hand Lua 31 its value ("") before System.exit, finish the
		// activity and unregister the receiver.
		assertTrue(exitsAfterLua(31, () -> {
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(0);
		}));
		assertTrue(activity.isFinishing());
		assertFalse(receiverRegistered());
		idle(0);
		assertEquals("", Cocos2dxLuaJavaBridge.received.get(31));
		controller.pause().stop().destroy();

		Staract migu = start(null, null).get();
		// With this sdkid, onExit must reach the same exit sequence with no dialog button pressed.
		Staract.sdkid = "MIGU result 5";
		assertTrue(exitsAfterLua(32, () -> {
			migu.onExit(32);
			idle(0);
		}));
		assertTrue(migu.isFinishing());
		assertFalse(receiverRegistered());
		idle(0);
		assertEquals("", Cocos2dxLuaJavaBridge.received.get(32));
	}
}
