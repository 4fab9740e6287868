/*
 * Stores each cache entry in its own file under one directory, written in order as the key, an
 * optional etag, the three timestamps, the data length and the data. Every method is synchronized
 * on the cache, so reads, writes and removals never overlap. A file that fails to read is deleted,
 * so the next get reports a miss instead of failing again.
 */
package com.dorrevik.android.base.data;

import com.dorrevik.android.base.DLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 以文件保存的{@link Cache}: 每个键一个文件, 文件名为键的哈希.
 */
public class DiskBasedCache implements Cache {

    private final File mRootDirectory;

    public DiskBasedCache(File rootDirectory) {
        mRootDirectory = rootDirectory;
    }

    @Override
    public synchronized void initialize() {
        mRootDirectory.mkdirs();
    }

    @Override
    public synchronized Entry get(String key) {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            // Different keys can share a file name, since the name holds only the hash and the
            // length; the stored key tells them apart, and a mismatch counts as a miss.
            if (!key.equals(in.readUTF())) {
                return null;
            }
            Entry entry = new Entry();
            // Fields are read in the order put writes them; the boolean says whether an etag
            // follows.
            entry.etag = in.readBoolean() ? in.readUTF() : null;
            entry.serverDate = in.readLong();
            entry.ttl = in.readLong();
            entry.softTtl = in.readLong();
            entry.data = new byte[in.readInt()];
            in.readFully(entry.data);
            return entry;
        } catch (IOException e) {
            DLog.e("cache read " + key, e);
            file.delete();
            return null;
        } finally {
            close(in);
        }
    }

    @Override
    public synchronized void put(String key, Entry entry) {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(getFile(key))));
            // A key too long for writeUTF raises an IOException here, so it is logged and nothing
            // is stored.
            out.writeUTF(key);
            out.writeBoolean(entry.etag != null);
            if (entry.etag != null) {
                out.writeUTF(entry.etag);
            }
            out.writeLong(entry.serverDate);
            out.writeLong(entry.ttl);
            out.writeLong(entry.softTtl);
            out.writeInt(entry.data.length);
            out.write(entry.data);
        } catch (IOException e) {
            DLog.e("cache write " + key, e);
            // The stream is closed before the delete so the half-written file is released; setting
            // out to null keeps finally from closing it twice.
            close(out);
            out = null;
            getFile(key).delete();
        } finally {
            close(out);
        }
    }

    @Override
    public synchronized void remove(String key) {
        getFile(key).delete();
    }

    private File getFile(String key) {
        // For example, a key of 5 characters whose hash is 123 maps to the file named 123_5.
        return new File(mRootDirectory, String.valueOf(key.hashCode()) + "_" + key.length());
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                DLog.v("close failed");
            }
        }
    }
}
