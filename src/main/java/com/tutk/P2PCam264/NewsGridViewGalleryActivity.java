/*
 * Shows the .jpg and .mp4 files found in CH-prefixed subfolders of the two directories named by
 * the launching intent, as one row per yyyy/MM/dd date read from the file names, newest date
 * first. Data flows from the scan methods into per-channel maps, then rebuildGroups merges every
 * path into dateGroups and dateKeys, which ChListAdapter renders as a grid or a list depending on
 * the selected tab. Video thumbnails and durations come from a background thread that hands its
 * result to the UI thread when done. Deletion goes through a confirm dialog whose ok() callback
 * removes files and then repeats the scan, load and rebuild steps in that order.
 */
package com.tutk.P2PCam264;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tutk.P2PCam264.DELUX.Custom_OkCancle_Dialog;
import com.tutk.P2PCam264.DELUX.Custom_Ok_Dialog;
import com.tutk.P2PCam264.image.ImagePagerActivity;
import com.tutk.P2PCam264.object.VideoFile;
import com.tutk.P2PCam264.ui.ImageAndVideoShare;
import com.tutk.P2PCam264.ui.Utility;
import com.tutk.utils.LogUtils;
import com.upCam.Connect.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Receives the confirm dialog's ok() and cancel() through the listener interface;
 * SetDialogListener is called with this activity in onCreate and again before each confirm dialog
 * is shown. Apart from what the thumbnail thread writes (the thumbnails map, durationFormatter and
 * the VideoFile objects of its pass), all state below is read and written on the UI thread.
 */
public class NewsGridViewGalleryActivity extends AppCompatActivity implements Custom_OkCancle_Dialog.OkCancelDialogListener {
    /**
     * True while the bottom bar is shown. Item taps then toggle selection instead of opening the
     * viewer or player, and tab taps are ignored.
     */
    private boolean editing = false;
    /**
     * Gates both the start of a new thumbnail pass in loadVideos and the adapters' use of the
     * thumbnails map. ok() and the list-mode branch of onActivityResult reset it to false, so the
     * next loadVideos starts a fresh pass.
     */
    private boolean thumbnailsReady = false;
    /**
     * Chooses the branch in ok(). It is true after a long press, meaning delete only selectedFile.
     * It is set false after the delete button opens its dialog, meaning delete the current
     * multi-selection.
     */
    private boolean deletePending = false;
    private Button editButton;
    private RelativeLayout bottomBar;
    private ImageButton deleteButton;
    private ImageButton shareButton;
    /**
     * Root directories taken from the intent extras. Their CH subfolders are the channels, and
     * every path built below joins its parts with a forward slash.
     */
    private String imagesPath;
    private String videosPath;

    /**
     * Scratch list refilled by setImagesPath for one channel folder at a time. loadPhotos copies
     * it out after every call, so after loading it holds only the last channel's photos.
     * photoChecked is filled in step with it, one false per path.
     */
    final List<String> imagePaths = new ArrayList<>(1);
    private List<String> photoChannelDirs = new ArrayList<>(1);
    private List<String> videoChannelDirs = new ArrayList<>(1);
    /**
     * Scratch lists refilled by loadVideoFiles for one channel at a time, then copied into
     * videosByChannel and videoCheckedByChannel.
     */
    private List<VideoFile> videoFiles = new ArrayList<>(1);
    private List<Boolean> photoChecked = new ArrayList<>();
    private List<Boolean> videoChecked = new ArrayList<>();
    /**
     * Keyed by the channel's index in the sorted folder list, not by folder name. On a reload, put
     * replaces the list for each index visited.
     */
    private HashMap<Integer, List<String>> photosByChannel = new HashMap<>();
    private HashMap<Integer, List<VideoFile>> videosByChannel = new HashMap<>();
    private HashMap<Integer, List<Boolean>> photoCheckedByChannel = new HashMap<>();
    private HashMap<Integer, List<Boolean>> videoCheckedByChannel = new HashMap<>();

    /**
     * Maps a yyyy/MM/dd key to that day's paths, photos and videos mixed. Each list is ordered by
     * order() when getKeys runs.
     */
    private HashMap<String, List<String>> dateGroups;
    /**
     * Midnight timestamps of the date keys in the default time zone. getKeys sorts them ascending
     * and reads them backwards to list dates newest first.
     */
    List<Long> dateMillis = new ArrayList<>();
    /**
     * Date keys in the order the rows appear. ChListAdapter reads row position n as
     * dateKeys.get(n).
     */
    private List<String> dateKeys;
    private List<String> allPaths;

    private RelativeLayout emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;

    /**
     * Drives the check overlay in grid mode and the share selection there. The list mode keeps its
     * selection in selectedListPaths instead.
     */
    private HashMap<String, Boolean> checkedStates;
    private ListView channelList;
    /**
     * Video thumbnails keyed by full file path. The background pass writes them, and the adapters
     * read them only once thumbnailsReady is true. This class adds entries and never removes them.
     */
    private HashMap<String, Bitmap> thumbnails = new HashMap<>();
    /**
     * File chosen by the last long press. ok() deletes it when deletePending is true.
     */
    private File selectedFile;
    private ChListAdapter channelAdapter;
    /**
     * Monitor for the timed wait in the list-mode single delete of ok(). Nothing in this class
     * calls notify on it, so that wait lasts up to one second.
     */
    private Object lock = new Object();
    /**
     * PHOTO selects the grid layout and VIDEO the list layout for the same date groups. Both
     * layouts show photos and videos alike.
     */
    private Mode mode = Mode.PHOTO;
    /**
     * Shared Time used to format video durations as minutes and seconds. Only the thumbnail pass
     * sets and formats it.
     */
    private Time durationFormatter = new Time();
    /**
     * The thumbnail thread started last. Only the UI thread reads and writes it.
     */
    private Thread thumbnailPass;
    ImageButton photoTab;
    ImageButton videoTab;

    /**
     * Paths ticked in list mode through the row check boxes. The delete and share buttons read it
     * when mode is VIDEO.
     */
    private List<String> selectedListPaths = new ArrayList<>();

    /**
     * Paths tapped in grid mode while editing, in tap order, videos included. The grid click
     * handler keeps it in step with the true entries of checkedStates, and the grid branch of
     * delete reads it.
     */
    private List<String> selectedPhotos = new ArrayList<String>();

    /**
     * Opens the image pager over the group's .jpg paths, starting at the tapped path. Request code
     * 200 is the one onActivityResult checks, together with result code 500, to rescan after the
     * pager returns.
     */
    private void openImagePager(String path, List<String> jpgPaths) {
        Intent i = new Intent(this, ImagePagerActivity.class);
        i.putStringArrayListExtra("image_urls", (ArrayList<String>)jpgPaths);
        i.putExtra("image_index", path);
        startActivityForResult(i, 200);
    }

    private enum Mode {
        PHOTO, VIDEO;
    }

