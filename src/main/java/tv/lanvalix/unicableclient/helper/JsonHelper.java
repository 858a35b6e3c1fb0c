/*
 * Streams lists of objects to and from indented UTF-8 JSON arrays, while subclasses supply the
 * per-object field logic. Nested lists map to nested arrays in both directions. Each element that
 * is not an array is written or read as one JSON object. Both entry points close the stream they
 * are given.
 */
package tv.lanvalix.unicableclient.helper;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class JsonHelper {

	static public abstract class Writer<T> {

		JsonWriter mWriter;

		public Writer()
		{ }

		public void writeToJsonStream(OutputStream out, List<?> dataList, Class<T> type) throws IOException {

			mWriter = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			try {
				mWriter.setIndent("  ");
				writeArray(dataList, type);
			} finally {
				mWriter.close();
				out.close();
			}
		}

		private void writeArray(List<?> list, Class<T> type) throws IOException {

			mWriter.beginArray();
			for (Object item : list) {
				// Only items whose class is exactly type are written; subclasses and other types
				// are dropped silently.
				if (item instanceof List)
					writeArray((List<?>) item, type);
				else if (item.getClass() == type)
					write(type.cast(item));
			}

			mWriter.endArray();
		}

		private void write(T item) throws IOException {

			mWriter.beginObject();
			writeObject(mWriter, item);
			mWriter.endObject();
		}

		abstract public void writeObject(JsonWriter writer, T item) throws IOException;
	}

	static public abstract class Reader<T> {

		static public interface IObjectFactory<U> {

			U getObject();
		}

		JsonReader mReader;
		IObjectFactory<T> mFactory;

		public Reader(IObjectFactory<T> factory ) {
			mFactory = factory;
		}

		public List readFromJsonStream(InputStream in) throws IOException {

			mReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			List coordinates = null;
			try {
				coordinates = readArray();
			} finally {
				mReader.close();
				in.close();
			}
			return coordinates;
		}

		private List<?> readArray() throws IOException {
			List<Object> items = new ArrayList<>();
			mReader.beginArray();
			while (mReader.hasNext()) {
				// Any element other than a nested array must be a JSON object, since read calls
				// beginObject on it.
				if (mReader.peek().equals(JsonToken.BEGIN_ARRAY))
					items.add(readArray());
				else
					items.add(read());
			}
			mReader.endArray();
			return items;
		}

		private T read() throws IOException {
			T obj = mFactory.getObject();
			if (obj != null) {

				mReader.beginObject();

				while (mReader.hasNext()) {
					String name = mReader.nextName();
					// readObject must return true only after consuming the value for name; a false
					// return skips the value, so unknown names are ignored.
					if (!readObject(mReader, name, obj))
						mReader.skipValue();
				}
				mReader.endObject();
			}
			return obj;
		}
		abstract public boolean readObject(JsonReader reader, String name, T obj) throws IOException;
	}
}
