/*
 * Shows each camera from the shared InitCamActivity.CameraList and DeviceList as a RecyclerView
 * row, pairing the two lists by index. Binding a row stores an ItemState on its MyCamera. IOTC
 * session and channel callbacks turn a result code into status text on the DeviceInfo, and
 * ItemState then redraws the row on the UI thread from that text. Attaching a row to the window
 * reconnects its camera and starts live video in the row's VideoMonitor; detaching the row stops
 * it. The decode listener hides the saved background on the first decoded frame. When auto play is
 * off, it saves a snapshot, stops the stream and shows the snapshot as the row's still image.
 */
package com.tutk.P2PCam264.DELUX.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.P2PCam264.DELUX.IState;
import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.MyCamera;
import com.tutk.utils.LogUtils;
import com.tutk.widget.StoragePathUtils;
import com.upCam.Connect.R;

import java.util.Timer;

/**
 * Relies on CameraList and DeviceList having the same length and on index i of one describing the
 * same device as index i of the other. Every positional lookup here reads both lists at one index.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    private final String TAG = DeviceAdapter.class.getSimpleName();

    /**
     * Used for string lookups, orientation checks and posting work to the UI thread, so it must
     * stay valid while cameras still deliver callbacks.
     */
    private Activity activity;
    private OnItemClickListener itemClickListener;
    private GridLayoutManager gridLayoutManager;
    /**
     * Chooses between live video and a snapshot still for connected rows. It also decides whether
     * the play icon shows and which branch the decode listener takes.
     */
    private boolean autoPlay;
    /**
     * Only cancelled and cleared here, when a video monitor is clicked.
     */
    private Timer refreshTimer;
    /**
     * Zero means unset, so row height falls back to the layout manager's size. A nonzero value is
     * used in both orientations.
     */
    int recyclerWidth = 0;


    public DeviceAdapter(Activity activity, GridLayoutManager gridLayoutManager, RecyclerView recyclerView) {
        this.activity = activity;
        this.gridLayoutManager = gridLayoutManager;
    }


    /**
     * Looks up every child view once per inflated row, so rebinding to another camera only rewires
     * listeners and the tag.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageBg;
        TextView tvName;
        TextView tvStatus;
        VideoMonitor videoMonitor;
        ImageButton eventButton;
        ImageButton photoButton;
        ImageButton settingButton;
        ImageButton deleteButton;
        ConstraintLayout contentLayout;
        ImageView videoPlayIcon;
        ImageView refreshIcon;
        ImageView loadingIcon;

        public ConstraintLayout layout_more;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageBg = itemView.findViewById(R.id.image_bg);
            tvName = itemView.findViewById(R.id.tv_name);
            tvStatus = itemView.findViewById(R.id.tv_status);
            videoMonitor = itemView.findViewById(R.id.video_monitor);
            eventButton = itemView.findViewById(R.id.btn_more_event);
            photoButton = itemView.findViewById(R.id.btn_more_photo);
            settingButton = itemView.findViewById(R.id.btn_more_set);
            deleteButton = itemView.findViewById(R.id.btn_more_delete);
            videoPlayIcon = itemView.findViewById(R.id.image_video_play);
            refreshIcon = itemView.findViewById(R.id.image_refresh);
            loadingIcon = itemView.findViewById(R.id.image_loading);
            layout_more = itemView.findViewById(R.id.layout_more);
            contentLayout  = itemView.findViewById(R.id.layout_content);

        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passes false for attachToRoot because RecyclerView adds the returned view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cam_new_list, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        LogUtils.E(TAG, "--onAttachedToRecyclerView--");
        // Registers the shared listeners only on cameras already in CameraList at this moment. A
        // camera added later needs registerIOTCListener(camera) called for it.
        registerIOTCListener();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        LogUtils.E(TAG, "--onDetachedFromRecyclerView--");
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // getBindingAdapterPosition can return NO_POSITION (-1), for example while an update is
        // pending, so the range check below guards both lists.
        int position = holder.getBindingAdapterPosition();
        int count = InitCamActivity.CameraList.size();
        if (position >= 0 && position < count) {
            MyCamera myCamera = InitCamActivity.CameraList.get(position);
            DeviceInfo deviceInfo = InitCamActivity.DeviceList.get(position);
            if (myCamera != null && deviceInfo != null) {
                // Runs after onBindViewHolder has set the monitor's tag and the camera's
                // ItemState. startShow reads that tag, and setState uses that ItemState.
                reConnectAndStartShow(myCamera, deviceInfo, position, holder);
                // Redraws the row from the stored status text without waiting for a new callback.
                // Text that maps to nothing becomes CONNECTING.
                myCamera.iState.setState(getStatusCode(deviceInfo.Status),null);
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        int position = holder.getBindingAdapterPosition();
        int count = InitCamActivity.CameraList.size();
        LogUtils.E(TAG, "--onViewDetachedFromWindow--position = " + position + ", isAutoPlay = " + autoPlay);
        if (position >= 0 && position < count) {
            MyCamera myCamera = InitCamActivity.CameraList.get(position);
            if (myCamera != null) {
                // Stops the stream while the row is off screen. The next attach reconnects and
                // restarts it.
                detachCamera(myCamera, holder);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        //item 高度: 横屏取高度的 1/2, 竖屏取宽度的 6/10
        ViewGroup.LayoutParams layoutParams = holder.contentLayout.getLayoutParams();
        if (isLandscape()) {
            // Worked example: with recyclerWidth 0 and a layout manager 800 px high, the row gets
            // 400 px.
            layoutParams.height = ( recyclerWidth == 0 ? gridLayoutManager.getHeight() :recyclerWidth) / 2;
        } else {
            // Divides before multiplying. A 1085 px width gives 1085 / 10 = 108, then 108 * 6 =
            // 648 px, so up to 9 px is lost to rounding.
            layoutParams.height = (recyclerWidth == 0 ? gridLayoutManager.getWidth() : recyclerWidth) / 10 * 6;
        }
        DeviceInfo deviceInfo = InitCamActivity.DeviceList.get(position);
        MyCamera myCamera = InitCamActivity.CameraList.get(position);
        // Replaces any ItemState the camera had from an earlier holder. State changes then redraw
        // this holder instead.
        myCamera.iState = new ItemState(position, holder, deviceInfo, myCamera);
        holder.videoMonitor.TK_setMonitorListener(new VideoMonitorListener(myCamera, deviceInfo));
        // The tag marks which camera currently owns this recycled holder. ItemState compares it
        // before touching views, and startShow and detachCamera read the camera from it.
        holder.videoMonitor.setTag(myCamera);
        holder.eventButton.setOnClickListener(new ItemClickListener(myCamera, deviceInfo));
        holder.photoButton.setOnClickListener(new ItemClickListener(myCamera, deviceInfo));
        holder.settingButton.setOnClickListener(new ItemClickListener(myCamera, deviceInfo));
        holder.deleteButton.setOnClickListener(new ItemClickListener(myCamera, deviceInfo));
        // Only the refresh icon gets the position and holder, because only its click can reconnect
        // and restart video in this row.
        holder.refreshIcon.setOnClickListener(new ItemClickListener(myCamera, deviceInfo, position, holder));

    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setFromLiveView(boolean fromLiveView) {

    }

    /**
     * showProgressBg shows the refresh icon with progressRes as its background, and showLoading shows
     * the loading spinner. The play icon appears only in the connected state (2) when autoPlay is
     * off, because those rows show a still frame.
     */
    private void updateItemView(boolean showProgressBg, int progressRes,
                                boolean showLoading, int bgRes, int state, boolean isOnline, ViewHolder holder, DeviceInfo deviceInfo) {

        // Runs on the UI thread, since it is reached through ItemState.setState or the refresh
        // path.
        LogUtils.I(TAG, "doSomeThing UID = " + deviceInfo.UID + ", showLoading = " + showLoading + ", 设备状态 = " + state);

        if (showProgressBg) {
            holder.refreshIcon.setVisibility(View.VISIBLE);
            holder.refreshIcon.setBackgroundResource(progressRes);
        } else {
            holder.refreshIcon.setVisibility(View.GONE);
        }

        if (showLoading) {
            holder.loadingIcon.setVisibility(View.VISIBLE);
        } else {
            holder.loadingIcon.setVisibility(View.GONE);
        }

        // Keeps DeviceInfo.Online in step with the drawn state, so other code reading the device
        // sees the same connection result.
        if (isOnline) {
            deviceInfo.Online = true;
        } else {
            deviceInfo.Online = false;
        }

        if (!autoPlay && state == Camera.CONNECTION_STATE_CONNECTED) {
            holder.videoPlayIcon.setVisibility(View.VISIBLE);
        } else {
            holder.videoPlayIcon.setVisibility(View.GONE);
        }

        String nickname = deviceInfo.NickName;
        holder.tvName.setText(nickname);
        holder.tvStatus.setBackgroundResource(bgRes);
        // The text is written back to DeviceInfo.Status. Later redraws, such as notifyChanged or a
        // window attach, rebuild the state code from that string through getStatusCode.
        String statusText = getStatusText(state);
        holder.tvStatus.setText(statusText);
        deviceInfo.setStatus(statusText);

        // Redraws the saved still image each time. After a snapshot is written, the next state
        // update picks up the new file.
        setLiveViewBackground(deviceInfo.UID, holder);
    }

    private boolean isLandscape() {
        int orientation = activity.getResources().getConfiguration().orientation;     //获取屏幕方向
        return orientation == Configuration.ORIENTATION_LANDSCAPE;//方向是否横屏
    }

    private void setLiveViewBackground(String uid, ViewHolder holder) {
        // Skips rows with an empty UID or no holder, because no file path can be built for them.
        if (!TextUtils.isEmpty(uid) && holder != null) {
            String bgPath = StoragePathUtils.getPrivateLiveViewPath(uid);
            // BitmapFactory.decodeFile returns null for a missing or undecodable file. In that
            // case the previous image stays in place.
            Bitmap bitmap = BitmapFactory.decodeFile(bgPath);
            if (bitmap != null) {
                holder.imageBg.setImageBitmap(bitmap);
                LogUtils.I(TAG, "设置背景：uid = " + uid + ", path = " + bgPath + ", holder = " + holder);
                Log.i("TocoText", "设置背景：uid = " + uid + ", path = " + bgPath + ", holder = " + holder);
            } else {
                Log.i("TocoText", "设置背景： = View.GONE");
            }
        }
    }

    public void registerIOTCListener() {
        // The same two listener objects are shared by every camera. Each callback tells which
        // camera it came from through its Camera argument.
        for (MyCamera camera : InitCamActivity.CameraList) {
            registerIOTCListener(camera);
        }
    }

    @Override
    public int getItemCount() {
        // Row count comes from DeviceList, so CameraList must hold at least as many entries for
        // binding to succeed.
        return InitCamActivity.DeviceList.size();
    }

    public void registerIOTCListener(Camera camera) {
        if (camera != null) {
            camera.TK_registerIOTCListener(iotcListener);
            camera.TK_setOnDecodeListener(decodeListener);
        }
    }

    /**
     * Writes to the same per-UID path that setLiveViewBackground reads, which is how a snapshot
     * becomes the row's still image. A null camera yields false and no file.
     */
    private boolean takeSnapshot(Camera camera, int avChannel) {
        if (camera != null) {
            String img_file_path = StoragePathUtils.getPrivateLiveViewPath(camera.getmDevUID());
            return camera.TK_setSnapshotByCurrentBitmap(avChannel, img_file_path, 0L, false);
        }
        return false;
    }

    /**
     * Does nothing unless error1 is set. In that case both branches hide the background once per
     * show, using isStartShowLive as a one-shot flag that startShow clears.
     */
    private InterfaceCtrl.SimpleOnDecodeListener decodeListener = new InterfaceCtrl.SimpleOnDecodeListener() {
        @Override
        public void onDecodeResult(Camera camera, int channel,
                                   int result, long time, boolean error1, boolean error2,
                                   boolean error3, boolean nowFlag) {
            if (error1) {
                // When auto play is on or error3 is false, video keeps streaming and only the
                // background is hidden.
                if (autoPlay || !error3) {
                    MyCamera myCamera = (MyCamera) camera;
                    if (!myCamera.isStartShowLive) {
                        Log.i("TocoText", "设置背景：receiveFrameData");
                        myCamera.isStartShowLive = true;
                        setBackgroundVisible(myCamera.mUID, false);
                    }
                } else {
                    MyCamera myCamera = (MyCamera) camera;
                    if (!myCamera.isStartShowLive) {
                        Log.i("TocoText", "设置背景：receiveFrameData");
                        myCamera.isStartShowLive = true;
                        setBackgroundVisible(myCamera.mUID, false);
                    }
                    // Takes the snapshot for the first list entry whose UID matches the reporting
                    // camera, then returns, so the snapshot is taken at most once per callback.
                    for (int i = 0; i < InitCamActivity.CameraList.size(); i++) {
                        MyCamera cam = InitCamActivity.CameraList.get(i);
                        String camUid = camera.getmDevUID();
                        if (cam.getUID().equals(camUid)) {
                            camera.getSnapshotCount();
                            // The snapshot is taken on the calling thread. Only the follow-up view
                            // and stream changes are posted to the UI thread.
                            final boolean snapshot = takeSnapshot(camera, channel);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If the snapshot failed, the stream keeps running and the
                                    // background stays hidden.
                                    if (snapshot) {
                                        camera.setSnapshotCount(0);
                                        camera.TK_stopShow(channel);
                                        // Triggers a redraw of every row. That path calls
                                        // setLiveViewBackground, which loads the snapshot just
                                        // written.
                                        notifyChanged();
                                        ((MyCamera) camera).isStartShowLive = false;
                                        setBackgroundVisible(((MyCamera) camera).mUID, true);
                                    }
                                }
                            });
                            return;
                        }
                    }
                }
            }

        }
    };

    /**
     * Routes the change through the matching camera's ItemState, so it is posted to the UI thread
     * and skipped if the holder now belongs to another camera. Only the first match is changed.
     */
    private void setBackgroundVisible(String uid, boolean isShowBg) {
        for (int i = 0; i < InitCamActivity.CameraList.size(); i++) {
            MyCamera cam = InitCamActivity.CameraList.get(i);
            if (uid == cam.mUID) {
                Log.i("TocoText", "设置背景：" + " isShowBg= " + isShowBg + "，   uid == " + uid);
                cam.iState.setShowBg(isShowBg);
                break;
            }
        }
    }

    /**
     * Frame callbacks only pass to the base class. Session and channel results both drive the
     * row's status text.
     */
    private InterfaceCtrl.SimpleIRegisterIOTCListener iotcListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveFrameData(Camera camera, int sessionChannel, int avChannel, int total, boolean isIFrame) {
            super.receiveFrameData(camera, sessionChannel, avChannel, total, isIFrame);
        }

        @Override
        public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel, byte[] buf, int bufSize,
                                                  int width, byte[] info, boolean isIFrame, int cameraParam) {
            super.receiveFrameDataForMediaCodec(camera, sessionChannel, buf, bufSize, width, info, isIFrame, cameraParam);
        }

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            super.receiveSessionInfo(camera, resultCode);
            updateState(camera, resultCode, null);
        }

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
            super.receiveChannelInfo(camera, avChannel, resultCode);
            updateState(camera, resultCode, null);
        }
    };


    /**
     * Worked example: CONNECTION_STATE_TIMEOUT becomes the "disconnect" text, which getStatusCode
     * maps back to CONNECTION_STATE_DISCONNECTED. The row therefore draws the disconnected look. A
     * state with no case keeps the "connecting" text.
     */
    private void updateState(Camera camera, int state, byte[] bytes) {
        String uid = ((MyCamera) camera).getUID();
        for (int i = 0; i < InitCamActivity.CameraList.size(); i++) {
            MyCamera cam = InitCamActivity.CameraList.get(i);
            // Matches by UID instead of object identity, then reads DeviceList at the same index
            // under the paired-list rule.
            if (!cam.getUID().equals(uid)) continue;
            DeviceInfo deviceInfo = InitCamActivity.DeviceList.get(i);
            deviceInfo.setStatus(getStatusText(state));
            IState iState = cam.iState;
            // iState is null until the camera's row has been bound once. The text is stored
            // anyway, so the first bind or attach can draw it.
            if (iState != null) {
                iState.setState(getStatusCode(deviceInfo.Status), null);
            }
            LogUtils.I(TAG, "updateState：" + state + ", position = " + i);
            break;
        }
    }

    /**
     * Binds one holder and its DeviceInfo. Both methods post to the UI thread, so they can be
     * called from any thread. Once the holder is bound to another camera, they leave it alone.
     */
    class ItemState implements IState {
        private DeviceInfo info;
        private ViewHolder holder;
        private MyCamera camera;

        public ItemState(int position, ViewHolder holder, DeviceInfo deviceInfo, MyCamera myCamera) {
            this.holder = holder;
            info = deviceInfo;
            camera = myCamera;
        }

        @Override
        public void setState(int state, Bitmap bitmap) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The comparison is by reference with the tag set in onBindViewHolder.
                    if (holder.videoMonitor.getTag() != camera) {
                        return;
                    }
                    showState(state, bitmap, holder, info);
                }
            });
        }

        @Override
        public void setShowBg(boolean isShowBg) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (holder.videoMonitor.getTag() != camera) {
                        return;
                    }
                    if (isShowBg) {
                        holder.imageBg.setVisibility(View.VISIBLE);
                        Log.i("TocoText", "isShowBg---设置背景：" + " = VISIBLE");
                    } else {
                        Log.i("TocoText", "isShowBg---设置背景：" + " = View.GONE");
                        holder.imageBg.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Stops channel 0 on the camera found in the holder's tag. A holder that was never bound has
     * no tag, so it must not reach this call.
     */
    private void detachCamera(Camera myCamera, ViewHolder holder) {
        if (holder != null) {
            Camera camera = (Camera) holder.videoMonitor.getTag();
            holder.videoMonitor.TK_deattachCamera();
            camera.TK_stopShow(0);
        }
    }

    /**
     * Reconnects without reattaching a video monitor; reConnectAndStartShow also restarts the live
     * view.
     */
    public void reConnect(MyCamera myCamera, DeviceInfo deviceInfo, int position) {
        if (myCamera != null && deviceInfo != null) {
            LogUtils.E(TAG, "重新连线, position = " + position);
            IState iState = myCamera.iState;
            if (iState != null) {
                // Shows the saved still image first so the row is not blank while the connection
                // is rebuilt.
                iState.setShowBg(true);
            }
            // Disconnects before connecting so the new session replaces any existing one.
            // TK_start(0) then follows the connect for channel 0.
            myCamera.TK_disconnect();
            myCamera.TK_connect(deviceInfo.UID, deviceInfo.View_Account, deviceInfo.View_Password);
            myCamera.TK_start(0);
        }
    }

    public void reConnectAndStartShow(MyCamera myCamera, DeviceInfo deviceInfo, int position, ViewHolder holder) {
        if (myCamera != null && deviceInfo != null && holder != null) {
            IState iState = myCamera.iState;
            if (iState != null) {
                iState.setShowBg(true);
            }
            LogUtils.E(TAG, "重新连线-2, position = " + position + ", isAutoPlay = " + autoPlay);
            myCamera.TK_disconnect();
            myCamera.TK_connect(deviceInfo.UID, deviceInfo.View_Account, deviceInfo.View_Password);
            myCamera.TK_start(0);
            // Restarts live view right after the reconnect calls. The background set above stays
            // visible until a frame is decoded.
            startShow(myCamera, holder);
        }
    }

    public void startShow(Camera myCamera, ViewHolder holder) {
        if (holder != null) {
            // Detaches first so the monitor is not bound to two cameras when it is attached again.
            holder.videoMonitor.TK_deattachCamera();
            // Takes the camera from the holder's tag, not from the parameter. The parameter only
            // drives the isStartShowLive and background updates below.
            Camera camera = (Camera) holder.videoMonitor.getTag();
            LogUtils.E(TAG, "startShow UID = " + camera.getmDevUID());
            holder.videoMonitor.TK_attachCamera(camera, 0);
            camera.TK_startShow(0, true, false, false);
            ((MyCamera) myCamera).isStartShowLive = false;
            setBackgroundVisible(((MyCamera) myCamera).mUID, true);
        }
    }

    /**
     * Worked example: moving start 0 to target 2 in [A, B, C] gives [B, C] after the remove, then
     * [B, C, A]. The same steps run on CameraList so both lists stay paired.
     */
    public void move(int start, int target) {
        DeviceInfo deviceInfo = InitCamActivity.DeviceList.get(start);
        InitCamActivity.DeviceList.remove(start);
        InitCamActivity.DeviceList.add(target, deviceInfo);

        MyCamera myCamera = InitCamActivity.CameraList.get(start);
        InitCamActivity.CameraList.remove(start);
        InitCamActivity.CameraList.add(target, myCamera);
        // Moves the row without rebinding it. Its ItemState and click listeners still hold their
        // old position, which only the refresh reconnect logs.
        notifyItemMoved(start, target);
    }

    public void notifyChanged() {
        // Posts the loop to the UI thread. Each setState posts again, so each row redraws on a
        // later pass.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < InitCamActivity.CameraList.size(); i++) {
                    MyCamera cam = InitCamActivity.CameraList.get(i);
                    DeviceInfo deviceInfo = InitCamActivity.DeviceList.get(i);
                    IState iState = cam.iState;
                    if (iState != null) {
                        iState.setState(getStatusCode(deviceInfo.Status), null);
                    }
                    Log.i("TocoText", "deviceInfo.Status：" + deviceInfo.Status + ", position = " + i);
                }
            }
        });

    }

    /**
     * Any state other than the seven listed leaves the row unchanged. Connecting shows the
     * spinner. Connected shows no refresh icon. Each failure state shows a refresh icon, with a
     * drawable that depends on the failure.
     */
    public void showState(int state, Bitmap bitmap, DeviceAdapter.ViewHolder holder, DeviceInfo deviceInfo) {
        if (state == Camera.CONNECTION_STATE_CONNECTING) {
            updateItemView(false, 0, true, R.drawable.bg_offline, state, false, holder, deviceInfo);
        } else if (state == Camera.CONNECTION_STATE_CONNECTED) {
            updateItemView(false, 0, false, R.drawable.bg_online, state, true, holder, deviceInfo);
        } else if (state == Camera.CONNECTION_STATE_DISCONNECTED) {
            updateItemView(true, R.drawable.btn_add_device_refresh, false, R.drawable.bg_offline, state, false, holder, deviceInfo);
        } else if (state == Camera.CONNECTION_STATE_UNKNOWN_DEVICE) {
            updateItemView(true, R.drawable.btn_add_device_unknow, false, R.drawable.bg_offline, state, false, holder, deviceInfo);
        } else if (state == Camera.CONNECTION_STATE_WRONG_PASSWORD) {
            updateItemView(true, R.drawable.btn_add_device_unknown_refresh, false, R.drawable.bg_offline, state, false, holder, deviceInfo);
        } else if (state == Camera.CONNECTION_STATE_TIMEOUT) {
            updateItemView(true, R.drawable.btn_add_device_refresh, false, R.drawable.bg_offline, state, false, holder, deviceInfo);
        } else if (state == Camera.CONNECTION_STATE_CONNECT_FAILED) {
            updateItemView(true, R.drawable.btn_add_device_refresh, false, R.drawable.bg_offline, state, false, holder, deviceInfo);
        }
    }

    /**
     * Stream stop always happens on channel 0. Listeners are removed only when asked, so a caller
     * can pause video yet keep receiving status updates.
     */
    public void stop(boolean isUnregister) {
        for (MyCamera camera : InitCamActivity.CameraList) {
            if (isUnregister) {
                camera.TK_unregisterIOTCListener(iotcListener);
                camera.TK_setOnDecodeListener(null);
            }
            camera.TK_stopShow(0);
        }
    }

    public void toFront() {
    }

    /**
     * Unknown states fall back to the "connecting" text. DISCONNECTED and TIMEOUT share one
     * string, so the two cannot be told apart later.
     */
    private String getStatusText(int state) {
        String statusText = activity.getString(R.string.connstus_connecting);
        switch (state) {
            case Camera.CONNECTION_STATE_CONNECTING:
                statusText = activity.getString(R.string.connstus_connecting);
                break;

            case Camera.CONNECTION_STATE_CONNECTED:
                statusText = activity.getString(R.string.connstus_connected);
                break;

            case Camera.CONNECTION_STATE_DISCONNECTED:
            case Camera.CONNECTION_STATE_TIMEOUT:
                statusText = activity.getString(R.string.connstus_disconnect);
                break;

            case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
                statusText = activity.getString(R.string.connstus_unknown_device);
                break;

            case Camera.CONNECTION_STATE_WRONG_PASSWORD:
                statusText = activity.getString(R.string.connstus_wrong_password);
                break;

            case Camera.CONNECTION_STATE_CONNECT_FAILED:
                statusText = activity.getString(R.string.connstus_connection_failed);
                break;
        }
        return statusText;
    }

    /**
     * Null or unmatched text yields CONNECTING, because each comparison calls equals on the
     * resource string and returns false. The string lookups use the current locale, so text stored
     * under another locale would not match.
     */
    private int getStatusCode(String statusText) {
        int stateCode = Camera.CONNECTION_STATE_CONNECTING;
        if (activity.getString(R.string.connstus_connecting).equals(statusText)) {
            stateCode = Camera.CONNECTION_STATE_CONNECTING;
        } else if (activity.getString(R.string.connstus_connected).equals(statusText)) {
            stateCode = Camera.CONNECTION_STATE_CONNECTED;
        } else if (activity.getString(R.string.connstus_disconnect).equals(statusText)) {
            stateCode = Camera.CONNECTION_STATE_DISCONNECTED;
        } else if (activity.getString(R.string.connstus_unknown_device).equals(statusText)) {
            stateCode = Camera.CONNECTION_STATE_UNKNOWN_DEVICE;
        } else if (activity.getString(R.string.connstus_wrong_password).equals(statusText)) {
            stateCode = Camera.CONNECTION_STATE_WRONG_PASSWORD;
        } else if (activity.getString(R.string.connstus_connection_failed).equals(statusText)) {
            stateCode = Camera.CONNECTION_STATE_CONNECT_FAILED;
        }
        return stateCode;
    }

    /**
     * Each bound row gets a fresh listener holding its camera and device, so a click reports the
     * camera the row showed when it was bound.
     */
    private class VideoMonitorListener extends InterfaceCtrl.SimpleMonitorListener {
        private MyCamera camera;
        private DeviceInfo deviceInfo;

        public VideoMonitorListener(MyCamera camera, DeviceInfo deviceInfo) {
            this.camera = camera;
            this.deviceInfo = deviceInfo;
        }

        @Override
        public void OnClick() {
            // Cancels any pending refresh timer before handing control to the click target.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            if (itemClickListener != null) {
                itemClickListener.onItemVideoMonitorClick(camera, deviceInfo);
            }
        }

        @Override
        public void monitorIsReady(int channel, boolean ready) {
        }

        @Override
        public void returnScaleLevel(float nScaleLevel) {
        }
    }

    /**
     * The two-argument constructor leaves position at 0 and holder null. Only the refresh icon's
     * listener, built with all four values, may reach reConnectAndStartShow.
     */
    private class ItemClickListener implements View.OnClickListener {
        private MyCamera camera;
        private DeviceInfo info;
        private ViewHolder holder;
        private int position;

        public ItemClickListener(MyCamera camera, DeviceInfo info, int position, ViewHolder holder) {
            this.camera = camera;
            this.info = info;
            this.position = position;
            this.holder = holder;
        }

        public ItemClickListener(MyCamera camera, DeviceInfo info) {
            this.camera = camera;
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_more_event:
                    if (itemClickListener != null) {
                        itemClickListener.onItemEventClick(camera, info);
                    }
                    break;
                case R.id.btn_more_photo:
                    if (itemClickListener != null) {
                        itemClickListener.onItemPhotoClick(camera, info);
                    }
                    break;
                case R.id.btn_more_set:
                    if (itemClickListener != null) {
                        itemClickListener.onItemSettingClick(camera, info);
                    }
                    break;
                case R.id.btn_more_delete:
                    if (itemClickListener != null) {
                        itemClickListener.onItemRemoveClick(camera, info);
                    }
                    break;
                case R.id.image_refresh:
                    // Nothing happens on refresh unless an OnItemClickListener is set, even for
                    // the reconnect path that does not use it.
                    if (itemClickListener != null) {
                        String statusText = info.Status;
                        // Failed and disconnected rows, including timeouts, which share the
                        // disconnect text, reconnect in place. A wrong password goes to the
                        // listener instead. Other statuses ignore the tap.
                        if (activity.getString(R.string.connstus_connection_failed).equals(statusText) ||
                                activity.getString(R.string.connstus_disconnect).equals(statusText)) {
                            reConnectAndStartShow(camera, info, position, holder);
                        } else if (activity.getString(R.string.connstus_wrong_password).equals(statusText)) {
                            itemClickListener.onItemRefreshClick(camera, info);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Every callback receives the camera and DeviceInfo captured when the row was bound.
     */
    public interface OnItemClickListener {
        void onItemEventClick(MyCamera camera, DeviceInfo info);

        void onItemPhotoClick(MyCamera camera, DeviceInfo info);

        void onItemSettingClick(MyCamera camera, DeviceInfo info);

        void onItemRemoveClick(MyCamera camera, DeviceInfo info);

        void onItemVideoMonitorClick(MyCamera camera, DeviceInfo info);

        void onItemRefreshClick(MyCamera camera, DeviceInfo info);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setRecyclerH(int recyclerH) {
    }

    public void setRecyclerW(int recyclerW) {
        // Takes effect only for rows bound after the call; rows already on screen keep their
        // height until rebound.
        this.recyclerWidth = recyclerW;
    }
}
