/*
 * Main screen, with a navigation drawer and one fragment area. On resume it asks
 * MediaService.Start for the service through serviceConnection; the callback stores it here and in
 * Application, then shows the device fragment. Drawer header switches start and stop the local
 * media server and renderer on an AsyncTask, then read back the real state. A second back press
 * within two seconds saves configuration and finishes. Permission results either start the server
 * or begin a download.
 */
package com.briridex.mediaanywhere.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briridex.mediaanywhere.Application;
import com.briridex.mediaanywhere.PermissionHandler;
import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.fragment.LocalMediaServiceSettingFragment;
import com.briridex.mediaanywhere.fragment.MediaBrowseFragment;
import com.briridex.mediaanywhere.fragment.MediaDeviceFragment;
import com.briridex.mediaanywhere.service.MediaService;
import com.briridex.mediaanywhere.service.mediarenderer.MediaRenderer;
import com.briridex.mediaanywhere.service.mediarenderer.RendererControlHelper;
import com.briridex.mediaanywhere.service.mediaserver.MediaServer;

import java.util.Date;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set by the connection callback, or taken from Application on a later resume; it stays null
     * until one of them runs.
     */
    private MediaService mediaService = null;
    /**
     * Holds the time of the last back press that showed the exit toast. It starts at construction,
     * so a first press within two seconds of creation already exits.
     */
    private Date LastBackTapTime = new Date();
    private FragmentManager fragmentManager = null;
    /**
     * Only written inside the UI-thread runnable in setActiveFragment, so it changes just after a
     * replace is committed.
     */
    private Fragment activeFragment = null;
    private NavigationView navigationView = null;
    private TextView appVersion = null;
    /**
     * Panel and progress views stay set once found. Only the switch, status and name fields are
     * cleared when the drawer closes, and the async callbacks treat null there as a closed drawer.
     */
    private View localServerCtrlPanel = null;
    private View localServerCtrlProgress = null;
    private SwitchCompat navServerSwitch = null;
    private TextView navServerName = null;
    private TextView navServerStatus = null;
    private View localRendererCtrlPanel = null;
    private View localRendererCtrlProgress = null;
    private SwitchCompat navRendererSwitch = null;
    private TextView navRendererName = null;
    private TextView navRendererStatus = null;

    /**
     * The same object is passed to MediaService.Start and MediaService.Stop, so one connection is
     * used for both.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.
            mediaService = ((MediaService.ServiceBinder) service).getService();
            // Publishing the service lets a later onResume reuse it instead of requesting it
            // again.
            Application.getInstance().setMediaService(mediaService);

            // The first fragment waits for the service, because its getInstance takes the service
            // as argument.
            showStartFragment();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
            mediaService = null;
            // With the Application copy cleared, the next onResume requests the service again.
            Application.getInstance().setMediaService(null);
        }
    };

    private void showStartFragment() {
        setActiveFragment(MediaDeviceFragment.getInstance(mediaService));
    }

    public Fragment getActiveFragment() { return activeFragment; }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press, so the exit timer is neither checked nor reset.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Date CurTime = new Date();
            // Example: a press at 10.0 s shows the toast. A press at 11.5 s gives 1500 ms, which
            // is within 2000, so the app exits. A press at 12.5 s instead gives 2500 ms, shows the
            // toast again and restarts the window.
            if ((CurTime.getTime() - LastBackTapTime.getTime()) <= 2000)
            {
                //退出应用程序之代码
                Application.getInstance().saveConfiguration();
                // Configuration is saved only on this path; the drawer's exit item calls finish
                // without saving.
                finish();
            }
            else
            {
                //显示"再按可退出应用程序"框
                showToastMessage(R.string.msg_tap_exit);
                LastBackTapTime = CurTime;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //保存主活动对象
        Application.getInstance().setMainActivity(this);

        // Configuration is loaded before the layout and any fragment are created.
        Application.getInstance().loadConfiguration();

        setContentView(R.layout.activity_main);
        // setActiveFragment needs this manager. It is set here, before the service callback can
        // show any fragment.
        fragmentManager = getSupportFragmentManager();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Brings the toolbar icon into line with the drawer's current open or closed state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // A second listener, beside the toggle, that manages the header controls on each settle.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Runs once per settle. If the drawer is still closed it is opening, so header
                // controls are rebound and refreshed once the service is bound. Otherwise it is
                // closing, or there is no service yet, and the references are dropped.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (!drawer.isDrawerOpen(GravityCompat.START) && mediaService != null) {
                        // The header is the NavigationView's first child. Views are looked up
                        // again at each opening, because closing cleared some of the fields.
                        View HeaderView = navigationView.getChildAt(0);

                        appVersion = (TextView)HeaderView.findViewById(R.id.app_version);
                        String localVersion = "";
                        try {
                            PackageInfo packageInfo = getApplicationContext()
                                    .getPackageManager()
                                    .getPackageInfo(getApplicationContext().getPackageName(), 0);
                            // For example, versionName 1.2 gives V1.2. If the lookup fails, the
                            // text stays empty.
                            localVersion = "V" + packageInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        appVersion.setText(localVersion);


                        localServerCtrlPanel = HeaderView.findViewById(R.id.local_server_ctrl_panel);
                        localServerCtrlProgress = HeaderView.findViewById(R.id.local_server_start_progress);
                        navServerSwitch = (SwitchCompat)HeaderView.findViewById(R.id.nav_server_ctl);
                        navServerStatus = (TextView)HeaderView.findViewById(R.id.nav_server_status);
                        navServerName = (TextView)HeaderView.findViewById(R.id.nav_server_name);

                        // The switch reflects whether a local server instance exists, not its last
                        // user choice.
                        navServerSwitch.setChecked(mediaService.getLocalMediaServer() != null);
                        // The status text follows the switch, which was just set from the server's
                        // real state.
                        navServerStatus.setText(navServerSwitch.isChecked()?
                                MainActivity.this.getString(R.string.service_running) :
                                MainActivity.this.getString(R.string.service_stopped));
                        navServerName.setText(MediaServer.FriendlyName);
                        localServerCtrlPanel.setVisibility(View.VISIBLE);
                        // Shows the panel and hides the progress view again in case an earlier
                        // task left them the other way round.
                        localServerCtrlProgress.setVisibility(View.INVISIBLE);

                        localRendererCtrlPanel = HeaderView.findViewById(R.id.local_renderer_ctrl_panel);
                        localRendererCtrlProgress = HeaderView.findViewById(R.id.local_renderer_start_progress);
                        navRendererSwitch = (SwitchCompat)HeaderView.findViewById(R.id.nav_renderer_ctl);
                        navRendererStatus = (TextView)HeaderView.findViewById(R.id.nav_renderer_status);
                        navRendererName = (TextView)HeaderView.findViewById(R.id.nav_renderer_name);

                        navRendererSwitch.setChecked(mediaService.getLocalMediaRenderer() != null);
                        navRendererStatus.setText(navRendererSwitch.isChecked()?
                                MainActivity.this.getString(R.string.service_running) :
                                MainActivity.this.getString(R.string.service_stopped));
                        navRendererName.setText(MediaRenderer.FriendlyName);
                        localRendererCtrlPanel.setVisibility(View.VISIBLE);
                        localRendererCtrlProgress.setVisibility(View.INVISIBLE);

                        // A new listener replaces the one from the previous opening. The
                        // setChecked calls above ran under the old listener, whose guard returns
                        // when the state already matches.
                        navServerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, final boolean Checked) {
                                // A switch set to the real state, as the read-back does, starts
                                // nothing.
                                if (Checked == (mediaService.getLocalMediaServer() != null))
                                    return;
                                // Start or stop can block, so it runs off the UI thread.
                                // onPreExecute and onPostExecute run on the UI thread.
                                new AsyncTask<Void, Void, Void>(){
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // The progress view replaces the controls while the
                                        // request is running.
                                        localServerCtrlPanel.setVisibility(View.INVISIBLE);
                                        localServerCtrlProgress.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // Checked is the value captured when the switch changed,
                                        // not the switch's current state.
                                        if (Checked)
                                            mediaService.StartMediaServer();
                                        else
                                            mediaService.StopMediaServer();
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        // Reads back the real server state, so a start that failed
                                        // leaves the switch unchecked. A drawer closed meanwhile
                                        // has dropped the switch, and its next opening reads it.
                                        if (navServerSwitch != null) {
                                            navServerSwitch.setChecked(mediaService.getLocalMediaServer() != null);
                                            navServerStatus.setText(navServerSwitch.isChecked()?
                                                    MainActivity.this.getString(R.string.service_running) :
                                                    MainActivity.this.getString(R.string.service_stopped));
                                        }
                                        // Panel fields are never cleared, so the controls are
                                        // restored even if the drawer closed during the task.
                                        localServerCtrlPanel.setVisibility(View.VISIBLE);
                                        localServerCtrlProgress.setVisibility(View.INVISIBLE);
                                    }
                                }.execute();
                            }
                        });
                        // Same flow as the server switch, applied to the local renderer.
                        navRendererSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, final boolean Checked) {
                                // A switch set to the renderer's real state starts or stops
                                // nothing.
                                if (Checked == (mediaService.getLocalMediaRenderer() != null))
                                    return;
                                new AsyncTask<Void, Void, Void>(){
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        localRendererCtrlPanel.setVisibility(View.INVISIBLE);
                                        localRendererCtrlProgress.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        if (Checked)
                                            mediaService.StartMediaRenderer();
                                        else
                                            mediaService.StopMediaRenderer();
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        // Reads back the real renderer state; it is skipped when
                                        // the drawer has closed and the switch was dropped.
                                        if (navRendererSwitch != null) {
                                            navRendererSwitch.setChecked(mediaService.getLocalMediaRenderer() != null);
                                            navRendererStatus.setText(navRendererSwitch.isChecked()?
                                                    MainActivity.this.getString(R.string.service_running) :
                                                    MainActivity.this.getString(R.string.service_stopped));
                                        }
                                        localRendererCtrlPanel.setVisibility(View.VISIBLE);
                                        localRendererCtrlProgress.setVisibility(View.INVISIBLE);
                                    }
                                }.execute();
                            }
                        });
                    } else {
                        // Only switches, status and name views are dropped; panels, progress views
                        // and the version text keep their references.
                        navServerSwitch = null;
                        navServerStatus = null;
                        navServerName = null;
                        navRendererSwitch = null;
                        navRendererStatus = null;
                        navRendererName = null;
                    }

                    // Rebuilds the options menu through onCreateOptionsMenu at every settle.
                    MainActivity.this.invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    protected void onDestroy() {
        // The device fragment is cleaned up before the service is stopped, with whatever service
        // reference is current, which may be null.
        MediaDeviceFragment.getInstance(mediaService).Cleanup();
        // Uses the same connection object that was passed to MediaService.Start.
        MediaService.Stop(MainActivity.this, serviceConnection);
        mediaService = null;

        super.onDestroy();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each of the three items is handled here; any other id only closes the drawer.
        if (id == R.id.nav_media_device) {
            setActiveFragment(MediaDeviceFragment.getInstance(mediaService));
        } else if (id == R.id.nav_media_service_setting) {
            setActiveFragment(LocalMediaServiceSettingFragment.getInstance(mediaService));
        } else if (id == R.id.nav_app_exit) {
            finish();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes for every item, including exit, and the item is reported as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch(id)
        {
            case R.id.action_refresh:
                // Assumes the service is already bound when the refresh action is tapped.
                mediaService.refresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes other than these two are ignored.
        switch (requestCode) {
            // The permission request for starting the local server.
            case PermissionHandler.PERMISSION_REQUEST_START_MEDIA_SERVER: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (mediaService != null)
                        mediaService.StartMediaServer();
                    // The switch's task read the server as stopped while this request was shown.
                    if (navServerSwitch != null && mediaService != null) {
                        navServerSwitch.setChecked(mediaService.getLocalMediaServer() != null);
                        // The status text follows the switch just set from the real server state.
                        navServerStatus.setText(navServerSwitch.isChecked()?
                                getString(R.string.service_running) : getString(R.string.service_stopped));
                    }
                } else {
                    // permission denied
                    Application.getInstance().getMainActivity().showToastMessage(R.string.msg_permission_issue_server_start);
                    // Unchecking sends false to the listener. The server is still stopped, so the
                    // guard returns and no task starts.
                    if (navServerSwitch != null)
                        navServerSwitch.setChecked(false);
                }
                return;
            }
            // The permission request for downloading through MediaBrowseFragment.
            case PermissionHandler.PERMISSION_REQUEST_MEDIA_DOWNLOAD: {
                // As in the first case, an empty result array means the request was cancelled and
                // is treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    MediaBrowseFragment.getInstance(mediaService).StartDownload();
                } else {
                    // permission denied
                    Application.getInstance().getMainActivity().showToastMessage(R.string.msg_permission_issue_download_file);
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no service in Application, it is requested and the connection callback shows the
        // first fragment. Otherwise the stored service is reused here.
        if (Application.getInstance().getMediaService() == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaService.Start(MainActivity.this, serviceConnection);
                }
            }).run();
        }
        else {
            mediaService = Application.getInstance().getMediaService();
            // For example, when the activity is recreated while Application still holds the
            // service, no fragment is shown yet, so the start fragment is set.
            if (getActiveFragment() == null) {
                showStartFragment();
            }

            // Devices are refreshed on every resume that already has a service.
            mediaService.refresh();
        }
    }

    /**
     * Null is ignored. The fragment replaces whatever is in fragment_container, and activeFragment
     * is updated after the commit is issued, both on the UI thread.
     */
    public void setActiveFragment(final Fragment fragment) {

        // A null fragment leaves the screen and activeFragment unchanged.
        if (fragment != null) {

            // Posted to the UI thread, so this can be called from any thread.
            runOnUiThread(() -> {
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment)
                        .commit();
                activeFragment = fragment;
            });
        }
    }

    public void showRendererFragment(RendererControlHelper rendererControlHelper) {
        // The renderer view opens only while the device fragment is active; in any other case the
        // request is ignored.
        if (activeFragment.equals(MediaDeviceFragment.getInstance(mediaService))) {
            MediaDeviceFragment.getInstance(mediaService).showRendererFragment(rendererControlHelper);
        }
    }

    public void showSnackbarMessage(String message)
    {
        // Uses the long Snackbar duration by default.
        showSnackbarMessage(message, Snackbar.LENGTH_LONG);
    }
    public void showSnackbarMessage(final String message, final int duration)
    {
        // Posted to the UI thread and anchored to the fragment container view.
        runOnUiThread(() -> {
            Snackbar
                    .make(findViewById(R.id.fragment_container), message, duration)
                    .show();
        });
    }

    public void showToastMessage(int message)
    {
        // The string resource is resolved here, and the short toast duration is used.
        showToastMessage(getString(message), Toast.LENGTH_SHORT);
    }

    public void showToastMessage(final String message)
    {
        showToastMessage(message, Toast.LENGTH_SHORT);
    }
    public void showToastMessage(final String message, final int duration)
    {
        // Posted to the UI thread so background tasks can show toasts.
        runOnUiThread(() -> Toast.makeText(MainActivity.this, message, duration).show());
    }
}