    /**
     * Called after a tab tap sets mode. It highlights the tapped tab and switches between the list
     * and the empty placeholder, depending on whether any date group has a path. It then notifies
     * the adapter, so ChListAdapter rebuilds every row in the new layout.
     */
    private void refreshTabs() {
        boolean hasData = false;

        if (mode != Mode.VIDEO) {
            videoTab.setBackgroundResource(R.drawable.btn_video);
            photoTab.setBackgroundResource(R.drawable.bg_ablum_lattice_h);
            // Drops undecodable files from imagePaths only. The rows are built from
            // photosByChannel through dateGroups, and this call does not touch either.
            removeCorruptImage();

            // rebuildGroups creates each date list with at least one path and order() keeps its
            // size. This loop therefore finds data at the first entry whenever dateGroups is not
            // empty.
            for (Map.Entry<String, List<String>> entry : dateGroups.entrySet()) {
                List<String> paths = entry.getValue();
                if (paths.size() != 0) {
                    hasData = true;
                    break;
                }
            }

            if (hasData) {
                channelList.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                channelList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyImage.setBackgroundResource(R.drawable.ic_noimage);
                emptyText.setText(getText(R.string.txt_no_photos));
            }

            channelAdapter.notifyDataSetChanged();
        } else {
            photoTab.setBackgroundResource(R.drawable.bg_ablum_lattice_n);
            videoTab.setBackgroundResource(R.drawable.bg_ablum_list_h);
            // Same check as the grid branch. The placeholder shows the no-photos text in both
            // layouts.
            for (Map.Entry<String, List<String>> entry : dateGroups.entrySet()) {
                List<String> paths = entry.getValue();
                if (paths.size() != 0) {
                    hasData = true;
                    break;
                }
            }
            if (hasData) {
                channelList.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                channelList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyImage.setBackgroundResource(R.drawable.ic_noimage);
                emptyText.setText(getText(R.string.txt_no_photos));
            }
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Collects the names of subfolders starting with CH, sorted as strings, so CH1 < CH10 < CH2. A
     * name's position in this list becomes the channel index used as map key. If the root cannot
     * be listed, listFiles returns null and the list stays empty.
     */
    private void scanPhotoChannels(String imagesPath) {
        photoChannelDirs.clear();
        File[] directories = new File(imagesPath).listFiles();
        if (directories != null) {
            if (directories.length > 0) {
                for (File file : directories) {
                    if (file.isDirectory() && file.getName().startsWith("CH")) {
                        photoChannelDirs.add(file.getName());
                    }
                }
            }
            Collections.sort(photoChannelDirs);
        }
    }

    /**
     * Must run after scanPhotoChannels. For each channel it refills the shared imagePaths through
     * setImagesPath and stores a fresh copy, so later calls that clear imagePaths do not change
     * the stored lists.
     */
    private void loadPhotos() {
        for (int chIndex = 0; chIndex < photoChannelDirs.size(); ++chIndex) {
            setImagesPath(imagesPath + "/" + photoChannelDirs.get(chIndex));
            List<String> photos = new ArrayList<>();
            photos.addAll(imagePaths);
            photosByChannel.put(chIndex, photos);

            List<Boolean> checks = new ArrayList<>();
            checks.addAll(photoChecked);
            photoCheckedByChannel.put(chIndex, checks);
        }
    }

    private void loadVideos() {
        // The thread is created here but started only after the loop below, with copies of this
        // pass's channel names and lists, so a later rescan on the UI thread cannot change what
        // it reads. It first waits for the pass before it, so two passes never run together.
        final List<String> channelDirs = new ArrayList<>();
        final HashMap<Integer, List<VideoFile>> channelVideos = new HashMap<>();
        // Captured before thumbnailPass is replaced, so the new thread joins whichever pass was
        // latest when this call began.
        final Thread previousPass = thumbnailPass;
        Thread thumbThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (previousPass != null) {
                        previousPass.join();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                loadVideoThumbnails(videosPath, channelDirs, channelVideos);
            }
        });
        // Must follow scanVideoChannels. Each channel's VideoFile list is built in sorted name
        // order, and loadVideoThumbnails relies on that order when it walks the same folder and
        // matches the n-th .mp4 to the n-th VideoFile.
        for (int chIndex = 0; chIndex < videoChannelDirs.size(); ++chIndex) {
            loadVideoFiles(videosPath + "/" + videoChannelDirs.get(chIndex));
            List<VideoFile> videos = new ArrayList<>();
            videos.addAll(videoFiles);
            videosByChannel.put(chIndex, videos);
            List<Boolean> checks = new ArrayList<>();
            checks.addAll(videoChecked);
            videoCheckedByChannel.put(chIndex, checks);
        }
        // Thumbnails and durations are built in the background only once until reset
        if (!thumbnailsReady) {
            // The copies are made before start(), and Thread.start makes earlier writes visible to
            // the new thread, so it sees them complete. When thumbnailsReady is already true the
            // thread is never started, and the rows keep using the thumbnails map.
            channelDirs.addAll(videoChannelDirs);
            channelVideos.putAll(videosByChannel);
            thumbnailPass = thumbThread;
            thumbThread.start();
        }
    }

