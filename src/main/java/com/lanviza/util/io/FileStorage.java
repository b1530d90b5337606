package com.lanviza.util.io;

import android.util.Log;

import com.lanviza.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Plain file reads and writes. Text is UTF-8; objects use Java serialisation.
 */
public final class FileStorage {

	private FileStorage() {
	}

	public static void writeBytes(String path, byte[] data) throws IOException {
		write(new File(path), data);
	}

	/**
	 * Same as writeBytes(String, byte[]), but a failure is only logged.
	 */
	public static void writeBytes(File file, byte[] data) {
		try {
			write(file, data);
		} catch (IOException e) {
			Log.e(AppConstants.TAG, "Could not write " + file, e);
		}
	}

	public static void writeString(File file, String text) throws IOException {
		write(file, text.getBytes("UTF-8"));
	}

	public static String readString(String path) throws IOException {
		return readString(new File(path));
	}

	public static String readString(File file) throws IOException {
		return new String(readBytes(file), "UTF-8");
	}

	public static byte[] readBytes(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole file is held in memory at once.
			StreamUtils.copy(in, out);
			return out.toByteArray();
		} finally {
			StreamUtils.close(in);
		}
	}

	/**
	 * Writes the object with Java serialisation; a failure is only logged.
	 */
	public static void writeObject(File file, Object object) {
		ObjectOutputStream out = null;
		try {
			// Opening the stream truncates an existing file, so a failed write leaves it empty or
			// partial.
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(object);
		} catch (IOException e) {
			Log.e(AppConstants.TAG, "Could not write " + file, e);
		} finally {
			StreamUtils.close(out);
		}
	}

	public static Object readObject(String path) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			// Wrapped so callers handle only IOException; the original stays as the cause.
			throw new IOException(e);
		} finally {
			StreamUtils.close(in);
		}
	}

	/**
	 * Deletes the file; false when it could not be deleted.
	 */
	public static boolean deleteFile(File file) {
		// A null file gives false instead of throwing.
		return file != null && file.delete();
	}

	/**
	 * Deletes a file, or a directory with everything under it.
	 */
	public static void deleteRecursively(File file) throws IOException {
		// Children go first, since File.delete() fails on a non-empty directory.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
		// A file that is already gone counts as deleted; only one that still exists and will not
		// delete throws.
		if (file.exists() && !file.delete()) {
			throw new IOException("Could not delete " + file);
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			// A failing close() is thrown too, and it replaces an exception already thrown by
			// write.
			out.close();
		}
	}
}
