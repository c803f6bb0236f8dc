/*
 * Runs the app's single screen. onCreate fills the static fields here and in AppBase, binds the
 * login, permission and overlay listeners, builds the billing client and ad manager, loads the
 * saved session, and asks the server for products and a session check. On KitKat or later it also
 * starts a background probe of the Wi-Fi subnet. The menu, permission and activity-result
 * callbacks then switch between the login and account views and refresh FileBrowser's shared
 * static clients, while purchase results go back to billing to be consumed.
 */
package com.raltator.ffnmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.hierynomus.smbj.connection.Connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.ui.AdManager;
import app.ui.AdsRefreshTask;
import app.ui.AppBase;
import app.ui.ErrorReporter;
import app.ui.KeyboardResizer;
import app.ui.LoginForm;
import app.ui.OrientationHandler;
import app.ui.PurchaseConsumeListener;
import app.ui.ReadStoragePermissionClick;
import app.ui.ShareBrowser;
import app.ui.WriteStoragePermissionClick;
import base.BaseActivity;
import documents.DocumentFileRef;
import documents.DocumentUriPair;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * The app's one screen: the login form, then the account's browser. It sets up the shared state,
 * the billing client, the ads, the LAN scan and the menu.
 */
public class MainActivity extends BaseActivity implements PurchasesUpdatedListener {
    /**
     * Set in onCreate; setProgressVisible dereferences it, so it must not be called before the
     * first activity is created.
     */
    public static MainActivity currentActivity;
    public static Context context;
    public static Handler handler;
    public static AdManager adManager;
    public static Menu optionsMenu;
    /**
     * The granted document tree of the SD card; null until the user grants it.
     */
    public static DocumentFileRef documentTree;

    public BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        currentActivity = this;
        context = this;
        // AppBase's statics are filled before any helper below is constructed, so a helper built
        // afterwards sees this activity and its error reporter.
        AppBase.activity = this;
        AppBase.appContext = getApplicationContext();
        AppBase.errorReporter = new ErrorReporter(this);

