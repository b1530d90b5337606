package com.lanviza.modules.sensors.scheduledSensors;

import android.os.StatFs;
import android.util.Log;

import com.lanviza.AppConstants;
import com.lanviza.data.json.DataMap;
import com.lanviza.e.json.SafeJsonArray;
import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * Collects disk information and reports it once via Disks List event
 */
public class DiskSpaceSensor extends ScheduledSensor {

    /**
     * Candidate mount points; a path whose total size is 0 or cannot be read is left out.
     */
    private List<String> paths = Arrays.asList("/sdcard", "/mnt/sdcard", "/", "/mnt/extSdCard/");
    private List<DiskInfo> disks = null;

    private class DiskInfo {
        String path;
        long totalBytes, availableBytes;

        private DiskInfo(String path, long totalBytes, long availableBytes) {
            this.path = path;
            this.totalBytes = totalBytes;
            this.availableBytes = availableBytes;
        }
    }

    public DiskSpaceSensor(EventQueue eventQueue) {
        super(eventQueue);
    }

    /**
     * Returns 0 if StatFs fails, e.g. for a path that does not exist.
     */
    private long availableBytes(String path) {
        try {
            StatFs stat = new StatFs(path);

            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();

            // Example: 4096-byte blocks times 1000 free blocks gives 4096000 bytes.
            return availableBlocks * blockSize;
        } catch (Throwable t) {
            return 0;
        }

    }

    private void scanDisks() {
        // Assigned before scanning, so even an empty result marks the scan as done and collect()
        // never rescans.
        this.disks = new ArrayList<>();

        for (String path : paths) {
            try {
                long available = availableBytes(path);
                long total = totalBytes(path);
                // Only paths with a positive total are listed; an available size of 0 is still
                // kept.
                if (total > 0) {
                    disks.add(new DiskInfo(path, total, available));
                }
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public void collect() {
        if (this.disks != null) {
            return; // not scanning repeatedly, once is enough
        }

        scanDisks();

        JSONArray disksList = new SafeJsonArray();
        for (DiskInfo disk : disks) {
            DataMap di = new DataMap();

            di.put("path", disk.path);
            di.put("available", disk.availableBytes);
            di.put("total", disk.totalBytes);

            disksList.put(di);
        }

        DataMap eventData = new DataMap();
        eventData.put("disksList", disksList);

        Log.d(AppConstants.TAG, "disksList " + disksList.toString());

        Event eventDisksList = new Event(Event.DISK_INFO_TYPE, eventData);

        // Adding a new Disks List event to the events list
        getQueue().add(eventDisksList);
    }

    /**
     * Example: 1000 gives "1,000"; 5000000 gives "4 MB", since each division truncates.
     */
    private String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = " KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = " MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) {
            resultBuffer.append(suffix);
        }

        return resultBuffer.toString();
    }

    private long totalBytes(String path) {
        try {
            StatFs stat = new StatFs(path);

            // Block size times block count; 0 if StatFs fails.
            return stat.getBlockSizeLong() * stat.getBlockCountLong();
        } catch (Throwable t) {
            return 0;
        }
    }
}
