/*
 * Runs the main camera screen: a RecyclerView grid of cameras drawn by DeviceAdapter, a sliding
 * side menu, and the add, edit, event, gallery and live-view screens it starts for results. It
 * works on the CameraList and DeviceList it gets from InitCamActivity, which are read by the same
 * index, so the add and remove paths here change both. onActivityResult is the hub: it builds and
 * connects new cameras, reconnects after a password change, and sends removals through
 * unmapPushThenRemove, whose UnmappingCallback ends in deleteCamera or a confirm dialog. Ending a
 * drag rewrites the whole device table in list order. After live view returns, a rating prompt may
 * follow a server check.
 */
package com.tutk.P2PCam264.DELUX;

import addition.TUTK.qr_codeActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvedor.push.GoogleFcmPush;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.P2PCam264.Custom_Dialog_Edit;
import com.tutk.P2PCam264.DELUX.adapter.DeviceAdapter;
import com.tutk.P2PCam264.DELUX.decoration.GridItemDecoration;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.EditDeviceActivity;
import com.tutk.P2PCam264.EventListActivity;
import com.tutk.P2PCam264.LiveViewActivity;
import com.tutk.P2PCam264.MyApplication;
import com.tutk.P2PCam264.MyCamera;
import com.tutk.P2PCam264.NewsGridViewGalleryActivity;
import com.tutk.P2PCam264.Util;
import com.tutk.P2PCam264.WebActivity;
import com.tutk.P2PCam264.onDropbox.LinkDropBoxActivity;
import com.tutk.P2PCam264.ui.Custom_GIF_Dialog;
import com.tutk.P2PCam264.ui.Custom_GIF_Loading_Dialog;
import com.tutk.utils.LogUtils;
import com.tutk.widget.SPUtils;
import com.tutk.widget.StoragePathUtils;
import com.upCam.Connect.R;

import general.DatabaseManager;
import general.ThreadTPNS;
import general.doname_Object;

import http.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;

/**
 * Of the camera listener methods, receiveChannelInfo and receiveSessionInfo are empty here. The
 * per-command work is in the IOTYPE_ overrides of InitCamActivity at the end of the class. Most
 * popup-window callbacks are empty too.
 */
