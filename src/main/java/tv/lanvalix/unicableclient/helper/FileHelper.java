/*
 * Static, stateless file utilities. They give a fixed path for the report logo and list the app's
 * external downloads folder by extension. They also copy and move files, read whole or partial
 * files into strings or byte arrays, unpack zip archives while skipping entries that land outside
 * the target folder, and check names for reserved characters.
 */
package tv.lanvalix.unicableclient.helper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHelper {

	private static final String TAG = "FileHelper";

	public static File getReportLogoPath(Context context) {

		File path = context.getFilesDir();
		return new File(path, "report_logo.jpg");
	}

	/**
	 * Returns null when external storage is unavailable or the listing fails; a null filetype
	 * lists every file.
	 */
	public static File[] getDownloadFolderFiles(Context context, String filetype) {

		Filter accept = new Filter(filetype);

		File root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File[] files = null;
		if (root != null) {
			try {
				files = root.listFiles(accept);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		return files;
	}

	/**
	 * Paths are joined by plain concatenation, so inputPath and outputPath must end with a
	 * separator, e.g. "/a/" + "b.txt". Failures are only logged, and the source is deleted only
	 * after the copy finishes without an exception.
	 */
	public static void moveFile(String inputPath, String inputFile, String outputPath) {

		InputStream in = null;
		OutputStream out = null;
		try {

			File dir = new File(outputPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			in = new FileInputStream(inputPath + inputFile);
			out = new FileOutputStream(outputPath + inputFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();

			out.flush();
			out.close();

			// delete the original file
			new File(inputPath + inputFile).delete();
		} catch (FileNotFoundException fnfe1) {
			Log.e(TAG, fnfe1.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Neither stream is closed or flushed here, so the caller owns both.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {

		byte[] buffer = new byte[1024];

		int read;

		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Decodes each chunk with the platform default charset and leaves the stream open.
	 */
	public static String readFile(InputStream is) throws IOException {

		StringBuilder b = new StringBuilder();
		byte[] buffer = new byte[1024];
		int i;
		while ((i = is.read(buffer)) != -1) {
			b.append(new String(buffer, 0, i));
		}
		return b.toString();
	}

	public static byte[] readFile(String path) throws IOException {
		return readFile(new File(path), -1);
	}

	public static long fileSize(String path) throws IOException {
		return fileSize(new File(path));
	}

	public static long fileSize(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");

		try {
			return f.length();
		} finally {
			f.close();
		}
	}

	public static byte[] readFile(File file, int length) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			long longLength = f.length();
			// The cast keeps only the low 32 bits, so a size that changes under it means the file
			// is 2 GB or larger.
			int fileLength = (int) longLength;
			if (fileLength != longLength)
				throw new IOException("File size >= 2 GB");

			// A positive length is capped at the file size, e.g. 4096 on a 100-byte file reads 100
			// bytes; zero or negative reads the whole file, and readFully throws if the file ends
			// early.
			if (length > 0) {
				if (length > fileLength)
					length = fileLength;

				byte[] data = new byte[length];
				f.read(data, 0, length);
				return data;
			} else {
				byte[] data = new byte[fileLength];
				f.readFully(data);
				return data;
			}
		} finally {
			f.close();
		}
	}

	public static class Filter implements FileFilter {
		String extension;

		Filter(String filetype) {
			extension = filetype;
		}

		@Override
		public boolean accept(File file) {
			// Matches the text after the last dot exactly and case-sensitively, e.g. "txt" accepts
			// "log.txt" but not "log.TXT".
			if (extension != null)
				return getFileExtension(file.getName()).equals(extension);
			else
				return true;
		}
	}

	public static String getFileName(String filename) {
		try {
			// "a.b.txt" gives "a.b"; with no dot lastIndexOf returns -1, substring throws, and the
			// result is "".
			return filename.substring(0, filename.lastIndexOf("."));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getFileExtension(String filename) {
		try {
			// "a.b.txt" gives "txt"; with no dot the index becomes 0, so "README" comes back
			// whole.
			return filename.substring(filename.lastIndexOf(".") + 1);
		} catch (Exception e) {
			return "";
		}
	}

	public static void unzipFile(File zipPath, File outputPath) throws IOException {
		FileInputStream fis = new FileInputStream(zipPath);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		ZipEntry ze;
		int count;
		byte[] buffer = new byte[1024];
		// The trailing separator makes the prefix check exact, so an output folder "/out" does not
		// accept "/outside/x".
		String outputDir = outputPath.getCanonicalPath() + File.separator;
		try {
			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();

				// skip entries that would end up outside the output folder
				if (!new File(outputPath + File.separator + filename).getCanonicalPath().startsWith(outputDir))
					continue;

				if (ze.isDirectory()) {
					File fmd = new File(outputPath + File.separator + filename);
					fmd.mkdirs();
					continue;
				}
				// Parent folders are created for each file, since a file entry can come without
				// its folder entry.
				new File(outputPath + File.separator + filename).getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(outputPath + File.separator + filename);
				try {
					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
				} finally {
					fout.close();
				}
				zis.closeEntry();
			}
		} finally {
			zis.close();
		}
	}

	public static boolean validateFileName(String fileName) {

		// Rejects any name containing one of \ / ? : * " > < |; an empty name passes.
		final String INVALID_CHARACTERS_REGEX = "[\\\\/?:*\"><|]";
		Pattern pattern = Pattern.compile(INVALID_CHARACTERS_REGEX);
		Matcher matcher = pattern.matcher(fileName);
		return !matcher.find();
	}
}
