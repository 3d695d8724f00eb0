package com.talravik.sineemobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.talravik.sineemobile.mainmenu.MainMenu_Activtiy;
import com.talravik.sineemobile.service.SocketService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInDrive;

/**
 * Runs the app the way Android would on this host: the stand-in drive on 127.0.0.1, Wi-Fi addresses
 * on 127.0.0.0/8 reported by WifiManager, SocketService bound for real, and the main looper idled
 * (its clock kept in step with real time) while the app's own threads work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    public static final String FACTORY_PW = "1234";
    public static final String MODULE_PW = "12345678";
    public static final String SSID = "TEST01";

    protected StandInDrive drive;
    protected SocketService.mBinder socket;
    protected Application app;
    private ServiceController<SocketService> service;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        drive = new StandInDrive(FACTORY_PW, MODULE_PW, SSID);
        drive.start();
        app = RuntimeEnvironment.getApplication();
        setWifi("127.0.0.1");
        service = Robolectric.buildService(SocketService.class).create();
        socket = (SocketService.mBinder) service.get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketService.class), socket);
    }

    /**
     * Starts the app from its launcher activity (which fills the function-code table) and connects the
     * service to the stand-in and opens the main menu again, as the connect screen does (see
     * StartAndConnectTest); returns that main menu.
     */
    protected MainMenu_Activtiy connectedMainMenu() throws Exception {
        open(Main_Activity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        idle(2100);
        follow(MainMenu_Activtiy.class);
        socket.connectSocket("127.0.0.1");
        waitFor("the socket to the stand-in", 5000, () -> !socket.socketIsclose1());
        return open(MainMenu_Activtiy.class);
    }

    /** Closes the screens, the connection and the service, so no thread of this test runs on into the next one. */
    @After
    public void stopHost() throws Exception {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already paused or stopped
            }
        }
        socket.disConnectSocket(); // after the screens: a screen pausing without its connection can wait forever
        service.destroy();
        drive.stop();
    }

    /** Wi-Fi as the host reports it; a /32 netmask makes the scan's broadcast address the phone's own. Null: no Wi-Fi. */
    protected void setWifi(String ip) throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        DhcpInfo dhcp = new DhcpInfo();
        if (ip != null) {
            byte[] b = InetAddress.getByName(ip).getAddress();
            shadowOf(info).setInetAddress(InetAddress.getByAddress(b));
            dhcp.ipAddress = (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
            dhcp.netmask = 0xFFFFFFFF;
        }
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    /** Idles the main looper in steps of real time until the condition holds. */
    protected void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(20);
        }
    }

    protected void idle(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts an activity over the current one, which is paused and stopped (destroyed if it finished) as Android does. */
    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<?> prev = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
        if (prev != null) {
            prev.pause();
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        if (prev != null) {
            prev.stop();
            if (prev.get().isFinishing()) {
                prev.destroy();
                controllers.remove(prev);
            }
        }
        controllers.add(c);
        return c.get();
    }

    protected <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(app, cls));
    }

    /** Closes the finished top screen and resumes the one under it, as Android does after finish(). */
    protected void back() {
        controllers.remove(controllers.size() - 1).pause().stop().destroy();
        controllers.get(controllers.size() - 1).restart().resume();
    }

    /** Follows the next activity the app started, the way the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> expected) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        assertTrue("started " + next.getComponent(), expected.getName().equals(next.getComponent().getClassName()));
        return open(expected, next);
    }

    /** What a screen shows: the texts of its views, in layout order. */
    protected static String texts(View v) {
        if (v instanceof TextView) {
            return " | " + ((TextView) v).getText();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }
}