        new LoginForm().bindListeners();
        new KeyboardResizer(this);
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensors.registerListener(new OrientationHandler(this), sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        findViewById(R.id.btnReadPermission).setOnClickListener(new ReadStoragePermissionClick(this));
        findViewById(R.id.btnWritePermission).setOnClickListener(new WriteStoragePermissionClick(this));
        // The premium and archive screens close on a tap beside their buttons and rows.
        View.OnClickListener hide = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the view the listener sits on, so the whole premium or archive screen is
                // hidden, not just one of its children.
                v.setVisibility(View.INVISIBLE);
            }
        };
        findViewById(R.id.BuyPremium).setOnClickListener(hide);
        findViewById(R.id.ArchiveForm).setOnClickListener(hide);

        billingClient = new BillingClientImpl(this, this);
        adManager = new AdManager(this);

        // Any failure reading the stored session is swallowed and sessionData keeps its previous
        // value; the two requests below still go out.
        try {
            FileBrowser.serverApi.sessionData = FileBrowser.sessionManager.getSessionData();
        } catch (Exception e) {
        }
        FileBrowser.serverApi.fetchProducts();
        FileBrowser.serverApi.validateSession();

        if (AppBase.sdkVersion >= Build.VERSION_CODES.KITKAT) {
            scanLan();
        }
    }

    /**
     * Probes port 445 across the /24 of the Wi-Fi address and stores each host that answers in
     * FileBrowser.lanDevices under its address, with its shares as "Dirs".
     */
    public void scanLan() {
        // Read on the calling thread; with no Wi-Fi address this is 0 and the worker returns
        // before probing anything.
        final int ip = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getIpAddress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ip == 0) return;
                // getIpAddress() is little-endian: its low byte is the first octet.
                String net = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + ".";
                // 32 threads share the 254 probes; with the 300 ms connect timeout, a subnet where
                // nobody answers takes about 8 rounds, roughly 2.4 s.
                ExecutorService pool = Executors.newFixedThreadPool(32);
                for (int i = 1; i < 255; i++) {
                    final String host = net + i;
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try (Socket socket = new Socket()) {
                                // A refused connection or the 300 ms timeout drops the host; the
                                // probe socket is closed before ShareBrowser opens its own
                                // connection.
                                socket.connect(new InetSocketAddress(host, 445), 300);
                            } catch (IOException e) {
                                return;
                            }
                            // One ShareBrowser per host: its share field is replaced by each call.
                            ShareBrowser browser = new ShareBrowser();
                            Connection connection = browser.connect(host);
                            if (connection == null) return;
                            try {
                                // Each entry of dirs must carry a Sum_Size; a missing one throws
                                // into the catch below, and the host then gets no lanDevices
                                // entry.
                                JSONObject dirs = browser.getDirectorySizes(connection, "lanDir_/" + host);
                                long size = 0;
                                Iterator<String> keys = dirs.keys();
                                while (keys.hasNext()) {
                                    // Sums the per-entry sizes: entries of 100 and 250 bytes give
                                    // 350, which formatSize turns into the text stored under Size.
                                    size += dirs.getJSONObject(keys.next()).getLong("Sum_Size");
                                }
                                JSONObject device = new JSONObject();
                                device.put("DirName", host);
                                device.put("Path", "/" + host);
                                device.put("Count", dirs.length());
                                device.put("Size", browser.formatSize(size));
                                device.put("Dirs", dirs);
                                // Many workers write at once, so each put locks the shared
                                // lanDevices map; code reading it elsewhere has to take the same
                                // lock.
                                synchronized (FileBrowser.lanDevices) {
                                    FileBrowser.lanDevices.put(host, device);
                                }
                                connection.close();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                // shutdown lets the queued probes run to completion but does not wait for them, so
                // lanDevices keeps filling after scanLan has returned.
                pool.shutdown();
            }
        }).start();
    }

    /**
     * Phones stay upright; tablets turn with the device.
     */
    public void updateOrientation() {
        setRequestedOrientation(AppBase.isTablet() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Callable from any thread: the visibility change is posted to currentActivity's UI thread.
     */
    public static void setProgressVisible(final boolean visible) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentActivity.findViewById(R.id.ProgressForm).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;
        return true;
    }

    /**
     * LogOut, Premium and Ads show only while the account screen is up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Login state is judged by whether UserMain is visible, so the menu follows the screen
        // rather than the stored session.
        boolean loggedIn = findViewById(R.id.UserMain).getVisibility() == View.VISIBLE;
        menu.findItem(R.id.LogOut).setVisible(loggedIn);
        menu.findItem(R.id.Premium).setVisible(loggedIn);
        menu.findItem(R.id.Ads).setVisible(loggedIn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.LogOut) {
            try {
                // The stored session gets an empty sess and the in-memory sessionData is emptied;
                // a failure is ignored and the views still switch to the login form.
                FileBrowser.sessionManager.saveSessionData(new JSONObject().put("sess", ""));
                FileBrowser.serverApi.sessionData = new JSONObject();
            } catch (Exception e) {
            }
            findViewById(R.id.UserMain).setVisibility(View.INVISIBLE);
            findViewById(R.id.bottom).setVisibility(View.INVISIBLE);
            findViewById(R.id.LoginRegLayout).setVisibility(View.VISIBLE);
            // Makes the system call onPrepareOptionsMenu again, which now hides LogOut, Premium
            // and Ads.
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.Premium) {
            AppBase.errorReporter.show();
        } else if (item.getItemId() == R.id.Ads) {
            findViewById(R.id.AdsForm).setVisibility(View.VISIBLE);
            new AdsRefreshTask(adManager).run();
        }
        return true;
    }

    /**
     * Once storage may be read, the storage root is listed again; once it may be written and a
     * card is present, the user is asked to grant the card's document tree.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; without a remote client nothing is refreshed and no
        // picker opens.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || FileBrowser.remoteClient == null) {
            return;
        }
        try {
            // Refreshes the remote client's cached root tree and the local client's root file
            // list; if either throws, the current mode is still reloaded.
            FileBrowser.remoteClient.dirTree.put("root", FileBrowser.remoteClient.listDirs(FileBrowser.remoteClient.externalStorageRoot));
            FileBrowser.localClient.cache.put("rootFiles", FileBrowser.localClient.listFiles(FileBrowser.localClient.rootPath));
        } catch (Exception e) {
        }
        if (FileBrowser.currentMode != null) {
            // A new FileBrowser reloads the mode now on screen, so entries made readable by the
            // grant appear.
            new FileBrowser().loadDirectory(FileBrowser.currentMode);
        }
        // Only request code 1 with a known card path opens the tree picker, whose answer comes
        // back to onActivityResult under the same code.
        if (requestCode == 1 && FileBrowser.remoteClient.sdCardPath != null) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1);
        }
    }

    /**
     * The granted document tree of the card: later writes under the card go through it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            documentTree = new DocumentUriPair(this, data.getData());
            if (FileBrowser.localClient != null) {
                // The local client takes the card path that onRequestPermissionsResult required
                // before it opened the picker.
                FileBrowser.localClient.safRootPath = FileBrowser.remoteClient.sdCardPath;
            }
        }
    }

    /**
     * Billing's purchase answer: each purchase is consumed, and a consumed one is checked with
     * the server.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Only a zero response code with a non-null list leads to consumption; any other answer is
        // dropped.
        if (result.responseCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                // optString gives an empty token when the JSON lacks one; the listener receives
                // this activity and the purchase for the server check after consumption.
                billingClient.consumeAsync(purchase.parsedJson.optString("purchaseToken"), new PurchaseConsumeListener(this, purchase));
            }
        }
    }
}