    /**
     * Works on the snapshot passed in, not on the fields of the same names. For each .mp4 it makes
     * a MINI_KIND thumbnail, stores it on the matching VideoFile and in the thumbnails map, and
     * opens a MediaPlayer only to read the duration, releasing it at once. videoIndex counts .mp4
     * files only, so it matches the numbering of loadVideoFiles as long as the folder holds the
     * same files both times.
     */
    private void loadVideoThumbnails(String videosPath, List<String> videoChannelDirs,
            HashMap<Integer, List<VideoFile>> videosByChannel) {
        for (int chIndex = 0; chIndex < videoChannelDirs.size(); chIndex++) {
            File dir = new File(videosPath + "/" + videoChannelDirs.get(chIndex));
            String[] fileNames = dir.list();
            if (fileNames != null && fileNames.length > 0) {
                Arrays.sort(fileNames);
                int videoIndex = 0;
                for (int i = 0; i < fileNames.length; ++i) {
                    String fileName = videosPath + "/" + videoChannelDirs.get(chIndex) + "/" + fileNames[i];
                    if (fileName.endsWith(".mp4")) {
                        // createVideoThumbnail returns null for a file it cannot read. The null is
                        // stored as it is, and the adapters then fall back to the video_bg colour
                        // for that path.
                        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(fileName, MediaStore.Video.Thumbnails.MINI_KIND);
                        videosByChannel.get(chIndex).get(videoIndex).setImage(thumbnail);
                        thumbnails.put(videosPath + "/" + videoChannelDirs.get(chIndex) + "/" + fileNames[i], thumbnail);
                        MediaPlayer player = MediaPlayer.create(this, Uri.fromFile(new File(videosPath + "/" + videoChannelDirs.get(chIndex) + "/" + fileNames[i])));
                        // MediaPlayer.create returns null when the file cannot be prepared. In
                        // that case the duration stays unset and the player is not released, since
                        // none exists.
                        if (player != null) {
                            // The duration in milliseconds is set as a time value and printed with
                            // only minute and second fields, so hours never appear in the label.
                            durationFormatter.set(player.getDuration());
                            videosByChannel.get(chIndex).get(videoIndex).setDuration(durationFormatter.format("%M:%S"));
                            player.release();
                        }
                        videoIndex++;
                    }
                }
            }
        }
        // This method runs on the background thread, so the flag and the adapter refresh are
        // posted to the UI thread. The flag is set only after every channel has been processed,
        // and only by the latest pass. Until then the adapters draw video_bg for every video
        // instead of reading a half-filled map.
        final Thread pass = Thread.currentThread();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (thumbnailPass == pass) {
                    thumbnailsReady = true;
                }
                channelAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebuilds the scratch lists for one channel folder. Names are sorted, each .mp4 becomes a
     * VideoFile with its full path and bare name, and videoChecked gets one false per file. A
     * VideoFile is created for every name but kept only for .mp4 names. A missing or unreadable
     * folder leaves both lists empty.
     */
    private void loadVideoFiles(String videosPath) {
        videoFiles.clear();
        videoChecked.clear();
        File videosDir = new File(videosPath);
        String[] fileNames = videosDir.list();
        if (fileNames != null && fileNames.length > 0) {
            Arrays.sort(fileNames);
            for (int i = 0; i < fileNames.length; ++i) {
                VideoFile videoFile = new VideoFile();
                String fileName = videosPath + "/" + fileNames[i];
                if (fileName.endsWith(".mp4")) {
                    LogUtils.I("testlog", "视频文件路径：" + fileName);
                    videoFile.setPath(fileName);
                    videoFile.setName(fileNames[i]);
                    videoFiles.add(videoFile);
                    videoChecked.add(false);
                }
            }
        }
    }

    /**
     * Same rules as scanPhotoChannels, applied to the video root. The two channel lists are built
     * independently, so index 0 can name different folders in each.
     */
    private void scanVideoChannels(String videosPath) {
        videoChannelDirs.clear();
        File[] directories = new File(videosPath).listFiles();
        if (directories != null) {
            if (directories.length > 0) {
                for (File file : directories) {
                    if (file.isDirectory() && file.getName().startsWith("CH")) {
                        videoChannelDirs.add(file.getName());
                    }
                }
            }
            Collections.sort(videoChannelDirs);
        }
    }

    // Groups all photo and video paths by the yyyy/MM/dd date taken from the file name
    private void rebuildGroups() {
        allPaths = new ArrayList<>();
        allPaths.clear();
        // Photos are added before videos, and each map is walked in HashMap order. The final order
        // inside a day is set later by order(), not by this pass.
        Iterator it = photosByChannel.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<Integer, List<String>> entry = (HashMap.Entry<Integer, List<String>>)it.next();
            List<String> photos = entry.getValue();
            for (String p : photos) {
                allPaths.add(p);
            }
        }
        it = videosByChannel.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<Integer, List<VideoFile>> entry = (HashMap.Entry<Integer, List<VideoFile>>)it.next();
            List<VideoFile> videos = entry.getValue();
            for (VideoFile v : videos) {
                allPaths.add(v.getPath());
            }
        }
        dateGroups = new HashMap<>();
        dateGroups.clear();
        // The date key comes from the file name, split on '_'. If the first field is IMG, the date
        // is in the second field; otherwise it is in the first. For IMG_12345678_... the key is
        // 1234/56/78, built from characters 0-4, 4-6 and 6-8. A name with too few fields, or a
        // date field shorter than eight characters, throws here.
        for (String imagePath : allPaths) {
            String[] pathParts = imagePath.split("/");
            String imageName = pathParts[pathParts.length - 1];
            String[] nameParts = imageName.split("_");
            String year = "";
            String month = "";
            String day = "";
            if (nameParts[0].equalsIgnoreCase("IMG")) {
                year = nameParts[1].substring(0, 4);
                month = nameParts[1].substring(4, 6);
                day = nameParts[1].substring(6, 8);
            } else {
                year = nameParts[0].substring(0, 4);
                month = nameParts[0].substring(4, 6);
                day = nameParts[0].substring(6, 8);
            }
            StringBuffer sb = new StringBuffer();
            sb.append(year).append("/").append(month).append("/").append(day);
            if (!dateGroups.containsKey(sb.toString())) {
                List<String> images = new ArrayList<>();
                images.add(imagePath);
                dateGroups.put(sb.toString(), images);
            } else {
                dateGroups.get(sb.toString()).add(imagePath);
            }
        }
        // Must run before any adapter refresh, since it reorders every group and builds the
        // dateKeys the rows read.
        getKeys();
        // The grid's check states follow the files: deleted paths drop out, new ones start unchecked.
        HashMap<String, Boolean> states = new HashMap<String, Boolean>();
        for (String path : allPaths) {
            states.put(path, checkedStates != null && Boolean.TRUE.equals(checkedStates.get(path)));
        }
        checkedStates = states;
    }

    /**
     * Shows or hides margin_layout together with the bottom bar when the edit button toggles. The
     * view is looked up on each call.
     */
    private void setEditBarVisible(boolean isVisible) {
        LinearLayout marginLayout = (LinearLayout)this.findViewById(R.id.margin_layout);
        if (isVisible) {
            marginLayout.setVisibility(View.VISIBLE);
        } else {
            marginLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a yyyy/MM/dd key into a spelled-out English label: 1234/03/05 gives March 05th 1234.
     * The day keeps its leading zero and always gets th. A month outside 1 to 12 leaves Month
     * null, which StringBuffer appends as the text null.
     */
    public String convert(String string) {
        String[] data = string.split("/");
        String year = data[0];
        String month = data[1];
        String day = data[2];
        String Month = null;
        Month = Integer.parseInt(month) == 1 ? "January" : (Integer.parseInt(month) == 2 ? "February" : (Integer.parseInt(
                month) == 3 ? "March" : (Integer.parseInt(month) == 4 ? "April" : (Integer.parseInt(
                        month) == 5 ? "May" : (Integer.parseInt(month) == 6 ? "June" : (Integer.parseInt(month) == 7 ?
                                "July" : (Integer.parseInt(month) == 8 ? "August" : (Integer.parseInt(month) == 9 ?
                                        "September" : (Integer.parseInt(month) == 10 ? "October" : (Integer.parseInt(
                                                month) == 11 ? "November" : (Integer.parseInt(month) == 12 ?
                                                        "December" : null)))))))))));
        return new StringBuffer().append(Month).append(" ").append(day + "th").append(" ").append(year).toString();
    }

    // Orders each date group and fills dateKeys with the dates, newest first
    public void getKeys() {
        dateKeys = new ArrayList<>();
        dateKeys.clear();
        Iterator it = dateGroups.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> dateGroup = (Map.Entry<String, List<String>>)it.next();
            String date = dateGroup.getKey();
            List<String> images = dateGroup.getValue();
            // Writing back with put for an existing key while iterating entrySet is allowed,
            // because it changes a value and not the map's structure.
            List<String> orderImages = order(images);
            dateGroups.put(date, orderImages);
            dateKeys.add(date);
        }
        // Keys round-trip through a Date so they sort by time rather than as text. Each key is
        // rebuilt from the formatted date, with a four-digit year and two-digit month and day.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        dateMillis.clear();
        for (String pub : dateKeys) {
            String[] parts = pub.split("/");
            String year = parts[0];
            String month = parts[1];
            String day = parts[2];
            try {
                Date date = formatter.parse(year + "-" + month + "-" + day);
                dateMillis.add(date.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(dateMillis);
        dateKeys.clear();
        // Walking the ascending list from its end gives newest first, and each timestamp is turned
        // back into a key with the same formatter.
        for (int i = dateMillis.size() - 1; i >= 0; --i) {
            String[] dateStrings = formatter.format(new Date(dateMillis.get(i).longValue())).split("-");
            StringBuffer buffer = new StringBuffer();
            buffer.append(dateStrings[0]).append("/").append(dateStrings[1]).append("/").append(dateStrings[2]);
            dateKeys.add(buffer.toString());
        }
    }

    /**
     * Returns a 12-hour "h:mmAM" or "h:mmPM" label from the time field that follows the date.
     * "1530" gives "3:30PM", "0905" gives "9:05AM", "1200" gives "12:00PM" and "0000" gives
     * "12:00AM". The hour is not zero-padded, while the minutes keep both digits.
     */
    public String getTime(String path) {
        String[] parts = path.split("/");
        String[] nameParts = parts[parts.length - 1].split("_");
        String hourString = "";
        String minuteString = "";
        // Same field rule as rebuildGroups. With an IMG prefix the time is the third field,
        // otherwise the second; its first two characters are the hour and the next two the
        // minutes.
        if (nameParts[0].equalsIgnoreCase("IMG")) {
            hourString = nameParts[2].substring(0, 2);
            minuteString = nameParts[2].substring(2, 4);
        } else {
            hourString = nameParts[1].substring(0, 2);
            minuteString = nameParts[1].substring(2, 4);
        }
        int hourInt = Integer.parseInt(hourString);
        String hour = "";
        if (hourInt >= 12) {
            hour = "PM";
            hourInt -= 12;
        } else {
            hour = "AM";
        }
        if (hourInt == 0) {
            hourInt = 12;
        }
        StringBuffer time = new StringBuffer();
        time.append(hourInt).append(":").append(minuteString).append(hour);
        return time.toString();
    }

    @Override
    public void ok() {
        // Cleared first so the loadVideos calls below start a new thumbnail pass for the changed
        // folders.
        thumbnailsReady = false;
        if (deletePending) {
            if (mode == Mode.PHOTO) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The single-delete branches reload from the channel lists already in
                        // memory. Only the multi-delete branches rescan the roots first.
                        selectedFile.delete();
                        loadPhotos();
                        loadVideos();
                        rebuildGroups();
                        boolean hasData = false;

                        for (Map.Entry<String, List<String>> entry : dateGroups.entrySet()) {
                            List<String> paths = entry.getValue();
                            if (paths.size() != 0) {
                                hasData = true;
                                break;
                            }
                        }

                        if (hasData) {
                            channelList.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                        } else {
                            channelList.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyImage.setBackgroundResource(R.drawable.ic_noimage);
                            emptyText.setText(getText(R.string.txt_no_photos));
                        }

                        channelAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectedFile.delete();
                        // If the file is still present after delete, the UI thread waits on lock
                        // before reloading. It then reloads whatever the folder holds, without
                        // retrying the delete.
                        if (selectedFile.exists()) {
                            try {
                                synchronized (lock) {
                                    lock.wait(1000);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        loadPhotos();
                        loadVideos();
                        rebuildGroups();
                        boolean hasData = false;

                        for (Map.Entry<String, List<String>> entry : dateGroups.entrySet()) {
                            List<String> paths = entry.getValue();
                            if (paths.size() != 0) {
                                hasData = true;
                                break;
                            }
                        }

                        if (hasData) {
                            channelList.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                        } else {
                            channelList.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyImage.setBackgroundResource(R.drawable.ic_noimage);
                            emptyText.setText(getText(R.string.txt_no_photos));
                        }
                        channelAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            if (mode == Mode.PHOTO) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Grid-mode multi-delete: every path in selectedPhotos is deleted,
                                // photos and videos alike, and the selection is emptied before the
                                // rescan. The result of File.delete is not checked, so a file that
                                // remains is listed again by the reload.
                                if (selectedPhotos.size() != 0) {
                                    for (int i = 0; i < selectedPhotos.size(); i++) {
                                        new File(selectedPhotos.get(i)).delete();
                                    }
                                }
                                selectedPhotos.clear();

                                scanPhotoChannels(imagesPath);
                                scanVideoChannels(videosPath);
                                loadPhotos();
                                loadVideos();
                                rebuildGroups();
                                boolean hasData = false;

                                for (Map.Entry<String, List<String>> entry : dateGroups.entrySet()) {
                                    List<String> paths = entry.getValue();
                                    if (paths.size() != 0) {
                                        hasData = true;

                                        break;
                                    }
                                }

                                if (hasData) {
                                    channelList.setVisibility(View.VISIBLE);
                                    emptyLayout.setVisibility(View.GONE);
                                } else {
                                    channelList.setVisibility(View.GONE);
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    emptyImage.setBackgroundResource(R.drawable.ic_noimage);
                                    emptyText.setText(getText(R.string.txt_no_photos));
                                }

                                // After a multi-delete the bottom bar slides away and editing
                                // becomes false, so the next taps open files again instead of
                                // toggling them.
                                bottomBar.startAnimation(AnimationUtils.loadAnimation(NewsGridViewGalleryActivity.this, R.anim.bottombar_slide_hide));
                                bottomBar.setVisibility(View.GONE);
                                editButton.setText(R.string.txt_edit);
                                editing = false;
                                channelAdapter.notifyDataSetChanged();
                            }
                        });
            } else  {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // List-mode multi-delete uses selectedListPaths, which the row check boxes
                        // fill. Apart from that, it follows the same reload steps as the grid
                        // branch.
                        if (selectedListPaths.size() != 0) {
                            for (int i = 0; i < selectedListPaths.size(); i++) {
                                new File(selectedListPaths.get(i)).delete();
                            }
                        }
                        selectedListPaths.clear();
                        scanPhotoChannels(imagesPath);
                        scanVideoChannels(videosPath);
                        loadPhotos();
                        loadVideos();
                        rebuildGroups();

                        boolean hasData = false;

                        for (Map.Entry<String, List<String>> entry : dateGroups.entrySet()) {
                            List<String> paths = entry.getValue();
                            if (paths.size() != 0) {
                                hasData = true;
                                break;
                            }
                        }

                        if (hasData) {
                            channelList.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                        } else {
                            channelList.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyImage.setBackgroundResource(R.drawable.ic_noimage);
                            emptyText.setText(getText(R.string.txt_no_photos));
                        }

                        bottomBar.startAnimation(AnimationUtils.loadAnimation(NewsGridViewGalleryActivity.this, R.anim.bottombar_slide_hide));
                        bottomBar.setVisibility(View.GONE);
                        editButton.setText(R.string.txt_edit);
                        editing = false;
                        channelAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && resultCode == 500) {
            if (mode == Mode.PHOTO) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanPhotoChannels(imagesPath);
                        scanVideoChannels(videosPath);
                        loadVideos();
                        loadPhotos();
                        rebuildGroups();
                        boolean hasData = false;

                        for (Map.Entry<String, List<String>> entry : dateGroups.entrySet()) {
                            List<String> paths = entry.getValue();
                            if (paths.size() != 0) {
                                hasData = true;
                                break;
                            }
                        }

                        if (hasData) {
                            channelList.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                        } else {
                            channelList.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyImage.setBackgroundResource(R.drawable.ic_noimage);
                            emptyText.setText(getText(R.string.txt_no_photos));
                        }
                        channelAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                // Only the list-mode branch clears thumbnailsReady. In grid mode the earlier
                // thumbnails stay in use and no new pass starts.
                thumbnailsReady = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scanPhotoChannels(imagesPath);
                        scanVideoChannels(videosPath);
                        loadVideos();
                        loadPhotos();
                        rebuildGroups();
                        boolean hasData = false;

                        for (Map.Entry<String, List<String>> entry : dateGroups.entrySet()) {
                            List<String> paths = entry.getValue();
                            if (paths.size() != 0) {
                                hasData = true;
                                break;
                            }
                        }

                        if (hasData) {
                            channelList.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                        } else {
                            channelList.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyImage.setBackgroundResource(R.drawable.ic_noimage);
                            emptyText.setText(getText(R.string.txt_no_photos));
                        }
                        channelAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Toggles edit mode. Entering it in grid mode empties selectedListPaths. Leaving it empties
     * selectedPhotos and sets every checkedStates entry to false, so no tick carries into the next
     * edit session.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!editing) {
                if (mode == Mode.PHOTO) {
                    selectedListPaths.clear();
                }
                bottomBar.startAnimation(AnimationUtils.loadAnimation(NewsGridViewGalleryActivity.this, R.anim.bottombar_slide_show));
                bottomBar.setVisibility(View.VISIBLE);
                setEditBarVisible(true);
                editButton.setText(getString(R.string.cancel));
                editing = true;
            } else {
                bottomBar.startAnimation(AnimationUtils.loadAnimation(NewsGridViewGalleryActivity.this, R.anim.bottombar_slide_hide));
                bottomBar.setVisibility(View.GONE);
                setEditBarVisible(false);
                editButton.setText(R.string.txt_edit);
                editing = false;
                selectedPhotos.clear();

                if (mode == Mode.VIDEO) {
                    // In list mode the grid flags are reset by walking the map itself. In grid
                    // mode selectedListPaths is also cleared, and the flags are reset through
                    // allPaths, which holds the same keys.
                    for (HashMap.Entry<String, Boolean> entry : checkedStates.entrySet()) {
                        String path = entry.getKey();
                        checkedStates.put(path, false);
                    }
                } else {
                    selectedListPaths.clear();
                    for (int i = 0; i < allPaths.size(); i++) {
                        checkedStates.put(allPaths.get(i), false);
                    }
                }
            }
            channelAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Tab taps are ignored while editing. Each layout keeps its own selection store (checkedStates
     * and selectedPhotos for the grid, selectedListPaths for the list), and the buttons pick the
     * store by the current mode.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (editing) {
                return;
            }
            switch (v.getId()) {
                case R.id.bar_btn_photo:
                    mode = Mode.PHOTO;
                    refreshTabs();
                    break;
                case R.id.bar_btn_video:
                    mode = Mode.VIDEO;
                    refreshTabs();
                    break;
            }
        }
    };

    /**
     * Asks before deleting. With nothing in the current layout's selection store, it shows an
     * OK-only tip. Otherwise it shows the confirm dialog and sets deletePending false, so ok()
     * takes the multi-delete branch rather than deleting the file from an earlier long press.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mode == Mode.PHOTO) {
                if (selectedPhotos.size() == 0) {
                    AlertDialog dlg = new Custom_Ok_Dialog(NewsGridViewGalleryActivity.this,
                            NewsGridViewGalleryActivity.this.getText(R.string.tips_check_unknown).toString(),
                            getText(R.string.ok).toString(),
                            1);
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    dlg.show();
                } else {
                    AlertDialog dlg = new Custom_OkCancle_Dialog(NewsGridViewGalleryActivity.this,
                            NewsGridViewGalleryActivity.this.getText(R.string.dlgAreYouSureToDeleteThisSnapshot).toString());
                    dlg.setCanceledOnTouchOutside(true);
                    Custom_OkCancle_Dialog.SetDialogListener(NewsGridViewGalleryActivity.this);
                    dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    dlg.show();
                    deletePending = false;
                }
            }else {
                if (selectedListPaths.size() == 0) {
                    AlertDialog dlgImageClarity = new Custom_Ok_Dialog(NewsGridViewGalleryActivity.this,
                            NewsGridViewGalleryActivity.this.getText(R.string.tips_check_unknown).toString(),
                            getText(R.string.ok).toString(), 1);
                    dlgImageClarity.setCanceledOnTouchOutside(false);
                    dlgImageClarity.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    dlgImageClarity.show();
                } else {
                    AlertDialog dlg = new Custom_OkCancle_Dialog(NewsGridViewGalleryActivity.this,
                            NewsGridViewGalleryActivity.this.getText(R.string.dlgAreYouSureToDeleteThisRecord).toString());
                    dlg.setCanceledOnTouchOutside(true);
                    Custom_OkCancle_Dialog.SetDialogListener(NewsGridViewGalleryActivity.this);
                    dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    dlg.show();
                    deletePending = false;
                }
            }


        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mode == Mode.PHOTO) {
                List<String> photoPaths = new ArrayList<String>();
                List<String> videoPaths = new ArrayList<String>();
                // Grid mode reads the flags in checkedStates rather than selectedPhotos. The grid
                // click handler updates the two together, so they hold the same paths.
                for (HashMap.Entry<String, Boolean> entry : checkedStates.entrySet()) {
                    String path = entry.getKey();
                    boolean isChecked = entry.getValue();
                    if (isChecked) {
                        if (path.endsWith(".jpg")) {
                            photoPaths.add(path);
                        } else {
                            videoPaths.add(path);
                        }
                    }
                }
                if (photoPaths.size() == 0 && videoPaths.size() == 0) {
                    AlertDialog dlgImageClarity = new Custom_Ok_Dialog(NewsGridViewGalleryActivity.this,
                            NewsGridViewGalleryActivity.this.getText(R.string.tips_check_unknown).toString(),
                            getText(R.string.ok).toString(), 1);
                    dlgImageClarity.setCanceledOnTouchOutside(false);
                    dlgImageClarity.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    dlgImageClarity.show();
                    return;
                } else if(photoPaths.size()>0 && videoPaths.size()>0 ){
                    Toast.makeText(NewsGridViewGalleryActivity.this, getString(R.string.do_not_share_phone_video_together), Toast.LENGTH_LONG).show();
                    return;
                }

                if (photoPaths.size() > 0 && videoPaths.size() == 0) {
                    ImageAndVideoShare.sendMultiple(NewsGridViewGalleryActivity.this, "image", "title", "hello,share my photo", photoPaths, "image/*");
                }
                if (videoPaths.size() > 0 && photoPaths.size() == 0) {
                    ImageAndVideoShare.sendMultiple(NewsGridViewGalleryActivity.this, "video", "title", "hello,share my video", videoPaths, "video/*");
                }

                boolean hasData = false;

                for (Map.Entry<String, List<String>> entry : dateGroups.entrySet()) {
                    List<String> paths = entry.getValue();
                    if (paths.size() != 0) {
                        hasData = true;
                        break;
                    }
                }
                if (hasData) {
                    channelList.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    channelList.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyImage.setBackgroundResource(R.drawable.ic_noimage);
                    emptyText.setText(getText(R.string.txt_no_photos));
                }

            }else {
                // List mode splits selectedListPaths, the store filled by the row check boxes, by
                // the same .jpg rule.
                List<String> selectImages = new ArrayList<String>();
                List<String> selectVideos = new ArrayList<String>();
                for (int i = 0; i < selectedListPaths.size(); i++) {
                    if (selectedListPaths.get(i).endsWith(".jpg")) {
                        selectImages.add(selectedListPaths.get(i));
                    } else {
                        selectVideos.add(selectedListPaths.get(i));
                    }
                }
                if (selectImages.size() == 0&& selectVideos.size()==0) {
                    AlertDialog dlgImageClarity = new Custom_Ok_Dialog(NewsGridViewGalleryActivity.this,
                            NewsGridViewGalleryActivity.this.getText(R.string.tips_check_unknown).toString(),
                            getText(R.string.ok).toString(), 1);
                    dlgImageClarity.setCanceledOnTouchOutside(false);
                    dlgImageClarity.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                    dlgImageClarity.show();
                    return;
                }else if(selectImages.size()>0 && selectVideos.size()>0 ){
                    Toast.makeText(NewsGridViewGalleryActivity.this, getString(R.string.do_not_share_phone_video_together), Toast.LENGTH_LONG).show();
                    return;
                }

                if (selectImages.size() > 0&&selectVideos.size()==0) {
                    ImageAndVideoShare.sendMultiple(NewsGridViewGalleryActivity.this,"image", "title", "hello,share my photo", selectImages, "image/*");
                }

                if (selectVideos.size() > 0&&selectImages.size()==0) {
                    ImageAndVideoShare.sendMultiple(NewsGridViewGalleryActivity.this,"video", "title", "hello,share my video", selectVideos, "video/*");
                }

                boolean hasData = false;

                for (Map.Entry<String, List<String>> entry : dateGroups.entrySet()) {
                    List<String> paths = entry.getValue();
                    if (paths.size() != 0) {
                        hasData = true;
                        break;
                    }
                }
                if (hasData) {
                    channelList.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    channelList.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyImage.setBackgroundResource(R.drawable.ic_noimage);
                    emptyText.setText(getText(R.string.txt_no_photos));
                }

            }
            // After a send, every grid flag and selectedPhotos are reset and edit mode is left, so
            // the next tap opens a file rather than toggling it.
            for (HashMap.Entry<String, Boolean> entry : checkedStates.entrySet()) {
                String path = entry.getKey();
                checkedStates.put(path, false);
            }
            selectedPhotos.clear();
            channelAdapter.notifyDataSetChanged();
            bottomBar.startAnimation(AnimationUtils.loadAnimation(NewsGridViewGalleryActivity.this, R.anim.bottombar_slide_hide));
            bottomBar.setVisibility(View.GONE);
            editButton.setText(R.string.txt_edit);
            editing = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsgridviewgalleryactivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        editButton = (Button)toolbar.findViewById(R.id.bar_right_btn);
        ImageButton backButton = (ImageButton)toolbar.findViewById(R.id.bar_btn);

        final Bundle bundle = this.getIntent().getExtras();
        imagesPath = bundle.getString("images_path");
        videosPath = bundle.getString("videos_path");
        Log.i("TocoTest", "imagesPath :" + imagesPath);
        Log.i("TocoTest", "videosPath :" + videosPath);

        editButton.setText(R.string.txt_edit);
        editButton.setTextColor(Color.WHITE);
        editButton.setOnClickListener(editClickListener);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bottomBar = (RelativeLayout) findViewById(R.id.gridview_bottom);
        emptyLayout = (RelativeLayout) findViewById(R.id.layoutNull);
        emptyImage = (ImageView) findViewById(R.id.imgNull);
        emptyText = (TextView) findViewById(R.id.txtNull);
        deleteButton = (ImageButton)findViewById(R.id.gridview_btn_delete);
        deleteButton.setOnClickListener(deleteClickListener);
        shareButton = (ImageButton)findViewById(R.id.gridview_btn_share);
        shareButton.setOnClickListener(shareClickListener);
        Custom_OkCancle_Dialog.SetDialogListener(this);

        removeCorruptImage();
        scanPhotoChannels(imagesPath);
        scanVideoChannels(videosPath);
        loadPhotos();
        // The thumbnail thread started here reports back through runOnUiThread. Since onCreate
        // runs on the UI thread, that call is posted and runs after onCreate returns, by which
        // time channelAdapter has been assigned.
        loadVideos();
        rebuildGroups();
        photoTab = (ImageButton)findViewById(R.id.bar_btn_photo);
        videoTab = (ImageButton)findViewById(R.id.bar_btn_video);
        photoTab.setBackgroundResource(R.drawable.bg_ablum_lattice_h);
        photoTab.setOnClickListener(tabClickListener);
        videoTab.setOnClickListener(tabClickListener);
        System.gc();
        // Resets every flag to false, replacing the map that rebuildGroups just built. On first
        // load that map already holds only false values, because checkedStates was null when it
        // was built.
        checkedStates = new HashMap<String, Boolean>();
        for (int i = 0; i < allPaths.size(); i++) {
            checkedStates.put(allPaths.get(i), false);
        }
        channelAdapter = new ChListAdapter(this);
        channelList = (ListView)findViewById(R.id.list_ch);
        channelList.setAdapter(channelAdapter);

        boolean hasData = false;

        for (Map.Entry<String, List<String>> entry : dateGroups.entrySet()) {
            List<String> paths = entry.getValue();
            if (paths.size() != 0) {
                hasData = true;
                break;
            }
        }
        if (hasData) {
            channelList.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            channelList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyImage.setBackgroundResource(R.drawable.ic_noimage);
            emptyText.setText(getText(R.string.txt_no_photos));
        }
        if(channelAdapter!=null){
            channelAdapter.notifyDataSetChanged();
        }

    }

    // Sorts paths by the number after the last '_' in the file name, highest first
    public List<String> order(List<String> images) {
        List<String> rearrangedImages = new ArrayList<String>();
        List<Integer> timeStamps = new ArrayList<Integer>();
        HashMap<Integer, List<String>> imageWithTime = new HashMap<Integer, List<String>>();
        for (String im : images) {
            // The path is split on every '_', and the last piece up to its first '.' is parsed.
            // For IMG_12345678_153045.jpg this yields 153045, and for any name with at least one
            // '_' the folder names do not matter. A piece that is not an integer throws
            // NumberFormatException.
            String[] mins = im.split("_");
            String minPart = mins[mins.length - 1];
            String[] timebase = minPart.split("\\.");
            int actaulMinSecond = Integer.parseInt(timebase[0]);
            timeStamps.add(actaulMinSecond);
            // The number is the map key. Paths with equal numbers share one list and are
            // emitted one each, in the order they were read.
            if (!imageWithTime.containsKey(actaulMinSecond)) {
                imageWithTime.put(actaulMinSecond, new ArrayList<String>());
            }
            imageWithTime.get(actaulMinSecond).add(im);
        }
        Collections.sort(timeStamps);
        // Each number in timeStamps was added once per path, so the loop emits exactly as many
        // paths as it was given, highest number first.
        for (int po = timeStamps.size()-1; po >= 0; po--) {
            rearrangedImages.add(imageWithTime.get(timeStamps.get(po)).remove(0));
        }
        return rearrangedImages;
    }

    /**
     * Decodes each path in imagePaths at full size and removes those BitmapFactory cannot decode.
     * It uses the iterator's own remove, so the walk stays valid. It reads imagePaths only, so its
     * effect depends on which channel setImagesPath filled last.
     */
    public final void removeCorruptImage() {
        Iterator iterator = imagePaths.iterator();
        String path = null;
        while (iterator.hasNext()) {
            path = (String)iterator.next();
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Loads a folder rather than only storing a path. It refills imagePaths with that folder's
     * .jpg paths and photoChecked with one false per path. Names are sorted ascending and the path
     * list is then reversed, so paths come out highest name first. photoChecked is not reversed,
     * which has no effect while all its values are false.
     */
    public final synchronized void setImagesPath(String imagesPath) {
        imagePaths.clear();
        photoChecked.clear();
        String[] fileNames = new File(imagesPath).list();
        if (fileNames != null && fileNames.length > 0) {
            Arrays.sort(fileNames);
            for (String name : fileNames) {
                String fileName = imagesPath + "/" + name;
                if (fileName.endsWith(".jpg")) {
                    LogUtils.I("testlog", "图片文件路径：" + fileName);
                    imagePaths.add(fileName);
                    photoChecked.add(false);
                }
            }
            Collections.reverse(imagePaths);
        }
    }

    /**
     * Rows of one date group in the list layout, photos and videos mixed. It keeps the group's
     * list by reference, plus a separate jpgPaths list for the image pager, filtered by names
     * ending in jpg. getItem returns null, so callers work from paths and positions.
     */
    public class MyListViewAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<String> paths;
        private List<String> jpgPaths = new ArrayList<>();

        public MyListViewAdapter(Context context, List<String> paths) {
            this.inflater = LayoutInflater.from(context);
            this.paths = paths;
            for (String path : this.paths) {
                if (path.endsWith("jpg")) {
                    jpgPaths.add(path);
                }
            }
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

               // All binding happens when convertView is null. The row type is chosen by the .jpg
               // suffix of the path at this position.
               if (convertView == null) {
                viewHolder = new ViewHolder();
                if (paths.get(position).endsWith(".jpg")) {

                    convertView = inflater.inflate(R.layout.image_video_listview_item, null);
                    viewHolder.check_box = (CheckBox) convertView.findViewById(R.id.check_box);
                    // The check box shows only in edit mode. ChListAdapter makes a new list
                    // adapter per row on every refresh, so this visibility follows editing after
                    // each notifyDataSetChanged.
                    if (!editing) {
                        viewHolder.check_box.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.check_box.setVisibility(View.VISIBLE);
                    }

                    viewHolder.photo_thumb_img = (ImageView) convertView.findViewById(R.id.image_view);
                    viewHolder.txt_time = (TextView) convertView.findViewById(R.id.text_image_video_time);
                    viewHolder.video_play = (ImageView) convertView.findViewById(R.id.video_play);
                    viewHolder.txt_time.setText(getTime(paths.get(position)));
                    viewHolder.video_play.setVisibility(View.GONE);

                    if (viewHolder.photo_thumb_img != null) {
                        Bitmap b = null;
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        // inSampleSize 4 decodes a quarter of the width and height, a sixteenth of
                        // the pixels. For example, a 1920x1080 file becomes 480x270.
                        o.inSampleSize = 4;
                        b = BitmapFactory.decodeFile(paths.get(position), o);
                        if (b == null) {
                            // If this file does not decode, the first decodable path found
                            // scanning back from the end of the group is used instead. When no
                            // photo in the group decodes, b stays null and the row has no picture.
                            for (int i = getCount() - 1; i >= 0; i--) {
                                b = BitmapFactory.decodeFile(paths.get(i), o);
                                if (b != null) {
                                    break;
                                }
                            }
                        }
                        if (b != null) {
                            // Centre crop to a square whose side equals the height. For a 480x270
                            // bitmap the square starts at x = (480 - 270) / 2 = 105 and spans 270
                            // pixels.
                            int size = b.getHeight();
                            Bitmap squareBitmap = Bitmap.createBitmap(b, (b.getWidth() - size) / 2, 0,
                                    size, size);
                            BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), squareBitmap);
                            viewHolder.photo_thumb_img.setBackground(bmpDraw);
                        }
                        // Ticking toggles the path in selectedListPaths. contains and remove
                        // compare strings by value, so the list holds a path at most once.
                        viewHolder.check_box.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!selectedListPaths.contains(paths.get(position))) {
                                    selectedListPaths.add(paths.get(position));
                                } else {
                                    selectedListPaths.remove(paths.get(position));
                                }
                            }
                        });
                        if (selectedListPaths.contains(paths.get(position))) {
                            viewHolder.check_box.setChecked(true);
                        } else {
                            viewHolder.check_box.setChecked(false);
                        }
                        // Outside edit mode a tap opens the pager over this group's photos. In
                        // edit mode the tap does nothing, and selection is made with the check
                        // box.
                        viewHolder.photo_thumb_img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!editing) {
                                    openImagePager(paths.get(position), jpgPaths);
                                }
                            }
                        });
                        // A long press offers to delete this one file. It records selectedFile and
                        // sets deletePending true, which sends ok() to its single-delete branch.
                        viewHolder.photo_thumb_img.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                AlertDialog dlg = new Custom_OkCancle_Dialog(NewsGridViewGalleryActivity.this,
                                        NewsGridViewGalleryActivity.this.getText(R.string.dlgAreYouSureToDeleteThisSnapshot).toString());
                                Custom_OkCancle_Dialog.SetDialogListener(NewsGridViewGalleryActivity.this);
                                dlg.setCanceledOnTouchOutside(true);
                                dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                dlg.show();
                                deletePending = true;
                                selectedFile = new File(paths.get(position));
                                return true;
                            }
                        });
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }
                } else {
                    convertView = inflater.inflate(R.layout.image_video_listview_item, null);
                    viewHolder.check_box = (CheckBox) convertView.findViewById(R.id.check_box);
                    if (!editing) {
                        viewHolder.check_box.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.check_box.setVisibility(View.VISIBLE);
                    }
                    viewHolder.photo_thumb_img = (ImageView) convertView.findViewById(R.id.image_view);
                    viewHolder.txt_time = (TextView) convertView.findViewById(R.id.text_image_video_time);
                    viewHolder.txt_time.setText(getTime(paths.get(position)));
                    // Video rows use a cached thumbnail only after the background pass has
                    // finished. Before that, or when no thumbnail was made for this path, the row
                    // shows the video_bg colour.
                    if (thumbnailsReady) {
                        if (thumbnails.get(paths.get(position)) != null) {
                            Bitmap bitmap = thumbnails.get(paths.get(position));
                            int size = bitmap.getHeight();
                            Bitmap squareBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, 0,
                                    size, size);
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), squareBitmap);
                            viewHolder.photo_thumb_img.setBackground(drawable);
                        } else {
                            viewHolder.photo_thumb_img.setBackgroundResource(R.color.video_bg);
                        }
                    } else {
                        viewHolder.photo_thumb_img.setBackgroundResource(R.color.video_bg);
                    }

                    viewHolder.check_box.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!selectedListPaths.contains(paths.get(position))) {
                                selectedListPaths.add(paths.get(position));
                            } else {
                                selectedListPaths.remove(paths.get(position));
                            }
                        }
                    });
                    if (selectedListPaths.contains(paths.get(position))) {
                        viewHolder.check_box.setChecked(true);
                    } else {
                        viewHolder.check_box.setChecked(false);
                    }

                    // The player gets the group's whole path list, photos included, with this
                    // row's position, so position indexes that same list.
                    viewHolder.photo_thumb_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!editing) {
                                Intent intent = new Intent(NewsGridViewGalleryActivity.this, LocalPlaybackActivity.class);
                                int size = paths.size();
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("videos", (ArrayList<String>) paths);
                                bundle.putInt("position", position);
                                bundle.putInt("size", size);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 200);
                            }
                        }
                    });


                    viewHolder.photo_thumb_img.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AlertDialog dlg = new Custom_OkCancle_Dialog(NewsGridViewGalleryActivity.this,
                                    NewsGridViewGalleryActivity.this.getText(R.string.dlgAreYouSureToDeleteThisRecord).toString());
                            Custom_OkCancle_Dialog.SetDialogListener(NewsGridViewGalleryActivity.this);
                            dlg.setCanceledOnTouchOutside(true);
                            dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                            dlg.show();
                            deletePending = true;
                            selectedFile = new File(paths.get(position));
                            return true;
                        }
                    });
                }
            }
            return convertView;
        }

        public final class ViewHolder {
            public CheckBox check_box;
            public ImageView photo_thumb_img;
            public TextView txt_time;
            public ImageView video_play;
        }
    }


    /**
     * Cells of one date group in the grid layout. Each cell is a RelativeLayout wrapping an
     * inflated photo or video item. Selection here goes through checkedStates and selectedPhotos
     * rather than check boxes.
     */
    public class MyGridViewAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<String> paths;
        private Context context;
        private List<String> jpgPaths = new ArrayList<>();

        public MyGridViewAdapter(Context context, List<String> paths) {
            super();
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.paths = paths;
            for (String path : this.paths) {
                if (path.endsWith("jpg")) {
                    jpgPaths.add(path);
                }
            }
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (convertView == null) {
                RelativeLayout layout = new RelativeLayout(context);
                convertView = layout;
                viewHolder = new ViewHolder();

                // The suffix jpg, without the dot, picks the photo layout; any other path gets the
                // video layout.
                if (paths.get(position).endsWith("jpg")) {
                    layout.addView(inflater.inflate(R.layout.gridview_photo_item, null));
                    viewHolder.del_check_img = (RelativeLayout) convertView.findViewById(R.id.video_image_check);
                    viewHolder.txt_time = (TextView) convertView.findViewById(R.id.text_time);
                    viewHolder.photo_thumb_img = (ImageView) convertView.findViewById(R.id.video_image);
                    viewHolder.txt_time.setText(getTime(paths.get(position)));

                    if (viewHolder.photo_thumb_img != null) {
                        Bitmap b = null;
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inSampleSize = 4;
                        b = BitmapFactory.decodeFile(paths.get(position), o);
                        if (b == null) {
                            for (int i = getCount() - 1; i >= 0; i--) {
                                b = BitmapFactory.decodeFile(paths.get(i), o);
                                if (b != null) {
                                    break;
                                }
                            }
                        }
                        if (b != null) {
                            int size = b.getHeight();
                            Bitmap squareBitmap = Bitmap.createBitmap(b, (b.getWidth() - size) / 2, 0,
                                    size, size);
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), squareBitmap);
                            viewHolder.photo_thumb_img.setBackground(drawable);
                        }
                        viewHolder.photo_thumb_img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!editing) {
                                    openImagePager(paths.get(position), jpgPaths);
                                } else {
                                    // In edit mode a tap flips the path's flag and adds it to or
                                    // removes it from selectedPhotos in step. It then notifies
                                    // channelAdapter, which rebuilds every date row so the check
                                    // overlay updates.
                                    if (!checkedStates.get(paths.get(position))) {
                                        checkedStates.put(paths.get(position), true);
                                        selectedPhotos.add(paths.get(position));
                                    } else {
                                        checkedStates.put(paths.get(position), false);
                                        selectedPhotos.remove(paths.get(position));
                                    }
                                    channelAdapter.notifyDataSetChanged();
                                }

                            }
                        });

                        viewHolder.photo_thumb_img.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                AlertDialog dlg = new Custom_OkCancle_Dialog(NewsGridViewGalleryActivity.this,
                                        NewsGridViewGalleryActivity.this.getText(R.string.dlgAreYouSureToDeleteThisSnapshot).toString());
                                Custom_OkCancle_Dialog.SetDialogListener(NewsGridViewGalleryActivity.this);
                                dlg.setCanceledOnTouchOutside(true);
                                dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                                dlg.show();
                                deletePending = true;
                                selectedFile = new File(paths.get(position));
                                return true;
                            }
                        });

                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }
                    // checkedStates.get is unboxed here, so the path must already be a key.
                    // rebuildGroups keeps one for every path shown.
                    if (checkedStates.get(paths.get(position))) {
                        viewHolder.del_check_img.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.del_check_img.setVisibility(View.GONE);
                    }
                } else {
                    layout.addView(inflater.inflate(R.layout.gridview_videos_item, null));
                    viewHolder.txt_time = (TextView) convertView.findViewById(R.id.text_time);
                    viewHolder.photo_thumb_img = (ImageView) convertView.findViewById(R.id.video_image);
                    viewHolder.del_check_img = (RelativeLayout) convertView.findViewById(R.id.video_image_check);
                    viewHolder.txt_time.setText(getTime(paths.get(position)));

                    if (thumbnailsReady) {
                        if (thumbnails.get(paths.get(position)) != null) {
                            Bitmap bitmap = thumbnails.get(paths.get(position));
                            int size = bitmap.getHeight();
                            Bitmap squareBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, 0,
                                    size, size);
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), squareBitmap);
                            viewHolder.photo_thumb_img.setBackground(drawable);
                        } else {
                            viewHolder.photo_thumb_img.setBackgroundResource(R.color.video_bg);
                        }
                    } else {
                        viewHolder.photo_thumb_img.setBackgroundResource(R.color.video_bg);
                    }

                    viewHolder.photo_thumb_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!editing) {
                                Intent intent = new Intent(NewsGridViewGalleryActivity.this, LocalPlaybackActivity.class);
                                int size = paths.size();
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("videos", (ArrayList<String>) paths);
                                bundle.putInt("position", position);
                                bundle.putInt("size", size);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 200);
                            } else {
                                // Same toggle as for photo cells, so selectedPhotos and the grid
                                // share can include video paths as well.
                                if (!checkedStates.get(paths.get(position))) {
                                    checkedStates.put(paths.get(position), true);
                                    selectedPhotos.add(paths.get(position));
                                } else {
                                    checkedStates.put(paths.get(position), false);
                                    selectedPhotos.remove(paths.get(position));
                                }
                                channelAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                    viewHolder.photo_thumb_img.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AlertDialog dlg = new Custom_OkCancle_Dialog(NewsGridViewGalleryActivity.this,
                                    NewsGridViewGalleryActivity.this.getText(R.string.dlgAreYouSureToDeleteThisRecord).toString());
                            Custom_OkCancle_Dialog.SetDialogListener(NewsGridViewGalleryActivity.this);
                            dlg.setCanceledOnTouchOutside(true);
                            dlg.getWindow().setWindowAnimations(R.style.setting_dailog_animstyle);
                            dlg.show();
                            deletePending = true;
                            selectedFile = new File(paths.get(position));
                            return true;
                        }
                    });
                    if (checkedStates.get(paths.get(position))) {
                        viewHolder.del_check_img.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.del_check_img.setVisibility(View.GONE);
                    }
                }
            }
            return convertView;
        }

        public final class ViewHolder {
            public RelativeLayout del_check_img;
            public ImageView photo_thumb_img;
            public TextView txt_time;
        }
    }


    /**
     * Outer list with one row per date group. getCount uses dateGroups.size() while rows read
     * dateKeys by position, so the two must list the same dates.
     */
    public class ChListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public ChListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return dateGroups.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row is built on every call and convertView is not reused. Each
            // notifyDataSetChanged therefore recreates every inner grid or list adapter from the
            // current data.
            RelativeLayout layout = new RelativeLayout(context);
            convertView = layout;
            viewHolder = new ViewHolder();
            if (mode == Mode.PHOTO) {
                View photoView = inflater.inflate(R.layout.listview_gallery_channel, null);
                photoView.setPadding(8,8,8,8);
                layout.addView(photoView);
                viewHolder.txtCh = (TextView) convertView.findViewById(R.id.txtChannel);
                viewHolder.gridview = (GridView) convertView.findViewById(R.id.gridview);
                viewHolder.txtCh.setText(dateKeys.get(position));
                MyGridViewAdapter gridadapter = new MyGridViewAdapter(NewsGridViewGalleryActivity.this, dateGroups.get(dateKeys.get(position)));
                viewHolder.gridview.setId(position);
                viewHolder.gridview.setAdapter(gridadapter);
            } else {
                convertView = inflater.inflate(R.layout.listview_item, null);
                viewHolder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
                viewHolder.list_view = (ListView) convertView.findViewById(R.id.list_view);
                viewHolder.txt_name.setText(dateKeys.get(position));
                MyListViewAdapter listAdapter = new MyListViewAdapter(NewsGridViewGalleryActivity.this, dateGroups.get(dateKeys.get(position)));
                viewHolder.list_view.setAdapter(listAdapter);
                Utility.setListViewHeightBasedOnChildren(viewHolder.list_view);
            }
            return convertView;
        }

        public final class ViewHolder {
            public TextView txtCh;
            public GridView gridview;
            public ListView list_view;
            public TextView txt_name;
        }
    }
}