public class NewMultiViewActivity extends InitCamActivity implements IRegisterIOTCListener, View.OnClickListener,
        Custom_popupWindow.On_PopupWindow_click_Listener, Custom_OkCancle_Dialog.OkCancelDialogListener,
        SwipeRefreshLayout.OnRefreshListener {

    public static final boolean SupportOnDropbox = true;
    public static final boolean SupportDeviceOnCloud = false;

    public static final boolean SupportEasyWiFiSetting = true;

    /**
     * Name of the SharedPreferences file that holds one boolean per UID. When that boolean is
     * true, IOTYPE_USER_IPCAM_EVENT_REPORT posts no local notification for the device.
     */
    public static final String OPENPUSHSERVER = "Open PushServer";
    /**
     * Name of the SharedPreferences file that holds one int per UID. A missing entry reads as -1,
     * and a value equal to GoogleFcmPush.INTERVAL_OFF makes event reports for that UID return
     * early.
     */
    public static final String INTERVAL = "Interval";

    public static final int REQUEST_CODE_CAMERA_ADD = 0;
    public static final int REQUEST_CODE_CAMERA_VIEW = 1;
    public static final int REQUEST_CODE_CAMERA_EDIT = 2;
    public static final int REQUEST_CODE_CAMERA_EVENT_LIST = 3;
    public static final int REQUEST_CODE_CAMERA_SELECT_MONITOR = 4;
    /**
     * This is a result code, not a request code. For REQUEST_CODE_CAMERA_EDIT, onActivityResult
     * compares resultCode with it and, when "PWDChange" is set, reconnects the camera.
     */
    public static final int REQUEST_CODE_CAMERA_EDIT_DATA_OK = 5;
    /**
     * In this class it serves only as the batch size of the snapshot query in deleteCamera.
     */
    public static final int CAMERA_MAX_LIMITS = 12;
    /**
     * Another result code, compared against resultCode in the REQUEST_CODE_CAMERA_EDIT branch; it
     * makes the device go through unmapPushThenRemove.
     */
    public static final int REQUEST_CODE_CAMERA_EDIT_DELETE_OK = 1;
    public static final int REQUEST_CODE_LOGIN = 7;
    /**
     * When this comes back as the result for REQUEST_CODE_LOGIN, onActivityResult calls exitApp.
     */
    public static final int REQUEST_CODE_LOGIN_QUIT = 8;
    public static final int REQUEST_CODE_PUSH_SETTINGS = 9;

    /**
     * MODE_EVENT and MODE_GALLERY are the values of the "mode" extra that the side menu sends to
     * NicknameListActivity.
     */
    public static final int MODE_EVENT = 0;
    public static final int MODE_GALLERY = 1;

    /**
     * The value -1 has two uses. It is passed to MultiViewFragment.ClearNewIcon, and in the
     * multi-select branch of onActivityResult it marks a monitor slot as free to fill.
     */
    public static final int CLEAR_ALL = -1;

    public ImageButton menuButton;
    private ImageButton addButton;

    private SlidingMenu slidingMenu;
    private Button eventButton, galleryButton, recordingButton, pushButton;
    private Button cloudCorderButton, infosButton, aboutButton, exitButton;
    private Switch autoPlaySwitch;

    /**
     * Only element 0 is read, by the stopShow call in deleteCamera. This class never writes the
     * array, so it keeps its initial zeros unless other code sets them.
     */
    public int[] arrSelectedChannel = new int[4];

    /**
     * Mirror of the "sp_auto_play" entry in the "Config" preferences. onCreate, onResume and the
     * side-menu switch keep this field and the adapter in step with that entry.
     */
    private boolean autoPlay;
    /**
     * Set to -1 in onCreate and not assigned again in this class. A live-view result finishes the
     * activity whenever this is not -1.
     */
    private int loginState;
    /**
     * Holds UIDs added through the add flow, so that uid_contains can skip a second entry for the
     * same UID.
     */
    private ArrayList<MAPPING_ByUID> mappingList;

    /**
     * While true, the menu button is disabled, bar_btn clicks are ignored, and Back leaves edit
     * mode instead of sending the task to the background.
     */
    private boolean selectMode = false;
    private Button wifiSetButton, qrCodeButton, lanSearchButton, cancelButton;

    private enum ViewMode {VIEW, LIST}

    /**
     * Nothing in this class assigns viewMode after this, so the VIEW branches are the ones that
     * run.
     */
    private ViewMode viewMode = ViewMode.VIEW;

    private DatabaseManager databaseManager;

    private RecyclerView recyclerView;
    private RelativeLayout titleBarLayout;
    private GridLayoutManager gridLayoutManager;
    /**
     * 0 in portrait and 1 in landscape. It reaches GridItemDecoration at construction and again
     * through setOrientation.
     */
    private int layoutMode;
    /**
     * Number of grid columns: portraitSpanCount (1) or landscapeSpanCount (2), chosen by initViews
     * and updateLayoutOrientation.
     */
    private int spanCount = 1;
    private int portraitSpanCount = 1;
    private int landscapeSpanCount = 2;
    private DeviceAdapter deviceAdapter;
    private GridItemDecoration gridItemDecoration;
    private ItemTouchHelper.Callback touchCallback;
    /**
     * dragging and scrolling are set by the touch callback and the scroll listener. While either
     * is true, a tap on a video tile does not open live view, so a drag or fling that ends on a
     * tile does not start it.
     */
    private boolean dragging = false;
    private boolean scrolling = false;
    private ItemTouchHelper itemTouchHelper;
    private SwipeRefreshLayout swipeRefreshLayout;

    //  检查权限
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * initPermission rebuilds this list on every call. Only its size is used, to decide whether to
     * ask at all.
     */
    List<String> missingPermissions = new ArrayList<>();

    private IntentFilter intentFilter;

    private Custom_GIF_Dialog gifDialog = null;

    /**
     * reviewTask, reviewManager and reviewInfo are kept between openAppReview's request and
     * launchReviewFlow, which needs reviewInfo from the successful request.
     */
    private Task<ReviewInfo> reviewTask;
    private ReviewManager reviewManager;
    private ReviewInfo reviewInfo;

    /**
     * Shown while checkRatingEnabled waits for the server. Both callbacks dismiss it and set it
     * back to null on the UI thread, so the next check creates a new one.
     */
    private Custom_GIF_Loading_Dialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is showing, so the live tiles are not cut
        // off by the screen timeout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.newmulti_view_activity);

        intentFilter = new IntentFilter();
        // Registered once here and unregistered in onDestroy.
        intentFilter.addAction("to_front_action");
        registerReceiver(receiver, intentFilter);

        LayoutInflater inflater = LayoutInflater.from(this);
        Display display = getWindowManager().getDefaultDisplay();
        Point outPoint = new Point();
        // 获取屏幕大小
        display.getSize(outPoint);

        mappingList = new ArrayList<>();
        // Any value other than -1 makes the live-view result branch finish the activity, so this
        // must be set before any result can arrive.
        loginState = -1;

        // 自动播放
        autoPlay = getPrefBoolean("sp_auto_play");

        LogUtils.I("NewMultiViewActivity", "是否自动播放：" + autoPlay);

        // autoPlay must be read before these two calls. initViews passes it to the adapter, and
        // initSlidingMenu sets the switch from it. initViews must also run first, because the
        // switch listener uses deviceAdapter.
        initViews();
        initSlidingMenu();

        Util.updateLocalLang(this, Util.getSystemLang(this));
        // getConfig returns "YES" when the key is absent. On the first launch the dialog shows and
        // setConfig then stores "NO", so later launches skip it.
        if (getConfig(this, "first_setup").equals("YES")) {
            showFirstSetupDialog();
            setConfig(this, "first_setup");
        }

        // A launch intent carrying "dev_uid" opens that camera's live view at once; onNewIntent
        // does the same for later intents. Nothing happens when the extra is absent or matches no
        // device.
        if (getIntent() != null) {
            openLiveViewFromIntent(getIntent());
        }

        // Must run before anything calls initPushState or cancelPushTimers, because those read
        // entries 0 and 1 of ThreadTPNS.mDonameArray.
        initPushServers();
    }

    /**
     * Builds the grid. It picks the span count and full-screen mode by orientation, then wires the
     * adapter's item clicks, the scroll and drag handling, and the add-device dialog.
     */
    private void initViews() {
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        titleBarLayout = findViewById(R.id.layout_title_bar);

        recyclerView = findViewById(R.id.recycler_view);
        int orientation = getResources().getConfiguration().orientation;

        // For an orientation value that is neither landscape nor portrait, no branch runs.
        // spanCount then stays at 1 and layoutMode at 0.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutMode = 1;
            spanCount = landscapeSpanCount;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            titleBarLayout.setVisibility(View.GONE);

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutMode = 0;
            spanCount = portraitSpanCount;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            titleBarLayout.setVisibility(View.VISIBLE);
        }

        gridLayoutManager = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        gridItemDecoration = new GridItemDecoration(0, layoutMode);
        recyclerView.addItemDecoration(gridItemDecoration);

        deviceAdapter = new DeviceAdapter(this, gridLayoutManager, recyclerView);
        recyclerView.setAdapter(deviceAdapter);

        deviceAdapter.setAutoPlay(autoPlay);

        // The post runs after the first layout pass, when the RecyclerView's width and height are
        // known. Before that pass both read as 0.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.setRecyclerW(recyclerView.getWidth());
                deviceAdapter.setRecyclerH(recyclerView.getHeight());
            }
        });

        deviceAdapter.setOnItemClickListener(new DeviceAdapter.OnItemClickListener() {

            @Override
            public void onItemVideoMonitorClick(MyCamera myCamera, DeviceInfo deviceInfo) {
                // A drag that starts with a long press, or a fling, can end in a click callback;
                // the two flags keep that from opening live view.
                if (!dragging && !scrolling) {
                    openLiveView(myCamera, deviceInfo);
                }
            }

            @Override
            public void onItemRemoveClick(MyCamera myCamera, DeviceInfo deviceInfo) {

                final Custom_Dialog_Edit dialog = new Custom_Dialog_Edit(NewMultiViewActivity.this, null,
                        getText(R.string.tips_remove_camera_confirm).toString(),
                        null, getText(R.string.cancel).toString(),
                        getText(R.string.ok).toString(), false, false);
                dialog.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
                    @Override
                    public void left_click() {
                        dialog.dismiss();
                    }

                    @Override
                    public void right_click() {
                        // This path deletes at once through deleteCamera. The btn_more_delete path
                        // in On_Click_Listener first unbinds push through unmapPushThenRemove.
                        deleteCamera(myCamera, deviceInfo);
                        dialog.dismiss();
                    }
                });
                dialog.show();


            }

            @Override
            public void onItemRefreshClick(MyCamera myCamera, DeviceInfo deviceInfo) {
                btn_set_click(myCamera, deviceInfo);
            }

            @Override
            public void onItemSettingClick(MyCamera myCamera, DeviceInfo deviceInfo) {
                btn_set_click(myCamera, deviceInfo);
            }

            @Override
            public void onItemPhotoClick(MyCamera myCamera, DeviceInfo deviceInfo) {
                btn_photo_click(myCamera, deviceInfo);
            }

            @Override
            public void onItemEventClick(MyCamera myCamera, DeviceInfo deviceInfo) {
                btn_event_click(myCamera, deviceInfo);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Runs on each scroll step and re-applies the action-row visibility.
                // setMoreLayoutVisible reaches only the rows attached at that moment, and rows
                // that scroll in need the same setting.
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setMoreLayoutVisible(false);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setMoreLayoutVisible(true);
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                } else {
                    scrolling = true;
                }

                // Clears the flag that onActivityResult sets after returning from live view, once
                // the user starts scrolling.
                if (deviceAdapter != null) {
                    deviceAdapter.setFromLiveView(false);
                }
            }
        });

        touchCallback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                        @NonNull RecyclerView.ViewHolder viewHolder) {
                // Rows can be dragged in all four directions. The swipe flags are 0, which
                // together with isItemViewSwipeEnabled returning false means onSwiped is never
                // reached.
                return makeMovementFlags(
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN
                                | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                        0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                // Returning true tells ItemTouchHelper that the move took effect, so it keeps
                // tracking the dragged row at its new position.
                deviceAdapter.move(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder, float dX,
                                    float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                                        @NonNull RecyclerView.ViewHolder viewHolder, float dX,
                                        float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // ItemTouchHelper calls this with a null viewHolder when the state returns to
                // idle. The check therefore also keeps the background change away from that null.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    dragging = true;
                    viewHolder.itemView.setBackgroundResource(R.color.bg_gray);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                dragging = false;

                // 恢复 Item 背景色
                viewHolder.itemView.setBackgroundResource(R.color.white);
                // clearView runs whenever a drag ends, even if the row did not move. Each time,
                // the whole device table is deleted and every DeviceList entry is added back in
                // its current order, so the stored order follows the list. A new DatabaseManager
                // is made only on the first drag and is then reused.
                if (databaseManager == null) {
                    databaseManager = new DatabaseManager(NewMultiViewActivity.this);
                }

                // 删除数据库数据
                databaseManager.deleteTableDevice(NewMultiViewActivity.this);
                // 保存新的顺序到数据库
                for (int i = 0; i < DeviceList.size(); i++) {
                    DeviceInfo dev = DeviceList.get(i);

                    String dev_nickname = dev.NickName;
                    String dev_uid = dev.UID;
                    String dev_view_password = dev.View_Password;
                    String dev_thumbnail_url = "";
                    // Every row is rewritten from its DeviceInfo: view account, notification,
                    // channel and the format tip as loaded or since changed. dev_name and dev_pwd
                    // stay empty, as every add writes them.
                    String dev_view_account = dev.View_Account;

                    int dev_event_notification = dev.EventNotification;
                    int dev_channel = dev.ChannelIndex;
                    databaseManager.addDevice(dev_nickname, dev_uid, dev_thumbnail_url,
                            "", dev_view_account, dev_view_password,
                            dev_event_notification, dev_channel);
                    databaseManager.updateDeviceAskFormatSDCardByUID(dev_uid, dev.ShowTipsForFormatSDCard);
                }
                super.clearView(recyclerView, viewHolder);
            }
        };

        // Long-press dragging only starts once the helper is attached to the RecyclerView.
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        menuButton = findViewById(R.id.bar_btn);
        addButton = findViewById(R.id.btn_plus);

        menuButton.setOnClickListener(this);
        // The add-device dialog offers LAN search, QR code and Wi-Fi setup. All return through
        // REQUEST_CODE_CAMERA_ADD, which onActivityResult handles.
        addButton.setOnClickListener(v -> {
            // The four buttons are looked up after show(), from this dialog instance. The fields
            // are overwritten on each tap of the add button.
            final Add_Device_Dialog dialog = new Add_Device_Dialog(NewMultiViewActivity.this);
            dialog.show();

            qrCodeButton = dialog.findViewById(R.id.btn_QRCode);
            wifiSetButton = dialog.findViewById(R.id.btn_wifiset);
            lanSearchButton = dialog.findViewById(R.id.btn_lanserch);
            cancelButton = dialog.findViewById(R.id.btn_cancel);

            lanSearchButton.setOnClickListener(view -> {
                closeDialog(dialog);
                Intent intent = new Intent();
                intent.setClass(NewMultiViewActivity.this, LanSerchActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
            });

            qrCodeButton.setOnClickListener(view -> {
                closeDialog(dialog);
                Intent intent = new Intent();
                intent.setClass(NewMultiViewActivity.this, qr_codeActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD);
            });

            wifiSetButton.setOnClickListener(view -> {
                closeDialog(dialog);
                startActivityForResult(new Intent(NewMultiViewActivity.this, WiFiSmartSettingActivity.class), REQUEST_CODE_CAMERA_ADD);
            });

            cancelButton.setOnClickListener(view -> closeDialog(dialog));
        });
    }

    /**
     * Flips selectMode. In VIEW mode it also shows or hides MultiViewFragment's delete layout. It
     * is called from the Back key, ok() and cancel().
     */
    private void toggleEditMode() {
        if (!selectMode) {
            selectMode = true;
            menuButton.setEnabled(false);

            if (viewMode == ViewMode.VIEW) {
                MultiViewFragment.showDeleteLayout();
            }
        } else {
            selectMode = false;
            menuButton.setEnabled(true);

            if (viewMode == ViewMode.VIEW) {
                MultiViewFragment.hideDeleteLayout();
            }
        }
    }

    /**
     * TOUCHMODE_NONE stops the menu from opening by a swipe. It opens only through
     * slidingMenu.toggle, called from the menu button or the Back key.
     */
    private void initSlidingMenu() {
        // configure the SlidingMenu
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_left);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setMenu(R.layout.slide_menu);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        eventButton = findViewById(R.id.btnEvent);
        galleryButton = findViewById(R.id.btnGallery);
        recordingButton = findViewById(R.id.btnRecording);
        pushButton = findViewById(R.id.btnPush);

        cloudCorderButton = findViewById(R.id.btnCloudCorder);
        infosButton = findViewById(R.id.btnInfos);
        aboutButton = findViewById(R.id.btnAbout);
        exitButton = findViewById(R.id.btnExit);
        autoPlaySwitch = findViewById(R.id.switch_auto_play);

        eventButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        recordingButton.setOnClickListener(this);
        pushButton.setOnClickListener(this);

        cloudCorderButton.setOnClickListener(this);
        infosButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        autoPlaySwitch.setChecked(autoPlay);
        // Stores the choice before passing it to the adapter, so that onResume reads the same
        // value back. Turning auto play off also calls deviceAdapter.stop(false).
        autoPlaySwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            autoPlay = isChecked;
            setPrefBoolean("sp_auto_play", isChecked);
            if (deviceAdapter != null) {
                deviceAdapter.setAutoPlay(autoPlay);
                deviceAdapter.notifyDataSetChanged();

                if (!autoPlay) {
                    deviceAdapter.stop(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_btn:
                // In edit mode the menu stays shut.
                if (!selectMode) slidingMenu.toggle();
                break;
            case R.id.btnEvent:
                // toggle(false) closes the side menu without animation before the next screen
                // starts.
                slidingMenu.toggle(false);

                Intent eventIntent = new Intent(this, NicknameListActivity.class);
                eventIntent.putExtra("mode", MODE_EVENT);

                startActivity(eventIntent);

                break;
            case R.id.btnGallery:
                slidingMenu.toggle(false);
                Intent galleryIntent = new Intent(this, NicknameListActivity.class);
                galleryIntent.putExtra("mode", MODE_GALLERY);
                startActivity(galleryIntent);
                break;
            case R.id.btnRecording:
                slidingMenu.toggle(false);
                Intent intent = new Intent();
                intent.setClass(NewMultiViewActivity.this, LinkDropBoxActivity.class);
                startActivityForResult(intent, 6);
                break;
            case R.id.btnPush:
                slidingMenu.toggle(false);
                startActivityForResult(new Intent(this, PushSettingActivity.class),
                        REQUEST_CODE_PUSH_SETTINGS);
                break;

            case R.id.btnCloudCorder:
                final Intent cloudintent = new Intent(this, WebActivity.class);
                startActivity(cloudintent);
                break;
            case R.id.btnInfos:
                startActivity(new Intent(this, InfosActivity.class));
                break;
            case R.id.btnAbout:

                // Clears the "isDoNotAsk" preference, so showRatingIfDue may offer the rating
                // prompt again after the user chose not to be asked.
                SPUtils.put(this, "isDoNotAsk", false);


                slidingMenu.toggle(false);
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.btnExit:
                exitApp();
                break;
            // Only logs. The switch state itself is handled by the checked-change listener set in
            // initSlidingMenu.
            case R.id.switch_auto_play:
                LogUtils.E("NewMultiViewActivity", "自动播放开关");
                break;
        }
    }

    /**
     * The device is found by exact UID match and the camera by case-insensitive match.
     * openLiveView returns without acting if either is null, so an unknown UID is ignored.
     */
    private void openLiveViewFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle == null) return;

        String strUID = bundle.getString("dev_uid", null);

        if (strUID == null) return;

        DeviceInfo device = null;
        for (int i = 0; i < DeviceList.size(); i++) {
            if (DeviceList.get(i).UID.equals(strUID)) {
                device = DeviceList.get(i);
                break;
            }
        }


        MyCamera mCamera = null;
        for (MyCamera myCamera : CameraList) {
            if (strUID.equalsIgnoreCase(myCamera.getUID())) {
                mCamera = myCamera;
                break;
            }
        }

        openLiveView(mCamera, device);
    }

    /**
     * MonitorIndex % 4 gives the slot within a page of four. For example, index 6 becomes slot 2,
     * while the full index 6 is also passed on. The label is "CH" followed by the channel, such as
     * "CH1".
     */
    private boolean ChangeMultiMonitor(String UID, String UUID, String NickName, int Channel, int MonitorIndex, boolean isNewMapping) {
        return MultiViewFragment.ChangeMultiMonitor(new Channel_to_Monitor_Info(UUID, NickName, UID, Channel, "CH" + Channel, MonitorIndex % 4), MonitorIndex, isNewMapping);
    }


    /**
     * true registers every camera as a listener again. false unregisters each one and stops the
     * show on channel 0. openLiveView calls it with false, and the REQUEST_CODE_CAMERA_VIEW result
     * calls it with true.
     */
    private void setCameraListeners(Boolean flag) {
        for (int i = 0; i < CameraList.size(); i++) {
            if (flag)
                CameraList.get(i).registerIOTCListener(this);
            else {
                CameraList.get(i).unregisterIOTCListener(this);
                CameraList.get(i).stopShow(0);
                Log.i("TocoTest", "stopShow，toLiveViewDo");
            }
        }
    }

    /**
     * Shows a loading dialog and asks the rating server whether prompts are enabled. The rating
     * dialog appears only when the body is exactly "1"; any other body, or a failure, just closes
     * the loading dialog. All dialog work is posted with runOnUiThread.
     */
    private void checkRatingEnabled() {
        if (loadingDialog == null) {
            loadingDialog = new Custom_GIF_Loading_Dialog(this);
            loadingDialog.showDialog();
        } else {
            loadingDialog.showDialog();
        }

        String ASK_URL = ratingServer() + "/rating/check_if_rating_enabled.php?os=android";

        HttpClient.getInstance(this).get(ASK_URL, new HttpClient.MyCallback() {
            @Override
            public void failed(IOException e) {
                LogUtils.E("NewMultiViewActivity",
                        "askHttps failed = " + e.toString());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                });
            }

            @Override
            public void success(Response res) throws IOException {

                // The body is read once, into msg, before posting to the UI thread, because an
                // OkHttp response body can be consumed only once.
                String msg = res.body().string();
                LogUtils.I("NewMultiViewActivity",
                        "askHttps success   res.body()= " + msg);
                LogUtils.I("NewMultiViewActivity",
                        "askHttps success = " + res.toString());

                runOnUiThread(() -> {
                    if (msg.equals("1")) {
                        showRatingDialog();
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                });
            }
        });
    }

    /**
     * The rating server's address; the setting (system property) named after the server points it
     * elsewhere.
     */
    private static String ratingServer() {
        return System.getProperty("appinfo.vendor.example", "https://appinfo.vendor.example");
    }

    /**
     * Reports the "rate now" choice to the rating server. The reply body and any failure are only
     * logged, and nothing waits for the request.
     */
    private void rateNow() {
        String ASK_rateNowURL = ratingServer() + "/rating/user_decision.php?os=android" +
                "&button=rate_now";

        HttpClient.getInstance(this).get(ASK_rateNowURL, new HttpClient.MyCallback() {
            @Override
            public void failed(IOException e) {
                LogUtils.E("NewMultiViewActivity",
                        "ASK_rateNowURL failed = " + e.toString());
            }

            @Override
            public void success(Response res) throws IOException {
                LogUtils.I("NewMultiViewActivity",
                        "ASK_rateNowURL register success   res.body()= " + res.body().string());
                LogUtils.I("NewMultiViewActivity",
                        "ASK_rateNowURL register success = " + res.toString());
            }
        });
    }

    /**
     * Reports the "ask another time" choice. As with rateNow, the result is only logged; the 7-day
     * wait is stored locally by showRatingDialog.
     */
    private void askAnotherTime() {
        String ASK_another_timeURL = ratingServer() + "/rating/user_decision.php?os=android" +
                "&button=ask_another_time";

        HttpClient.getInstance(this).get(ASK_another_timeURL, new HttpClient.MyCallback() {
            @Override
            public void failed(IOException e) {
                LogUtils.E("NewMultiViewActivity",
                        "ASK_another_timeURL failed = " + e.toString());
            }

            @Override
            public void success(Response res) throws IOException {
                LogUtils.I("NewMultiViewActivity",
                        "ASK_another_timeURL register success   res.body()= " + res.body().string());
                LogUtils.I("NewMultiViewActivity",
                        "ASK_another_timeURL register success = " + res.toString());
            }
        });
    }

    /**
     * Reports the "do not ask again" choice. The local flag that stops the prompt is set
     * separately in showRatingDialog.
     */
    private void doNotAskAgain() {
        String doNotAskAgain = ratingServer() + "/rating/user_decision.php?os=android" +
                "&button=do_not_ask_again";

        HttpClient.getInstance(this).get(doNotAskAgain, new HttpClient.MyCallback() {
            @Override
            public void failed(IOException e) {
                LogUtils.E("NewMultiViewActivity",
                        "ask_do_no_again_timeHttps failed = " + e.toString());
            }

            @Override
            public void success(Response res) throws IOException {
                LogUtils.I("NewMultiViewActivity",
                        "ask_do_no_again_timeHttps register success   res.body()= " + res.body().string());
                LogUtils.I("NewMultiViewActivity",
                        "ask_do_no_again_timeHttps register success = " + res.toString());
            }
        });
    }


    /**
     * Called from onConfigurationChanged. It repeats initViews' orientation choices on the
     * existing grid instead of building a new one.
     */
    private void updateLayoutOrientation() {
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            layoutMode = 1;
            gridItemDecoration.setOrientation(layoutMode);

            // Removing and re-adding the decoration makes RecyclerView recompute item offsets, so
            // the orientation set just above takes effect.
            recyclerView.removeItemDecoration(gridItemDecoration);
            recyclerView.addItemDecoration(gridItemDecoration);
            spanCount = landscapeSpanCount;
            gridLayoutManager.setSpanCount(spanCount);
            titleBarLayout.setVisibility(View.GONE);
            // This reaches only the rows attached now. onScrolled applies the same setting to rows
            // that attach later.
            setMoreLayoutVisible(false);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            layoutMode = 0;
            gridItemDecoration.setOrientation(layoutMode);

            recyclerView.removeItemDecoration(gridItemDecoration);
            recyclerView.addItemDecoration(gridItemDecoration);
            spanCount = portraitSpanCount;
            gridLayoutManager.setSpanCount(spanCount);
            titleBarLayout.setVisibility(View.VISIBLE);
            setMoreLayoutVisible(true);
        }

        if (deviceAdapter != null) {
            // Rebinds every row so that tiles are measured again for the new span count.
            deviceAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Reads from the "Config" preferences file and returns false when the key is absent.
     * setPrefBoolean writes asynchronously through apply().
     */
    private boolean getPrefBoolean(String name) {
        SharedPreferences set = getSharedPreferences("Config", MODE_PRIVATE);
        return set.getBoolean(name, false);
    }

    private void setPrefBoolean(String name, boolean value) {
        getSharedPreferences("Config", MODE_PRIVATE).edit().putBoolean(name, value).apply();
    }


    /**
     * Reads the per-UID flag from the OPENPUSHSERVER file, false by default.
     * IOTYPE_USER_IPCAM_EVENT_REPORT notifies locally only when this is false.
     */
    private boolean isPushServerEnabled(String uid) {
        SharedPreferences settings = getSharedPreferences(OPENPUSHSERVER, MODE_PRIVATE);
        return settings.getBoolean(uid, false);
    }


    /**
     * The index is the adapter position. Returns null when that row is not attached now.
     */
    private DeviceAdapter.ViewHolder getViewHolder(int position) {
        View view = gridLayoutManager.findViewByPosition(position);

        DeviceAdapter.ViewHolder holder = null;
        if (view != null) {
            holder = (DeviceAdapter.ViewHolder) recyclerView.getChildViewHolder(view);
        }
        return holder;

    }

    /**
     * Casts every attached child to DeviceAdapter.ViewHolder, which holds because deviceAdapter is
     * the only adapter set. INVISIBLE hides the action row but keeps its space.
     */
    private void setMoreLayoutVisible(boolean visible) {
        for (int i = 0; i < gridLayoutManager.getChildCount(); i++) {
            View view = gridLayoutManager.getChildAt(i);
            DeviceAdapter.ViewHolder holder = (DeviceAdapter.ViewHolder) recyclerView.getChildViewHolder(view);
            if (visible) {
                holder.layout_more.setVisibility(View.VISIBLE);
            } else {
                holder.layout_more.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * String flags in "Config" default to "YES", and setConfig writes only "NO". A key therefore
     * reads "YES" until setConfig has been called for it once.
     */
    public static String getConfig(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "YES");
    }


    /**
     * If any permission is missing, the whole permissions array is requested, not only the missing
     * entries. With one entry today, both are the same.
     */
    private void initPermission() {
        missingPermissions.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(NewMultiViewActivity.this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permissions[i]);
            }
        }
        if (missingPermissions.size() > 0) {
            ActivityCompat.requestPermissions(NewMultiViewActivity.this, permissions, 100);
            Log.i("NewMultiViewActivity", "[initPermission]-正在申请权限，个数：" + missingPermissions.size());
        } else {
            Log.i("NewMultiViewActivity", "[initPermission]-有权限");
        }
    }

    /**
     * commit() writes synchronously, so a "NO" stored here is already on disk when the call
     * returns.
     */
    static public void setConfig(Context context, String key) {
        SharedPreferences.Editor sharedPreferences = context.getSharedPreferences("Config", Context.MODE_PRIVATE).edit();
        sharedPreferences.putString(key, "NO");
        sharedPreferences.commit();
    }

    /**
     * The empty listener is enough, because AlertDialog dismisses itself when one of its buttons
     * is pressed.
     */
    static public void showAlert(Context context, CharSequence title, CharSequence message, CharSequence positive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Either callback may be null, and the dialog still closes on that button.
     */
    static public void showSelectDialog(Context context, CharSequence title, CharSequence message, CharSequence positive, CharSequence negative, DialogInterface.OnClickListener okCallback, DialogInterface.OnClickListener cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positive, okCallback);
        builder.setNegativeButton(negative, cancelCallback);
        builder.show();
    }


    /**
     * Does nothing unless both the camera and the device exist. Listeners are dropped and the
     * channel 0 shows stopped before LiveViewActivity starts; the REQUEST_CODE_CAMERA_VIEW result
     * registers them again. MyApplication.isShow is cleared here, and the rating prompt is
     * considered on return only if it is true again.
     */
    private void openLiveView(final MyCamera myCamera, final DeviceInfo deviceInfo) {
        if (deviceInfo == null) return;

        if (myCamera == null) return;

        LogUtils.E("MyFirebaseMessagingService", "---IntentLiveView---");
        setCameraListeners(false);

        Bundle bundle = new Bundle();
        bundle.putString("dev_uid", deviceInfo.UID);
        bundle.putString("dev_uuid", deviceInfo.UUID);
        bundle.putString("dev_nickname", deviceInfo.NickName);
        bundle.putString("conn_status", deviceInfo.Status);
        bundle.putString("view_acc", deviceInfo.View_Account);
        bundle.putString("view_pwd", deviceInfo.View_Password);
        bundle.putInt("camera_channel", deviceInfo.ChannelIndex);
        bundle.putString("OriginallyUID", deviceInfo.UID);
        bundle.putInt("OriginallyChannelIndex", deviceInfo.ChannelIndex);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, LiveViewActivity.class);
        MyApplication.isShow = false;
        startActivityForResult(intent, REQUEST_CODE_CAMERA_VIEW);
    }

    /**
     * Routes clicks on one row's views to the same actions that the adapter listener uses. Its
     * delete path goes through unmapPushThenRemove, so push is unbound before removal.
     */
    public class On_Click_Listener implements View.OnClickListener {

        private MyCamera camera;
        private DeviceInfo info;

        public On_Click_Listener(MyCamera camera, DeviceInfo info) {
            this.camera = camera;
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_image:
                    openLiveView(camera, info);
                    break;
                case R.id.btn_more_set:
                    btn_set_click(camera, info);
                    break;
                case R.id.btn_more_event:
                    btn_event_click(camera, info);
                    break;
                case R.id.btn_more_photo:
                    btn_photo_click(camera, info);
                    break;
                case R.id.btn_more_delete:
                    final Custom_Dialog_Edit dlg = new Custom_Dialog_Edit(
                            NewMultiViewActivity.this,
                            null,
                            NewMultiViewActivity.this.getText(R.string.tips_remove_camera_confirm).toString(),
                            null,
                            NewMultiViewActivity.this.getText(R.string.cancel).toString(),
                            NewMultiViewActivity.this.getText(R.string.ok).toString(),
                            false, false);

                    dlg.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
                        public void left_click() {
                            dlg.dismiss();
                        }

                        public void right_click() {
                            unmapPushThenRemove(info, camera);
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                    break;

            }
        }
    }

    /**
     * Reached from the timeout TimerTask's thread and from UnmappingCallback. Dialog.dismiss posts
     * itself to the dialog's thread when called from elsewhere. Through cancelPushTimers it also
     * zeroes the push mapping counters.
     */
    final void dismissWaitDialog(ProgressDialog progressDialog) {
        cancelPushTimers();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so the runnable posted by
     * onRefresh runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String uid = bundle.getString("uid");
        }
    };

    /**
     * Shows a wait dialog, starts a 60000 ms (60 s) timeout, and starts a ThreadTPNS for the UID
     * with argument 1. UnmappingCallback then deletes on success or asks whether to delete anyway
     * on failure. If neither callback comes, the timeout only closes the dialog and the camera
     * stays.
     */
    private void unmapPushThenRemove(DeviceInfo deviceInfo, MyCamera myCamera) {
        ProgressDialog progressDialog = ProgressDialog.show(this, "",
                "Please wait...", true);
        startWaitTimeout(60000, progressDialog);

        // 解绑推送
        ThreadTPNS tpns = new ThreadTPNS(this, deviceInfo.UID, 1);
        tpns.setOnTPNSCallback(new UnmappingCallback(this, progressDialog, myCamera, deviceInfo));
        tpns.start();
    }

    /**
     * cancelPushTimers sets timer to null first, so the null check always passes and at most one
     * timeout is pending at a time.
     */
    private void startWaitTimeout(int timeout, final ProgressDialog progressDialog) {
        cancelPushTimers();
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                public void run() {
                    dismissWaitDialog(progressDialog);
                }
            };
            timer.schedule(timerTask, timeout);
        }
    }

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Also resets the counters through initPushState. That call needs mDonameArray to hold at
     * least two entries, which initPushServers provides.
     */
    private void cancelPushTimers() {
        initPushState();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Reached when unmapping fails. ok() deletes the camera locally anyway, and cancel() keeps it.
     */
    final void confirmDeleteCamera(final MyCamera myCamera, final DeviceInfo deviceInfo) {
        final Custom_OkCancle_Dialog dialog = new Custom_OkCancle_Dialog(this,
                getString(R.string.push_check));
        dialog.SetOKCancelText(getString(R.string.push_no), getString(R.string.push_yes));
        Custom_OkCancle_Dialog.SetDialogListener(new Custom_OkCancle_Dialog.OkCancelDialogListener() {
            public void ok() {
                dialog.dismiss();
                deleteCamera(myCamera, deviceInfo);
            }

            public void cancel() {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.setting_dailog_animstyle);
        dialog.show();
    }

    /**
     * Zeroes unMapping and okMapping on entries 0 and 1 of the shared static list. It fails if the
     * list is null or has fewer than two entries.
     */
    public static void initPushState() {
        ThreadTPNS.mDonameArray.get(1).unMapping = 0;
        ThreadTPNS.mDonameArray.get(0).unMapping = 0;

        ThreadTPNS.mDonameArray.get(1).okMapping = 0;
        ThreadTPNS.mDonameArray.get(0).okMapping = 0;
    }


    /**
     * Replaces the shared static list with two fresh entries whose counters start at zero. Each
     * creation of this activity resets it.
     */
    private void initPushServers() {
        ThreadTPNS.mDonameArray = new ArrayList<>();
        ThreadTPNS.mDonameArray.add(new doname_Object("iospush1.vendor.example", 0, 0));
        ThreadTPNS.mDonameArray.add(new doname_Object("push.iotcplatform.com", 0, 0));
    }

    /**
     * Tears the camera down locally in this order: stream and connection, listener, CameraList
     * entry, snapshot files and rows, device row, DeviceList entry, push mapping, then the list
     * refresh. Both lists lose their entry, so the index pairing between them holds.
     */
    final void deleteCamera(MyCamera myCamera, DeviceInfo deviceInfo) {
        myCamera.stopShow(arrSelectedChannel[0]);
        Log.i("TocoTest", "stopShow，DeleteOneMonitor");

        myCamera.stop(0);
        myCamera.disconnect();
        myCamera.unregisterIOTCListener(this);
        CameraList.remove(myCamera);

        DatabaseManager databaseManager = new DatabaseManager(this);
        // getReadableDatabase normally returns the same writable database as getWritableDatabase,
        // and the deletes below rely on that.
        SQLiteDatabase db = databaseManager.getReadableDatabase();
        // Snapshot files are deleted before their rows are removed, because the paths are stored
        // only in those rows. The query returns at most CAMERA_MAX_LIMITS (12) rows, in _id order,
        // so each row goes with its file and the query runs again until a shorter batch comes.
        int rows;
        do {
            // The LIMIT is carried in the orderBy argument, so SQLite receives "ORDER BY _id LIMIT
            // 12". With 30 rows for the UID the loop sees 12, 12, then 6 and stops. With exactly
            // 24 rows it runs a third time, finds 0 and stops.
            Cursor c = db.query("snapshot", new String[]{"_id", "dev_uid", "file_path", "time"},
                    "dev_uid = ?", new String[]{String.valueOf(deviceInfo.UID)}, null, null,
                    "_id LIMIT " + CAMERA_MAX_LIMITS);
            rows = c.getCount();
            while (c.moveToNext()) {
                String path = c.getString(2);
                File file = new File(path);
                // A path whose file is already gone is skipped, but its row is still deleted.
                if (file.exists()) {
                    file.delete();
                }
                db.delete("snapshot", "_id = ?", new String[]{c.getString(0)});
            }
            c.close();
        } while (rows == CAMERA_MAX_LIMITS);
        db.close();
        databaseManager.removeSnapshotByUID(deviceInfo.UID);

        databaseManager.removeDeviceByUID(deviceInfo.UID);

        DeviceList.remove(deviceInfo);

        GoogleFcmPush.unmapping(this, deviceInfo.UID);

        // With no cameras left, the text names the app. Otherwise it shows the count, for example
        // 3 cameras.
        String txt = (CameraList.size() == 0) ?
                String.format(getText(R.string.ntfAppRunning).toString(), getText(R.string.app_name).toString()) :
                String.format(getText(R.string.ntfCameraRunning).toString(), CameraList.size());

        showNotice(txt);

        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
        Toast.makeText(this, getText(R.string.tips_remove_camera_ok), Toast.LENGTH_SHORT).show();
    }


    /**
     * Called on the UI thread from onCreate, where runOnUiThread runs the body at once. Its single
     * button starts the permission request, so permissions are asked for only after the first-run
     * dialog.
     */
    private void showFirstSetupDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewMultiViewActivity.this);
                builder.setTitle(getString(R.string.MultiView_Dialog_Title));
                builder.setMessage(getString(R.string.MultiView_Dialog_Message));
                builder.setPositiveButton(getString(R.string.MultiView_Dialog_Button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        initPermission();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Cancels both notification ids and stops every camera. Camera.uninit runs only after all
     * cameras have disconnected. onDestroy also calls this.
     */
    private void exitApp() {
        cancelNotifications();

        for (MyCamera myCamera : CameraList) {
            myCamera.TK_stopShow(0);
            Log.i("TocoTest", "stopShow，quit");
            myCamera.disconnect();
            myCamera.unregisterIOTCListener(this);
        }

        Camera.uninit();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves edit mode when selectMode is set. Otherwise it closes an open side menu or
        // moves the task to the background. In every case it returns false without calling super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!selectMode) {
                    if (slidingMenu.isMenuShowing()) {
                        slidingMenu.toggle();
                    } else {
                        moveTaskToBack(false);
                    }
                } else {
                    toggleEditMode();
                }
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Opens the gallery on this device's private snapshot and recording folders. It does nothing
     * for a null device.
     */
    public void btn_photo_click(final MyCamera camera, final DeviceInfo deviceInfo) {
        if (deviceInfo == null) return;

        Intent intent = new Intent(this, NewsGridViewGalleryActivity.class);
        intent.putExtra("snap", deviceInfo.UID);

        intent.putExtra("images_path", StoragePathUtils.getPrivateSnapshotAllPath(deviceInfo.UID));
        intent.putExtra("videos_path", StoragePathUtils.getPrivateRecordAllPath(deviceInfo.UID));
        startActivity(intent);
    }

    /**
     * Sends the device extras that openLiveView also sends, without the two "Originally" keys. The
     * result returns under REQUEST_CODE_CAMERA_EVENT_LIST.
     */
    public void btn_event_click(MyCamera camera, DeviceInfo deviceInfo) {
        if (deviceInfo == null) return;

        Bundle bundle = new Bundle();
        bundle.putString("dev_uid", deviceInfo.UID);
        bundle.putString("dev_uuid", deviceInfo.UUID);
        bundle.putString("dev_nickname", deviceInfo.NickName);
        bundle.putString("conn_status", deviceInfo.Status);
        bundle.putString("view_acc", deviceInfo.View_Account);
        bundle.putString("view_pwd", deviceInfo.View_Password);
        bundle.putInt("camera_channel", deviceInfo.ChannelIndex);


        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, EventListActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CAMERA_EVENT_LIST);
    }

    /**
     * The edit screen's result decides what happens next. REQUEST_CODE_CAMERA_EDIT_DELETE_OK
     * removes the device, and REQUEST_CODE_CAMERA_EDIT_DATA_OK with "PWDChange" reconnects it.
     */
    public void btn_set_click(MyCamera camera, DeviceInfo deviceInfo) {
        if (deviceInfo == null) return;

        Bundle bundle = new Bundle();
        bundle.putString("dev_uid", deviceInfo.UID);
        bundle.putString("dev_uuid", deviceInfo.UUID);
        bundle.putString("dev_nickname", deviceInfo.NickName);
        bundle.putString("conn_status", deviceInfo.Status);
        bundle.putString("view_acc", deviceInfo.View_Account);
        bundle.putString("view_pwd", deviceInfo.View_Password);
        bundle.putInt("camera_channel", deviceInfo.ChannelIndex);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, EditDeviceActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CAMERA_EDIT);
    }

    /**
     * Registers the listener before connecting, then starts channel 0 with the view account and
     * password, and then starts showing that channel.
     */
    public void Start(MyCamera camera, DeviceInfo deviceInfo, int channel) {
        camera.registerIOTCListener(this);
        camera.connect(deviceInfo.UID);
        camera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
        camera.startShow(0, true, true, true);
    }

    /**
     * Undoes Start: it drops the listener, disconnects, and stops the given channel.
     */
    public void Stop(MyCamera camera, DeviceInfo deviceInfo, int channel) {
        camera.unregisterIOTCListener(this);
        camera.disconnect();
        camera.stop(channel);
    }


    @Override
    public void btn_log_in_out_click(PopupWindow window) {
    }

    @Override
    public void btn_infomation_click(PopupWindow window) {
    }

    @Override
    public void btn_change_env(int value) {
    }

    /**
     * Starts the same LinkDropBoxActivity with the same request code 6 as the side menu's
     * recording button.
     */
    @Override
    public void btn_onDropbox_click(PopupWindow window) {

        Intent mIntent = new Intent();
        mIntent.setClass(NewMultiViewActivity.this, LinkDropBoxActivity.class);
        startActivityForResult(mIntent, 6);
    }

    @Override
    public void btn_photo(int value) {
    }

    @Override
    public void btn_change_ch(int channel) {
    }

    @Override
    public void btn_change_quality(int value) {
    }

    @Override
    public void btn_add_monitor(HashMap<Integer, Boolean> add_ch_map, int previous_max_channel) {
    }

    @Override
    public void ok() {
        if (viewMode == ViewMode.VIEW) {
            toggleEditMode();
        } else {
            toggleEditMode();
        }
    }

    /**
     * Like ok(), this leaves or enters edit mode through toggleEditMode.
     */
    @Override
    public void cancel() {
        toggleEditMode();
    }


    public void closeDialog(Dialog dialog) {
        dialog.dismiss();
    }

    /**
     * Static delegate, so that other screens can remove a device from the multi-view without
     * holding this activity.
     */
    static public void removeFromMultiView(String UUID, String UID) {
        MultiViewFragment.removeFromMultiView(UUID, UID);
    }

    public static void notifyData() {
        refreshData();
    }

    private static void refreshData() {
    }

    /*
     * APP手机状态栏通知
     */
    private void showEventNotification(DeviceInfo deviceInfo, int channel, int status, long time) {
        // Builds a notification that opens LiveViewActivity for this device and channel. It always
        // uses id 1, so a new event replaces the previous one, and cancelNotifications clears it.
        // Any exception is caught and printed.
        try {
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Bundle bundle = new Bundle();
            bundle.putString("dev_uuid", deviceInfo.UUID);
            bundle.putString("dev_uid", deviceInfo.UID);
            bundle.putString("dev_nickname", deviceInfo.NickName);
            bundle.putInt("camera_channel", channel);
            bundle.putString("view_acc", deviceInfo.View_Account);
            bundle.putString("view_pwd", deviceInfo.View_Password);
            bundle.putString("GCM_Notification", "Notification");

            Intent notificationIntent = new Intent(this, LiveViewActivity.class);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtras(bundle);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras. Only the most recent event's device is opened from the notification.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getDefault());
            c.setTimeInMillis(time);
            c.add(Calendar.MONTH, 0);

            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_push_s)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_push))
                    .setTicker(String.format(getText(R.string.ntfIncomingEvent).toString(), deviceInfo.NickName))
                    .setAutoCancel(true)
                    .setContentTitle(String.format(getText(R.string.ntfIncomingEvent).toString(), deviceInfo.NickName))
                    .setContentText(String.format(getText(R.string.ntfLastEventIs).toString(), getEventType(this, status, false)))
                    .setWhen(c.getTimeInMillis());
            Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps the notification through "clear all", while setAutoCancel still
            // removes it when tapped.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // EventNotification picks the alert style: 0 for lights, 1 for sound, 2 for vibration,
            // and any other value for all three.
            if (deviceInfo.EventNotification == 0)
                notification.defaults = Notification.DEFAULT_LIGHTS;
            else if (deviceInfo.EventNotification == 1)
                notification.defaults = Notification.DEFAULT_SOUND;
            else if (deviceInfo.EventNotification == 2)
                notification.defaults = Notification.DEFAULT_VIBRATE;
            else
                notification.defaults = Notification.DEFAULT_ALL;

            manager.notify(1, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both buttons store the checkbox in ShowTipsForFormatSDCard, in memory and by UID in the
     * database. IOTYPE_USER_IPCAM_DEVINFO_RESP opens this dialog only while that field is true, so
     * leaving the box unchecked stops the dialog for this device. Format sends the request on
     * channel 0, and the reply is toasted by IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP.
     */
    private void showFormatSdCardDialog(Camera camera, DeviceInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.dialog_FormatSDCard);
        dialog.setIcon(android.R.drawable.ic_menu_more);
        LayoutInflater inflater = dialog.getLayoutInflater();
        View layout = inflater.inflate(R.layout.format_sdcard, null);
        dialog.setView(layout);

        CheckBox chb = (CheckBox) layout.findViewById(R.id.chbShowTipsFormatSDCard);
        Button btnFormat = (Button) layout.findViewById(R.id.btnFormatSDCard);
        Button btnClose = (Button) layout.findViewById(R.id.btnClose);

        btnFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ,
                        AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0));
                info.ShowTipsForFormatSDCard = chb.isChecked();
                DatabaseManager manager = new DatabaseManager(NewMultiViewActivity.this);
                manager.updateDeviceAskFormatSDCardByUID(info.UID, info.ShowTipsForFormatSDCard);

                dialog.dismiss();

            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.ShowTipsForFormatSDCard = chb.isChecked();
                DatabaseManager manager = new DatabaseManager(NewMultiViewActivity.this);
                manager.updateDeviceAskFormatSDCardByUID(info.UID, info.ShowTipsForFormatSDCard);

                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Clears both ids. showEventNotification posts under id 1, and nothing in this class posts
     * under id 0.
     */
    private void cancelNotifications() {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(0);
        manager.cancel(1);
    }

    @Override
    public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }


    /**
     * Dispatches on the request code. The add branch builds and connects a new camera. The
     * live-view and edit branches may remove a device through unmapPushThenRemove, or reconnect
     * one. The monitor-selection branch reassigns multi-view slots, and the login branch may quit
     * the app. For results carrying data, the branches read data.getExtras().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAMERA_EVENT_LIST && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            final String dev_uuid = bundle.getString("dev_uuid");
            final String dev_uid = bundle.getString("dev_uid");

            for (MyCamera camera : CameraList) {
                if (dev_uuid.equalsIgnoreCase(camera.getUUID()) && dev_uid.equalsIgnoreCase(camera.getUID())) {
                    break;
                }
            }

        } else if (requestCode == REQUEST_CODE_CAMERA_ADD) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                final long db_id = bundle.getLong("db_id");
                String dev_nickname = bundle.getString("dev_nickname");
                String dev_uid = bundle.getString("dev_uid");
                String dev_view_account = bundle.getString("view_acc");
                String dev_view_password = bundle.getString("view_pwd");
                int camera_channel = bundle.getInt("camera_channel");

                final MyCamera camera = new MyCamera(dev_nickname, dev_uid, dev_view_account, dev_view_password);
                camera.LastAudioMode = 1;

                // The DeviceInfo takes the camera's UUID, so later lookups by UUID and UID match
                // this pair in both lists.
                final DeviceInfo deviceInfo = new DeviceInfo(db_id, camera.getUUID(),
                        dev_nickname, dev_uid,
                        dev_view_account,
                        dev_view_password, "",
                        3, camera_channel, null);
                // DeviceList gets the new entry here and CameraList below, both appended, so they
                // share the same index.
                DeviceList.add(deviceInfo);

                // Wi-Fi details are stored only when both the SSID and the password came back.
                // Each value is committed on its own.
                if ((bundle.getString("wifi_ssid") != null) && (bundle.getString("wifi_password") != null)) {
                    SharedPreferences settings = getApplicationContext().getSharedPreferences("WiFi Setting", MODE_PRIVATE);
                    settings.edit().putString("wifi_uid", dev_uid).commit();
                    settings.edit().putString("wifi_ssid", bundle.getString("wifi_ssid")).commit();
                    settings.edit().putString("wifi_password", bundle.getString("wifi_password")).commit();
                    settings.edit().putInt("wifi_enc", bundle.getInt("wifi_enc")).commit();
                }

                CameraList.add(camera);
                // Records the UID only once, so that adding the same UID again leaves a single
                // mapping entry.
                if (!uid_contains(camera.getUID())) {
                    mappingList.add(new MAPPING_ByUID(camera.getUID(), true));
                }

                if (deviceAdapter != null) {
                    deviceAdapter.registerIOTCListener(camera);
                    deviceAdapter.notifyDataSetChanged();
                }

                GoogleFcmPush.mapping(this, dev_uid);

                // The listener is registered inside the log argument. Deleting this log line would
                // also drop the registration.
                LogUtils.I("TPNS", "添加设备, uid = " + dev_uid + "，注册监听：" + camera.registerIOTCListener(this));

                // Connects and starts channel 0, then sends four requests. The device-info reply
                // reaches IOTYPE_USER_IPCAM_DEVINFO_RESP, which may offer SD card formatting.
                camera.connect(dev_uid);
                camera.start(0, dev_view_account, dev_view_password);
                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
                        AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ,
                        AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ,
                        AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
                camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ,
                        AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());

            }
        } else if (requestCode == REQUEST_CODE_CAMERA_VIEW) {
            // Runs for every live-view result, undoing the setCameraListeners(false) call in
            // openLiveView.
            setCameraListeners(true);
            if (loginState == -1) {
                if (resultCode == RESULT_OK) {
                    if (deviceAdapter != null) {
                        deviceAdapter.setFromLiveView(true);
                        deviceAdapter.notifyChanged();
                    }
                } else if (resultCode == 1) {
                    if (viewMode == ViewMode.VIEW) {
                        Bundle bundle = data.getExtras();
                        String dev_uuid = bundle.getString("dev_uuid");
                        String dev_uid = bundle.getString("dev_uid");

                        DeviceInfo deviceInfo = null;
                        for (DeviceInfo device : DeviceList) {
                            if (dev_uuid.equalsIgnoreCase(device.UUID) && dev_uid.equalsIgnoreCase(device.UID)) {
                                deviceInfo = device;
                                break;
                            }
                        }

                        MyCamera camera = null;
                        for (MyCamera myCamera : CameraList) {
                            if (dev_uuid.equalsIgnoreCase(myCamera.getUUID()) && dev_uid.equalsIgnoreCase(myCamera.getUID())) {
                                camera = myCamera;
                                break;
                            }
                        }

                        if (deviceInfo == null || camera == null) return;

                        unmapPushThenRemove(deviceInfo, camera);
                    }
                }
                // openLiveView cleared MyApplication.isShow, so the prompt is considered only when
                // it is true again after returning from live view.
                if (MyApplication.isShow) {
                    showRatingIfDue();
                }

            } else {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_CAMERA_SELECT_MONITOR) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String UUID = bundle.getString("dev_uuid");
                String UID = bundle.getString("dev_uid");
                String NickName = bundle.getString("dev_nickname");
                String OriginallyUID = bundle.getString("OriginallyUID");
                int OriginallyChannel = bundle.getInt("OriginallyChannelIndex");
                int Channel = bundle.getInt("camera_channel");
                int MonitorIndex = bundle.getInt("MonitorIndex");

                int Page = MonitorIndex / 4;
                int Monitor = MonitorIndex % 4;
                ArrayList<Integer> NorMonitor = MultiViewFragment.getMonitorList(MonitorIndex);
                HashMap<Integer, Boolean> AddMap = (HashMap<Integer, Boolean>) bundle.getSerializable("AddMap");
                MultiViewFragment.ClearNewIcon(CLEAR_ALL);             //  清空NEW图标
                // With no AddMap, one channel was picked: its allocation replaces the original one
                // on that monitor. With an AddMap, several channels are placed into free slots
                // starting at MonitorIndex.
                if (AddMap == null) { // 点选
                    DatabaseManager databaseManager = new DatabaseManager(this);
                    databaseManager.remove_Device_Channel_Allocation_To_MonitorByUID(OriginallyUID, OriginallyChannel, MonitorIndex);
                    databaseManager.add_Device_Channel_Allocation_To_MonitorByUID(UID, Channel, MonitorIndex);

                    ChangeMultiMonitor(UID, UUID, NickName, Channel, MonitorIndex, true);
                } else {                // 多选
                    // Marking the starting slot free makes the first chosen channel replace the
                    // original allocation there.
                    NorMonitor.set(MonitorIndex, CLEAR_ALL);

                    // Channels are read as keys 0 to size-1 of AddMap. For each chosen channel,
                    // the first free slot from MonitorIndex onward is filled. Example: start at 2,
                    // channels 0 and 1 chosen, slot 3 free. Channel 0 replaces slot 2 and marks it
                    // 2, and channel 1 takes slot 3.
                    for (int i = 0; i < AddMap.size(); i++) {
                        if (AddMap.get(i) == true) {
                            for (int j = MonitorIndex; j < NorMonitor.size(); j++) {

                                if (NorMonitor.get(j) == CLEAR_ALL) {
                                    if (j == MonitorIndex) {            //  更换Channel，更新已选布局
                                        DatabaseManager databaseManager = new DatabaseManager(this);
                                        databaseManager.remove_Device_Channel_Allocation_To_MonitorByUID(OriginallyUID, OriginallyChannel, j);
                                        databaseManager.add_Device_Channel_Allocation_To_MonitorByUID(UID, i, j);

                                        ChangeMultiMonitor(UID, UUID, NickName, i, j, true);

                                        NorMonitor.set(j, j);
                                        // After the first replacement there is no original
                                        // allocation left, so the later removals get a null UID
                                        // and channel 0.
                                        OriginallyUID = null;
                                        OriginallyChannel = 0;
                                        break;
                                    } else {                            //  添加其他Channel布局
                                        MonitorIndex = j;
                                        DatabaseManager databaseManager = new DatabaseManager(this);
                                        databaseManager.remove_Device_Channel_Allocation_To_MonitorByUID(OriginallyUID, OriginallyChannel, j);
                                        databaseManager.add_Device_Channel_Allocation_To_MonitorByUID(UID, i, j);

                                        if (ChangeMultiMonitor(UID, UUID, NickName, i, j, true)) {
                                            NorMonitor.set(j, j);
                                            break;
                                        } else {
                                            // If placing fails, MonitorIndex already equals j and
                                            // j-- makes the loop return to the same slot. On that
                                            // pass j == MonitorIndex, so the slot is taken by the
                                            // replace branch.
                                            NorMonitor.set(j, CLEAR_ALL);
                                            j--;
                                            OriginallyUID = null;
                                            OriginallyChannel = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_CAMERA_EDIT) {
            if (resultCode == REQUEST_CODE_CAMERA_EDIT_DELETE_OK) {
                Bundle bundle = data.getExtras();
                String dev_uuid = bundle.getString("dev_uuid");
                String dev_uid = bundle.getString("dev_uid");

                DeviceInfo deviceInfo = null;
                for (DeviceInfo device : DeviceList) {
                    if (dev_uuid.equalsIgnoreCase(device.UUID) && dev_uid.equalsIgnoreCase(device.UID)) {
                        deviceInfo = device;
                        break;
                    }
                }

                MyCamera camera = null;
                for (MyCamera myCamera : CameraList) {
                    if (dev_uuid.equalsIgnoreCase(myCamera.getUUID()) && dev_uid.equalsIgnoreCase(myCamera.getUID())) {
                        camera = myCamera;
                        break;
                    }
                }

                if (deviceInfo == null || camera == null) {
                    return;
                }

                unmapPushThenRemove(deviceInfo, camera);
            } else if (resultCode == REQUEST_CODE_CAMERA_EDIT_DATA_OK) {
                Boolean isDataChanged = false;
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    isDataChanged = bundle.getBoolean("PWDChange");
                }
                if (isDataChanged) {
                    String dev_uuid = bundle.getString("dev_uuid");
                    String dev_uid = bundle.getString("dev_uid");

                    int i;
                    DeviceInfo deviceInfo = null;
                    MyCamera camera = null;
                    // The match index in DeviceList is also used for CameraList and as the adapter
                    // position. This relies on the two lists and the grid staying in the same
                    // order.
                    for (i = 0; i < DeviceList.size(); i++) {
                        deviceInfo = DeviceList.get(i);
                        if (dev_uuid.equalsIgnoreCase(deviceInfo.UUID) && dev_uid.equalsIgnoreCase(deviceInfo.UID)) {
                            camera = CameraList.get(i);
                            break;
                        }
                    }

                    // If nothing matches, deviceInfo holds the last element but camera stays null,
                    // so the method returns here.
                    if (deviceInfo == null || camera == null || i == -1) return;

                    if (deviceAdapter != null) {
                        // A row that is attached now is reconnected and shown again. A row that is
                        // off-screen is only reconnected.
                        DeviceAdapter.ViewHolder holder = getViewHolder(i);
                        if (holder != null) {
                            deviceAdapter.reConnectAndStartShow(camera, deviceInfo, i, holder);
                        } else {
                            deviceAdapter.reConnect(camera, deviceInfo, i);
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == REQUEST_CODE_LOGIN_QUIT) {
                exitApp();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that onCreate registered, then fully shuts down the cameras
        // through exitApp.
        super.onDestroy();

        LogUtils.E("NewMultiViewActivity", "子类调用onDestroy方法");
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        exitApp();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.E("MyFirebaseMessagingService", "---onNewIntent---");
        // setIntent is not called, so only this new intent is read here, not what getIntent
        // returns.
        openLiveViewFromIntent(intent);
    }


    /**
     * Stops the adapter while the screen is hidden. onResume registers its listeners again and
     * rebinds the rows.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (deviceAdapter != null) {
            deviceAdapter.stop(true);
        }
        LogUtils.E("NewMultiViewActivity", "---onPause---");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // autoPlay is read again because the setting may have changed on another screen.
        autoPlay = getPrefBoolean("sp_auto_play");
        if (deviceAdapter != null) {
            deviceAdapter.registerIOTCListener();
            deviceAdapter.setAutoPlay(autoPlay);
            deviceAdapter.notifyDataSetChanged();
        }

        LogUtils.E("NewMultiViewActivity", "--onResume-- isAutoPlay = " + autoPlay);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the layout to the existing grid whenever a configuration change is delivered
        // to this activity.
        updateLayoutOrientation();
    }

    //==========================================================================================
    //  启动次数

    private void showRatingIfDue() {
        // Four local checks run in order before the server is asked: the do-not-ask flag, 2 days
        // since "isFirstTime", more than 2 launches counted in "startUpTime", and 7 days since
        // "isNextAskMeTime". Missing time keys default to 0, which makes their gap the whole epoch
        // time, so those checks pass.
        boolean isDoNotAsk = (boolean) SPUtils.get(NewMultiViewActivity.this, "isDoNotAsk", false);

        if (isDoNotAsk) {
            Log.i("TocoTest", "永不询问");
            return;
        }

        long nowTime = System.currentTimeMillis();
        long isFirstTime = (long) SPUtils.get(NewMultiViewActivity.this, "isFirstTime", 0L);
        long overTime = nowTime - isFirstTime;

        // 24*60*60*1000*2 is 172,800,000 ms. The 7-day product below is 604,800,000 ms. Both fit
        // in int before being compared with the long gap.
        if (overTime < 24 * 60 * 60 * 1000 * 2) {
            Log.i("TocoTest", "在距离启动app，两天以内  不弹框");
            return;
        }

        int startUpTime = (int) SPUtils.get(NewMultiViewActivity.this, "startUpTime", 0);

        // A value of 2 or less returns here, so the prompt needs at least 3 counted launches.
        if (startUpTime <= 2) {
            Log.i("TocoTest", "启动次数不足3次的 不弹框");
            return;
        }

        long isNextAskMeTime = (long) SPUtils.get(NewMultiViewActivity.this, "isNextAskMeTime", 0L);
        Log.i("TocoTest", "启动 GIF  nowTime:" + nowTime + "  ," +
                "  startUpTime:" + startUpTime + "  ," +
                "isFirstTime:" + isFirstTime + "  ," +
                "isNextAskMeTime:" + isNextAskMeTime);
        long nextTime = nowTime - isNextAskMeTime;

        if (nextTime < 24 * 60 * 60 * 1000 * 7) {
            Log.i("TocoTest", "因为 在7天以内  所以不弹框");
            return;
        }

        checkRatingEnabled();
    }

    /**
     * "Rate now" reports the choice and opens the review. "Ask me" stores the current time, so the
     * 7-day check counts from that tap. "Don't ask" sets "isDoNotAsk", which only the About menu
     * item clears in this class.
     */
    private void showRatingDialog() {

        gifDialog = new Custom_GIF_Dialog(this);
        gifDialog.setDialogListener(new Custom_GIF_Dialog.DialogListener() {
            @Override
            public void clickNow() {
                rateNow();

                openAppReview();
            }

            @Override
            public void clickAskMe() {

                askAnotherTime();
                SPUtils.put(NewMultiViewActivity.this, "isNextAskMeTime", System.currentTimeMillis());
            }

            @Override
            public void clickDoNotAsk() {
                doNotAskAgain();
                SPUtils.put(NewMultiViewActivity.this, "isDoNotAsk", true);
            }
        });
        gifDialog.showDialog();
    }

    /**
     * The in-app review API is used from API 21; below that, the store page is opened instead.
     * Either way "isDoNotAsk" ends up true, even when the review request fails, so the prompt does
     * not return after "rate now".
     */
    private void openAppReview() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.e("TocoTest", "  startReview  ");

            reviewManager = ReviewManagerFactory.create(this);
            reviewTask = reviewManager.requestReviewFlow();
            reviewTask.addOnCompleteListener(task -> {
                // We got the ReviewInfo object
                if (task.isSuccessful()) {
                    Log.e("TocoTest", "task.isSuccessful()");
                    reviewInfo = task.getResult();

                    launchReviewFlow();
                } else {
                    Log.e("TocoTest", "Connection failed");
                }

                SPUtils.put(NewMultiViewActivity.this, "isDoNotAsk", true);
            });
        } else {
            Uri uri = Uri.parse("market://details?id=" + "com.upCam.Connect");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);

            SPUtils.put(NewMultiViewActivity.this, "isDoNotAsk", true);
        }
    }

    /**
     * Called only after a successful request has set reviewInfo. The completion is only logged.
     */
    private void launchReviewFlow() {
        Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
        flow.addOnCompleteListener(task -> {
            Log.e("TocoTest", "addOnCompleteListener  .isSuccessful()   回调，处理后续相关的逻辑");
        });
    }

    private void showNotice(String text) {

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.I("NewMultiViewActivity", "收到广播：" + action);
            // Only "to_front_action" is handled; it is the action that onCreate adds to the
            // filter.
            if (action.equals("to_front_action")) {
                if (deviceAdapter != null) {
                    // Passes the broadcast on to the adapter's toFront.
                    deviceAdapter.toFront();
                }
            }
        }
    };

    @Override
    public void onRefresh() {
        // Starts the reconnects and then hides the spinner after a fixed 1500 ms, whether or not
        // the cameras are back by then.
        refreshAllCameras();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1500);
    }

    /**
     * Pairs CameraList and DeviceList by index. Attached rows get startShow when the device is
     * online, or reConnectAndStartShow when it is offline; off-screen rows are only reconnected.
     */
    private void refreshAllCameras() {
        if (CameraList.size() <= 0) return;

        for (int i = 0; i < CameraList.size(); i++) {
            MyCamera camera = CameraList.get(i);
            DeviceInfo deviceInfo = DeviceList.get(i);
            if (camera == null || deviceInfo == null || deviceAdapter == null) continue;

            if (deviceInfo.Online) {
                LogUtils.I("NewMultiViewActivity", "设备在线，position = " + i);
                DeviceAdapter.ViewHolder holder = getViewHolder(i);
                if (holder != null) {
                    deviceAdapter.startShow(camera, holder);
                } else {
                    deviceAdapter.reConnect(camera, deviceInfo, i);
                }
            } else {
                LogUtils.E("NewMultiViewActivity", "设备离线，重新连线，position = " + i);
                DeviceAdapter.ViewHolder holder = getViewHolder(i);
                if (holder != null) {
                    deviceAdapter.reConnectAndStartShow(camera, deviceInfo, i, holder);
                } else {
                    deviceAdapter.reConnect(camera, deviceInfo, i);
                }
            }
        }
    }


    /**
     * Exact, case-sensitive comparison, unlike the case-insensitive UID lookups elsewhere in this
     * class.
     */
    protected boolean uid_contains(String UID) {
        for (MAPPING_ByUID mapping : mappingList) {
            if (mapping.mUID.equals(UID)) {
                return true;
            }
        }
        return false;
    }


    @Override
    protected void INIT_CAMERA_LIST_OK() {
        // Builds the same running text as deleteCamera: the app name when there are no cameras,
        // otherwise the camera count.
        String txt = (CameraList.size() == 0) ?
                String.format(getText(R.string.ntfAppRunning).toString(), getText(R.string.app_name).toString()) :
                String.format(getText(R.string.ntfCameraRunning).toString(), CameraList.size());

        showNotice(txt);
    }

    @Override
    protected void IOTYPE_USER_IPCAM_DEVINFO_RESP(MyCamera camera, DeviceInfo deviceInfo, byte[] data) {
        // Reads the little-endian int at byte offset 4*10 = 40. The literal 0xffffffff is the int
        // -1, so the test checks that those four bytes are all 0xFF.
        if (0xffffffff == Packet.byteArrayToInt_Little(data, 4 * 10)) {
            if ((null != camera) && (camera.getSDCardFormatSupported(0))) {
                if (deviceInfo != null && deviceInfo.ShowTipsForFormatSDCard) {
                    showFormatSdCardDialog(camera, deviceInfo);
                }
            }
        }
    }

    @Override
    protected void IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP(byte[] data) {
        // A zero byte at offset 4 gives the success toast, and any other value gives the failure
        // toast.
        if (0 == data[4]) {
            Toast.makeText(NewMultiViewActivity.this, getText(R.string.tips_format_sdcard_success).toString(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(NewMultiViewActivity.this, getText(R.string.tips_format_sdcard_failed).toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void IOTYPE_USER_IPCAM_EVENT_REPORT(DeviceInfo deviceInfo, byte[] data) {
        byte[] buffer_time = new byte[8];
        System.arraycopy(data, 0, buffer_time, 0, buffer_time.length);
        AVIOCTRLDEFs.STimeDay time_day = new AVIOCTRLDEFs.STimeDay(buffer_time);

        byte[] event = new byte[4];
        // Copying bytes 12 to 15 and reading at offset 0 is the same as reading the little-endian
        // int at offset 12. The status is the int at offset 16, and bytes 0 to 7 hold the event
        // time.
        event[0] = data[12];
        event[1] = data[13];
        event[2] = data[14];
        event[3] = data[15];
        int channel = Packet.byteArrayToInt_Little(event, 0);

        int status = Packet.byteArrayToInt_Little(data, 16);

        //-------------------------------------------------------------------------
        SharedPreferences preferences = getSharedPreferences(INTERVAL, MODE_PRIVATE);
        int interval = preferences.getInt(deviceInfo.UID, -1);

        if (interval == GoogleFcmPush.INTERVAL_OFF) {
            return;
        }

        // Reports with status 4 or 6 post nothing. The rest notify locally only when the
        // push-server flag for the UID is off.
        if (status != 4 && status != 6) {   //  收到Event后不提示
            if (!isPushServerEnabled(deviceInfo.UID)) {
                showEventNotification(deviceInfo, channel, status, time_day.getTimeInMillis());
            }
        }
    }

    /**
     * Returns null for null or empty input. BitmapFactory also returns null for bytes it cannot
     * decode.
     */
    public Bitmap Bytes2Bitmap(byte[] bytes) {
        if (bytes != null && bytes.length != 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return null;
    }

    /**
     * The file path is plain concatenation, so dirPath must end with a separator, as in "/a/b/" +
     * "x.jpg". mkdir creates only the last folder. Any error is printed, not thrown, and an
     * existing file is overwritten.
     */
    public void saveMyBitmap(String dirPath, String fileName, byte[] data) {
        FileOutputStream stream = null;
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(dirPath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            stream = new FileOutputStream(file);
            stream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.flush();
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
