/*
 * Holds the app's product catalogue as a process-wide singleton and tracks each product's purchase
 * and download state. The constructor builds one Product per entry of a bundled plist, then
 * restores saved status and prices from status.plist in the app's files folder. A download runs in
 * stages: a Volley POST returns the file URL, a DownloadTask saves the zip, and an UnzipTask
 * extracts it; each stage moves the product through DownloadStatus values. Each status change
 * reaches observers through Observable objects. Whole-model changes go out as a local
 * "PRODUCT_UPDATE" broadcast followed by saveStatus. Per-language bookshelves are rank
 * dictionaries kept in bookshelves.plist; they are loaded lazily and written only by the save
 * methods.
 */
package be.quaberia.tintinbooks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import web.UrlConfig;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inner Product objects reach the singleton's context, screenWidth and bookshelf state, so every
 * Product belongs to the one instance built by getInstance.
 */
public class ProductModel {

	/**
	 * Each constant's code is what toString returns, and it is compared with the "language"
	 * preference, with plist "language" fields and with locale keys, so the code strings must stay
	 * as they are.
	 */
	public enum Language {
		FR("fr"),
		EN("en"),
		NL("nl"),
		JA("ja"),
		ES("es"),
		DA("da"),
		DE("de"),
		ZH("zh"),
		UNKNOWN("");

		private String code;

		Language(String code) {
			this.code = code;
		}
		
		/**
		 * Scans the constants in order and compares the code, not the constant name; any code that
		 * matches none of them gives UNKNOWN, never null.
		 */
		public static Language fromCode(String code) {
			for (Language l : Language.values()) {
				if (l.toString().equals(code)) {
					return l;
				}
			}
			return Language.UNKNOWN;
		}

		public String toString() {
			return this.code;
		}
	}
	/**
	 * The constant's private name field, not its Java name, is what fromName compares.
	 */
	public enum ProductCategory {
		ALBUMS("TINTIN"),
		BOOKS("JO_ET_ZETTE"),
		VIDEOS("QUICK_ET_FLUPKE"),
		UNKNOWN("");

		private String name;

		ProductCategory(String name) {
			this.name = name;
		}
		
		/**
		 * A name matching no constant gives UNKNOWN.
		 */
		public static ProductCategory fromName(String name) {
			for (ProductCategory cat : ProductCategory.values()) {
				if (cat.name.equals(name)) {
					return cat;
				}
			}
			return ProductCategory.UNKNOWN;
		}
	}

	/**
	 * The code strings are matched against the plist "type" value; a product's type decides which
	 * fields the constructor fills and which bookshelf and download paths apply.
	 */
	public enum ProductType {
		GIFT("0"),
		ALBUM("1"),
		COLLECTION("2"),
		UNKNOWN("10"),
		VIDEO("11");

		private String code;

		ProductType(String code) {
			this.code = code;
		}

		/**
		 * A plist type that matches no code falls back to UNKNOWN, so such products keep all their
		 * default fields.
		 */
		public static ProductType fromCode(String code) {
			for (ProductType t : ProductType.values()) {
				if (t.toString().equals(code)) {
					return t;
				}
			}
			return ProductType.UNKNOWN;
		}

		public String toString() {
			return this.code;
		}
	}

	/**
	 * Each tier pairs a code (the plist "priceTier" value) with a store product id, a fallback
	 * price text and a default price in micro-units: 3990000 micros is 3.99 for the "3,99 €" text.
	 * Enum constants are global, so the mutable fields below are shared by every product on the
	 * same tier.
	 */
	public enum PriceTier {
		TINTIN_NORMAL("1", "01fr", "3,99 €", "", 3990000, "EUR"),
		TINTIN_PLUS("2", "01en", "4,99 €", "", 4990000, "EUR"),
		TINTIN_ALL("3", "00afr", "64,99 €", "", 64990000, "EUR"),
		JO_ET_ZETTE__ALL("4", "105fr", "14,99 €", "", 14990000, "EUR"),
		QUICK_ET_FLUPKE__ALL("5", "212fr", "29,99 €", "", 29990000, "EUR"),
		TINTIN_NEW("6", "24fr", "7,99 €", "", 7990000, "EUR"),
		TINTIN_ALL_EN("7", "00aen", "64,99 €", "", 64990000, "EUR"),
		TINTIN_BOOK_999("8", "300fr", "9,99 €", "", 9990000, "EUR"),
		TINTIN_BOOK_899("9", "301fr", "8,99 €", "", 8990000, "EUR"),
		VIDEO_099("10", "702", "0,99 €", "", 990000, "EUR"),
		VIDEO_199("11", "703", "1,99 €", "", 1990000, "EUR"),
		CARTOONS("12", "700", "29,99 €", "", 29990000, "EUR"),

		UNKNOWN("", "", "", "", 0, "");

		private final String code;
		private final String productId;
		private final String priceText;
		/**
		 * Starts empty and is filled only through setLabel; updatePrices copies it into
		 * Product.price, so until it is set every product there gets an empty price.
		 */
		private String label;
		private final long defaultPriceMicros;
		/**
		 * Starts equal to defaultPriceMicros and is replaced through setCurrentPriceMicros;
		 * updatePrices reads it.
		 */
		private long currentPriceMicros;
		private String currency;

		PriceTier(String code, String productId, String priceText, String label, long defaultPriceMicros, String currency) {
			this.code = code;
			this.productId = productId;
			this.priceText = priceText;
			this.label = label;
			this.defaultPriceMicros = defaultPriceMicros;
			this.currentPriceMicros = defaultPriceMicros;
			this.currency = currency;
		}

		/**
		 * Unlike fromCode, an unmatched id gives null here, so callers must check for it.
		 */
		public static PriceTier fromProductId(String productId) {
			for (PriceTier t : PriceTier.values()) {
				if (t.getProductId().equals(productId)) {
					return t;
				}
			}
			return null;
		}

		/**
		 * Used by the constructor on the plist "priceTier" string; an unmatched code gives
		 * UNKNOWN.
		 */
		public static PriceTier fromCode(String code) {
			for (PriceTier t : PriceTier.values()) {
				if (t.getCode().equals(code)) {
					return t;
				}
			}
			return PriceTier.UNKNOWN;
		}

		public String getCode() {
			return code;
		}

		public String getCurrency() {
			return currency;
		}

		/**
		 * Always returns the fixed "EUR" regardless of the currency field; the constructor uses it
		 * as the fallback when status.plist has no currencyCode.
		 */
		public String getCurrencyCode() {
			return "EUR";
		}

		public String getPriceText() {
			return priceText;
		}

		public long getDefaultPriceMicros() {
			return defaultPriceMicros;
		}

		public String getProductId() {
			return productId;
		}

		public String getLabel() {
			return label;
		}

		public long getCurrentPriceMicros() {
			return currentPriceMicros;
		}

		public void setCurrency(String currency) {
			this.currency = currency;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public void setCurrentPriceMicros(long priceMicros) {
			this.currentPriceMicros = priceMicros;
		}
	}

	/**
	 * A normal download goes NOT_BOUGHT or BOUGHT, then PREPARING_DOWNLOAD, DOWLOADING,
	 * PREPARING_DOWNLOAD, UNZIPPING and finally DOWLOADED; every failure path in this file sets
	 * BOUGHT again.
	 */
	public enum DownloadStatus {
		NOT_BOUGHT,
		BUYING,
		BOUGHT,
		PREPARING_DOWNLOAD,
		DOWLOADING,
		CANCEL_DOWLOAD,
		UNZIPPING,
		DOWLOADED }

	/**
	 * Inner (non-static) class: reaches context, screenWidth and the model's bookshelf and
	 * purchase methods through ProductModel.this.
	 */
	public class Product {
		public String identifier = "";
		public String title = "";
		public String description = "";
		public String idInDB = "";
		public int realNbPages = 0;
		public String year = "";
		public int coverResId = 0;
		public String nbPages = "";
		public PriceTier priceTier = PriceTier.UNKNOWN;
		public Language language = Language.UNKNOWN;
		public ProductType type = ProductType.UNKNOWN;
		public String details1 = "";
		public String details2 = "";
		public boolean available = true;
		public boolean hasLocales = false;
		/**
		 * Per-language dictionaries, keyed by language code, with optional "title", "description"
		 * and "details*" entries; null whenever hasLocales is false.
		 */
		public NSDictionary locales = null;

		// status
		public DownloadProgress progress = new DownloadProgress();
		public StatusObservable statusObservable = new StatusObservable();
		/**
		 * Only setStatusAndNotify, updateStatusFromHash, removeFiles and purchase write this
		 * field; readers go through getStatus or read it within ProductModel.
		 */
		private DownloadStatus status = DownloadStatus.NOT_BOUGHT;
		public String price = "";
		/**
		 * Micro-units as in PriceTier; filled from status.plist or the tier default, then synced
		 * by updatePrices.
		 */
		public long priceMicros = 0;
		public int commentCount = 0;
		public float note = 0.0f;
		public String version = "";
		public int lastPageRead = 0;
		public String weight = "";
		public String lastVersion = "";
		public String currencyCode = "EUR";

		/**
		 * Non-null only between startDownload and the end or cancellation of the download; an
		 * AsyncTask can run once, so each download builds a new one.
		 */
		private DownloadTask downloadTask;

		/**
		 * Extracts the downloaded zip on a background thread. It is started from
		 * DownloadTask.onPostExecute with {zip path, target folder}, and it always deletes the
		 * zip, whether extraction worked or not.
		 */
		private class UnzipTask extends AsyncTask {

			/**
			 * Runs on the thread that creates it, so the status reaches UNZIPPING before the
			 * background work begins.
			 */
			public UnzipTask() {
				setStatus(DownloadStatus.UNZIPPING);
			}

			@Override
			protected String doInBackground(Object[] objects) {

				byte[] buffer = new byte[1024];
				// The cast works because execute is given a String[], which becomes the params
				// array itself.
				String zipFile = ((String[])objects)[0];
				String location = ((String[])objects)[1];
				Log.e("Unzip", "zipFile: "+zipFile+" TO: "+location);
				// Later paths are built by concatenation, so the target folder needs a trailing
				// separator.
				if (!location.endsWith("/")) {
					location += "/";
				}


				try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), buffer.length))) {
					// The trailing separator keeps a sibling folder that shares the prefix from
					// passing the check below: with location /x/files, the entry "../a" resolves
					// to /x/a and is skipped, and a folder /x/files2 would not match "/x/files/".
					String canonicalLocation = new File(location).getCanonicalPath() + File.separator;
					ZipEntry ze;
					while ((ze = zis.getNextEntry()) != null) {
						// Entry names come from the archive: skip those that resolve outside the target directory.
						File newFile = new File(location, ze.getName());
						if (newFile.getCanonicalPath().startsWith(canonicalLocation)) {

							if (ze.isDirectory()) {
								if (!newFile.isDirectory()) {
									newFile.mkdirs();
								}
							} else {
								// This statement ensures the path exists. If it exists,
								// the call just does nothing.
								File parent = newFile.getParentFile();
								if (parent != null && !parent.isDirectory()) {
									parent.mkdirs();
								}
								// Opened with append false, so a file already there from an
								// earlier extraction is overwritten, not extended.
								FileOutputStream fos = new FileOutputStream(newFile, false);
								try (BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length)) {
									int len;
									while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
										bos.write(buffer, 0, len);
									}
									// Reads the current entry to its end; the next getNextEntry
									// call moves on to the following entry.
									zis.closeEntry();
								}
							}
						}
					}
				} catch (Exception e) {
					Log.e("unzip", "Unzip exception", e);
					// Any non-null return marks failure for onPostExecute; the message itself is
					// only logged.
					return e.toString();
				} finally {
					// Runs on success and on failure alike: the size is read before the zip is
					// deleted, and weight is written from the background thread.
					File zip = new File(zipFile);
					long fileSize = zip.length();
					// fileSize / 1000000 is long division, so the value is truncated before
					// Math.round: 23,456,789 bytes gives "23", and anything under 1,000,000 bytes
					// gives "0".
					weight = String.valueOf(Math.round(fileSize / 1000000));
					zip.delete();
					Log.i("unzip", "Finally");
				}
				return null;
			}

			/**
			 * Runs on the main thread. A failure shows an alert and returns the product to BOUGHT
			 * without saving; success sets DOWLOADED, which shelves the product and writes
			 * status.plist.
			 */
			protected void onPostExecute(Object errorMessage) {
				if (errorMessage != null) {
					Alerter alerter = new Alerter(context);
					alerter.showResources(R.string.download_finished_title, R.string.error_download, 0, Alerter.AlertStyle.ERROR);
					setStatus(DownloadStatus.BOUGHT);
				}
				else {
					setStatusAndNotify(DownloadStatus.DOWLOADED, true);
				}
			}
		}


		/**
		 * Streams the file at the server-given URL into filesDir/identifier.zip, holding a partial
		 * wake lock for the whole run, and hands over to UnzipTask when it succeeds.
		 */
		private class DownloadTask extends AsyncTask {

			InputStream input = null;
			private PowerManager.WakeLock wakeLock;
			/**
			 * Both paths are fixed when the task is built; UnzipTask later gets the same zip path
			 * and the files folder as its target.
			 */
			String zipFile = context.getFilesDir()+"/"+identifier + ".zip";
			String filesDir = String.valueOf(context.getFilesDir());
			public DownloadTask() {

			}


			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// take CPU lock to prevent CPU from going off if the user
				// presses the power button during download
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						getClass().getName());
				wakeLock.acquire();
			}

			/**
			 * publishProgress is called with an Integer[], so the raw Object[] received here is
			 * that Integer[] and the cast holds.
			 */
			@Override
			protected void onProgressUpdate(Object[] values) {
				updateProgress((Integer[])values);
			}

			/**
			 * Forwards the percentage to DownloadProgress, which notifies observers on the main
			 * thread.
			 */
			protected void updateProgress(Integer... values) {
				super.onProgressUpdate(values);
				progress.setProgress(values[0]);
			}

			/**
			 * Only reached when the task was not cancelled; a null result means the zip was fully
			 * written.
			 */
			protected void onPostExecute(Object result) {
				String error = (String)(result);
				Log.d("ProductModel", "onPostExecute");
				wakeLock.release();
				if (error != null) {
					Alerter alerter = new Alerter(context);
					alerter.showResources(R.string.download_finished_title, R.string.error_download, 0, Alerter.AlertStyle.ERROR);

					setStatus(DownloadStatus.BOUGHT);
				}
				else
				{
					// Observers see PREPARING_DOWNLOAD first, then UNZIPPING as soon as the
					// UnzipTask constructor runs on the next line.
					setStatus(DownloadStatus.PREPARING_DOWNLOAD);
					UnzipTask unzip = new UnzipTask();
					// The two strings arrive as the params array that UnzipTask.doInBackground
					// casts back.
					unzip.execute(new String[]{zipFile, filesDir});
				}

				// The task has already finished, so this mainly clears downloadTask; the next
				// download then builds a fresh task.
				cancelDownload();
			}

			/**
			 * Replaces onPostExecute whenever cancel was called, including the early return from
			 * the read loop, so no unzip follows.
			 */
			@Override
			protected void onCancelled() {
				Log.i("downloadTask", "onCancelled " + isCancelled());
				// a task cancelled before it ran holds no wake lock
				if (wakeLock != null) {
					wakeLock.release();
				}
				setStatus(DownloadStatus.BOUGHT);
			}

			/**
			 * Returns null on success or cancellation and an error text otherwise; the finally
			 * block closes both streams and disconnects on every path.
			 */
			protected String downloadFile(String... sUrl) {

				InputStream input = null;
				OutputStream output = null;
				HttpURLConnection connection = null;

				try {
					URL url = new URL(sUrl[0]);
					Log.i("url", String.valueOf(url));
					connection = (HttpURLConnection) url.openConnection();
					connection.connect();

					// expect HTTP 200 OK, so we don't mistakenly save error report
					// instead of the file
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return "Server returned HTTP " + connection.getResponseCode()
								+ " " + connection.getResponseMessage();
					}

					// this will be useful to display download percentage
					// might be -1: server did not report the length
					int fileLength = connection.getContentLength();

					// download the file
					input = connection.getInputStream();
					// Creates or truncates the zip path fixed in the field initializer.
					output = new FileOutputStream(zipFile);

					byte data[] = new byte[4096];
					long total = 0;
					int count;
					// Checks isCancelled once per 4096-byte read, so cancel(true) stops the copy
					// within one block.
					while ((count = input.read(data)) != -1) {
						// allow canceling
						if (isCancelled()) {
							// Returns null like success does; the task is cancelled, so AsyncTask
							// calls onCancelled and onPostExecute never runs.
							input.close();
							return null;
						}
						total += count;
						// publishing the progress....
						if (fileLength > 0) { // only if total length is known
							// total is a long, so the product cannot overflow: 2,048,000 of
							// 4,096,000 bytes gives 204,800,000 / 4,096,000 = 50.
							publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
						}
						output.write(data, 0, count);
					}
				} catch (Exception e) {
					// Covers bad URLs, network and file errors; the text makes onPostExecute show
					// the error alert.
					return e.toString();
				} finally {
					// Close failures are ignored, so they never replace a success or an earlier
					// error result.
					try {
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					} catch (IOException ignored) {
					}

					if (connection != null)
						connection.disconnect();
				}
				return null;
			}

			@Override
			protected String doInBackground(Object[] params) {
				return downloadFile((String[]) params);
			}
		}

		/**
		 * Reports download percentage to observers; the payload map tells them which product and
		 * which property changed.
		 */
		public class DownloadProgress extends Observable {
			public int progress;
			public void setProgress(int progress) {
				this.progress = progress;
				// java.util.Observable only notifies observers after setChanged, so leaving this
				// out would silence every update.
				this.setChanged();
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("identifier", identifier);
				info.put("property", "downloadProgress");
				info.put("percentDownload", String.valueOf(progress));
				notifyObservers(info);
			}
		}

		/**
		 * Sends a payload that carries only the identifier and "status"; observers must read the
		 * new value through getStatus.
		 */
		public class StatusObservable extends Observable {
			public void notifyStatusChanged() {
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("identifier", identifier);
				info.put("property", "status");
				this.setChanged();
				notifyObservers(info);
			}
		}

		/**
		 * Shelves this product for its own language, or for each of its locales when it has some.
		 */
		public void addToBookshelf() {
			ProductModel.this.addToBookshelf(identifier, language);
		}

		/**
		 * Starts the full chain: URL request, download, unzip.
		 */
		public void download() {
			startDownload();
		}

		/**
		 * Hex MD5 of identifier + fixed key + identifier. status.plist stores this string instead
		 * of a plain "bought" flag, and updateStatusFromHash compares against it.
		 */
		private String getBoughtHash() {
			String hash = "";
			String key = "23!/FrAnChU/07!";
			String stringToHash = identifier + key + identifier;
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(stringToHash.getBytes());

				byte byteData[] = md.digest();

				//convert the byte to hex format
				StringBuilder sb = new StringBuilder();
				// Each byte becomes two hex digits; a leading "0" is added below 0x10, so 0x0a
				// gives "0a" and the result is always 32 characters.
				for (int i = 0; i < byteData.length; i++) {
					if ((byteData[i] & 0xff) < 0x10) sb.append("0");
					sb.append(Integer.toHexString(byteData[i] & 0xff));
				}

				hash = sb.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return hash;
		}

		/**
		 * Same scheme as getBoughtHash with another key, so the two hashes of one product differ
		 * and can be told apart.
		 */
		private String getDownloadedHash() {
			String hash = "";
			String key = "23!/morMentyn/07!";
			String stringToHash = identifier + key + identifier;
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(stringToHash.getBytes());

				byte byteData[] = md.digest();

				//convert the byte to hex format
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < byteData.length; i++) {
					if ((byteData[i] & 0xff) < 0x10) sb.append("0");
					sb.append(Integer.toHexString(byteData[i] & 0xff));
				}

				hash = sb.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return hash;
		}

		
 		/**
 		 * Does not save to disk; only setStatusAndNotify with true does.
 		 */
 		public void setStatus(DownloadStatus status)
		{
			setStatusAndNotify(status, false);
		}

		/**
		 * Collections and single products are handled differently. A collection takes any status
		 * as given and expands BOUGHT through purchase, but that branch never calls saveStatus;
		 * persistence comes from purchase via notifyUpdate.
		 */
		public void setStatusAndNotify(DownloadStatus status, Boolean saveStatus) {
			// purchase(identifier) sets every member of the bundle to BOUGHT, and then sets this
			// collection's field directly, so this branch is not entered again.
			if (type == ProductType.COLLECTION) {
				this.status = status;
				if (status == DownloadStatus.BOUGHT) {
					ProductModel.this.purchase(identifier);
				}
				statusObservable.notifyStatusChanged();
			}
			else {

				if (status == DownloadStatus.BOUGHT) {
					// BOUGHT never downgrades a product that is already DOWLOADED, so a repeated
					// purchase or restore keeps its files marked as present.
					if (this.status != DownloadStatus.DOWLOADED) {
						this.status = status;
					}

					addToBookshelf();
				} else {
					this.status = status;
					if (status == DownloadStatus.DOWLOADED) {
						addToBookshelf();
					}
				}

				statusObservable.notifyStatusChanged();

				// Only the successful unzip passes true here; other callers rely on notifyUpdate
				// or later saves.
				if (saveStatus) {
					ProductModel.this.saveStatus();
				}
			}
		}
		
		/**
		 * Any string matching neither hash, including the "0" stored for NOT_BOUGHT, gives
		 * NOT_BOUGHT; no observers are notified.
		 */
		public void updateStatusFromHash(String hash) {
			if (hash.equals(getBoughtHash())) {
				status = DownloadStatus.BOUGHT;
			} else if (hash.equals(getDownloadedHash())) {
				status = DownloadStatus.DOWLOADED;
			} else {
				status = DownloadStatus.NOT_BOUGHT;
			}
		}

		/**
		 * Every state other than NOT_BOUGHT and DOWLOADED, such as DOWLOADING or UNZIPPING, is
		 * saved as the bought hash, so a restart mid-download restores BOUGHT.
		 */
		public String getStatusHash() {
			if (status == DownloadStatus.NOT_BOUGHT) {
				return "0";
			} else if (status == DownloadStatus.DOWLOADED) {
				return this.getDownloadedHash();
			} else {
				return this.getBoughtHash();
			}
		}

		/**
		 * Deletes the direct entries of filesDir/identifier and resets the product to BOUGHT; the
		 * folder itself stays.
		 */
		public void removeFiles() {
			String dirPath = context.getFilesDir() + "/"+identifier;
			File dir = new File(dirPath);
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (String aChildren : children) {
					new File(dir, aChildren).delete();
				}
			}
			weight = "";
			version = "";
			// Set directly, without setStatus, so no per-product observer event fires; the
			// broadcast from notifyUpdate below is the only signal, and it also saves status.
			status = DownloadStatus.BOUGHT;

			ProductModel.this.notifyUpdate();
		}

		/**
		 * Cancelling the task makes it finish through onCancelled, which releases the wake lock
		 * and sets BOUGHT.
		 */
		public void cancelDownload() {
			if (downloadTask != null) {
				downloadTask.cancel(true);
				downloadTask = null;
			}
		}

		/**
		 * The localized value comes from locales under the current "language" preference and falls
		 * back to the plain field when that language or key is missing; the same pattern repeats
		 * for the description and both details getters.
		 */
		public String getTitle() {
			String title = this.title;
			if (hasLocales){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String currentLanguage = prefs.getString("language", null);
				if (locales.get(currentLanguage) != null) {
					title = ((NSDictionary) locales.get(currentLanguage)).get("title") != null ? ((NSDictionary) locales.get(currentLanguage)).get("title").toString():title;
				}

			}
			return title;
		}

		public String getDescription() {
			String description = this.description;
			if (hasLocales){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String currentLanguage = prefs.getString("language", null);
				if (locales.get(currentLanguage) != null) {
					description = ((NSDictionary) locales.get(currentLanguage)).get("description") != null ? ((NSDictionary) locales.get(currentLanguage)).get("description").toString():description;
				}

			}
			return description;
		}

		public String getDetails1() {
			String details1 = this.details1;
			if (hasLocales){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String currentLanguage = prefs.getString("language", null);
				if (locales.get(currentLanguage) != null) {
					details1 = ((NSDictionary) locales.get(currentLanguage)).get("details1") != null ? ((NSDictionary) locales.get(currentLanguage)).get("details1").toString():details1;
				}

			}
			return details1;
		}

		public String getDetails2() {
			String details2 = this.details2;
			if (hasLocales){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String currentLanguage = prefs.getString("language", null);
				if (locales.get(currentLanguage) != null) {
					details2 = ((NSDictionary) locales.get(currentLanguage)).get("details2") != null ? ((NSDictionary) locales.get(currentLanguage)).get("details2").toString():details2;
				}

			}
			return details2;
		}

		/**
		 * With locales, the drawable name gets the language code appended: identifier "702" and
		 * language "fr" give "cover_702fr". getIdentifier returns 0 when no drawable has that
		 * name. This getter ignores the coverResId field.
		 */
		public int getCoverResId() {
			if (hasLocales){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String currentLanguage = prefs.getString("language", null);
				return context.getResources().getIdentifier("cover_"+this.identifier+currentLanguage, "drawable", context.getPackageName());
			}
				return context.getResources().getIdentifier("cover_"+this.identifier, "drawable", context.getPackageName());
		}

		public DownloadStatus getStatus() {
			return status;
		}
	
		
		/**
		 * Any earlier download is cancelled first. The task is built now but only executed once
		 * the POST returns a URL, so a failed request leaves it unexecuted before cancelDownload
		 * clears it.
		 */
		private void startDownload() {
			cancelDownload();
			downloadTask = new DownloadTask();
			setStatus(DownloadStatus.PREPARING_DOWNLOAD);
			
		    // A new Volley queue is created on each call; its callbacks arrive on the main thread,
		    // so the AsyncTask can be started from there.
		    RequestQueue mRequestQueue = Volley.newRequestQueue(context);
			String url = UrlConfig.getDownloadUrl();


		    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
		            new Response.Listener<String>() {
		                @Override
		                public void onResponse(String response) {
		                    // response
		                	String url = "";
							// A reply that is not JSON or lacks "url" leaves url empty, which
							// takes the error branch below.
							try {
								JSONObject jObject = new JSONObject(response);
								url = jObject.getString("url");
								Log.d("UR", url);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// downloadTask is read when the reply arrives, so it runs whichever
							// task the field holds at that moment.
							if (!Objects.equals(url, "")){
		                	    setStatus(DownloadStatus.DOWLOADING);
		                	    downloadTask.execute(new String[]{url});
		                    }else{
								// The error branch returns the product to BOUGHT, then cancels and
								// clears the unexecuted task.
								Alerter alerter = new Alerter(context);
								alerter.showResources(R.string.download_finished_title, R.string.error_download, 0, Alerter.AlertStyle.ERROR);

		                	    setStatus(DownloadStatus.BOUGHT);
		                	    cancelDownload();
	                    }
		                }
		            },
		            new Response.ErrorListener() {
		                @Override
		                public void onErrorResponse(VolleyError error) {
		                	Log.i("getURL", String.valueOf(error.getMessage()));
							Alerter alerter = new Alerter(context);
							alerter.showResources(R.string.download_finished_title, R.string.error_download, 0, Alerter.AlertStyle.ERROR);
		            	    setStatus(DownloadStatus.BOUGHT);
		            	    cancelDownload();
		                }
		            }
		    ) {
		 
		     // Form fields for the POST; Volley calls this when it encodes the body.
		     @Override
		     protected Map<String, String> getParams()
		     {  
		    	 Map<String, String>  params = new HashMap<>();
					params.put("udid", "");

					params.put("productID", identifier);
					params.put("ios", Build.VERSION.RELEASE);
					params.put("model", Build.MANUFACTURER + ":" + Build.MODEL);
					UserAccount userAccount = UserAccount.getInstance(context);
					params.put("userID", userAccount.getUserId());

					// Only albums choose a size from the screen; every other type asks for
					// identifier/identifier.zip.
					if (type == ProductType.ALBUM) {
						// screenWidth is the longer screen edge: 1024 or less gives "768x1024",
						// 1280 gives "1152x1536", and 2048 gives "1536x2048", because the second
						// test overrides the first above 1536.
						String dimensions = screenWidth > 1024 ? "1152x1536" : "768x1024";
						dimensions = screenWidth > 1536 ? "1536x2048" : dimensions;
						params.put("filename", identifier + "/" + dimensions + ".zip");
					}
					else {
						params.put("filename", identifier + "/" + identifier + ".zip");
					}
					params.put("receipt", "");
					params.put("bundle", "1.6.1");
		    	 
		    	 Log.i("getURL", String.valueOf(params));
		    	 
		         return params;  
		     }

		 
		    };  
		      
		    // Add the request to the RequestQueue.
		    mRequestQueue.add(postRequest);
	   }
	}

	/**
	 * Keyed by product identifier; the linked map keeps the order products were read from the
	 * plist, and every scan below follows that order.
	 */
	private final HashMap products = new LinkedHashMap();
	/**
	 * Created once by getInstance and kept for the life of the process, along with the first
	 * context passed in.
	 */
	private static ProductModel instance = null;
	private Context context;
	private Language language = Language.UNKNOWN;
	/**
	 * Null until first needed. Maps language code to a dictionary of productId to {"rank": n}. The
	 * in-memory copy is changed freely and written only by saveBookshelf and saveBookshelves.
	 */
	private NSDictionary bookshelves;
	/**
	 * Longest side in pixels, so portrait and landscape give the same value; only the album
	 * download size uses it.
	 */
	private float screenWidth;

	/**
	 * Builds the model on the first call only; later calls return the same instance whatever
	 * context they pass.
	 */
	public static ProductModel getInstance(Context context) {
		if (ProductModel.instance == null) {
			Log.i("ProductModel", "init");
			ProductModel.instance = new ProductModel(context);
		}
		return ProductModel.instance;
	}
	
	/**
	 * Loads the shelves on first use. A language with no shelf gets an empty one registered in
	 * memory, so callers can fill it in place.
	 */
	private NSDictionary getBookshelf(Language language) {
		if (bookshelves == null) {
			loadBookshelves();
		}
		NSDictionary bookshelf = (NSDictionary) bookshelves.get(language.toString());
		if (bookshelf == null) {
			bookshelf = new NSDictionary();
			bookshelves.put(language.toString(),bookshelf);
		}
		return bookshelf;
		
	}

	/**
	 * A missing or unreadable file yields an empty dictionary rather than an error, so a first
	 * launch and a corrupt file look the same.
	 */
	public void loadBookshelves() {
		NSDictionary bookshelves;
		try
		{
			String filesDir = String.valueOf(context.getFilesDir());
			File bookshelvesFile = new File(filesDir,"bookshelves.plist");
			if (!bookshelvesFile.isFile()) {
				bookshelves = new NSDictionary();
				Log.i("ProductModel", "no bookshelf (FIRST LAUNCH)");
			}
			else {
				bookshelves = (NSDictionary) PropertyListParser.parse(bookshelvesFile);
			}

		}
		catch (Exception e)
		{
			bookshelves = new NSDictionary();
			Log.i("ProductModel", "Exception:"+e);
		}

		this.bookshelves = bookshelves;
	}
	
	
	/**
	 * Fixes the language, builds every Product from the bundled plist, and overlays saved status;
	 * screenWidth is set last, so nothing here may depend on it.
	 */
	private ProductModel(Context context) {
		if (this.products.size() > 0) {
			Log.i("ProductModel", "ERROR : already initialized");
			return;
		}

		this.context = context;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String langCode = prefs.getString("language",null);
		
		// On a first launch the system language picks the enum; languages outside the eight
		// supported fall back to EN, and the choice is saved for later launches and for the
		// Product getters.
		if (langCode == null) {
			String systemLang = Locale.getDefault().getLanguage();
			switch (systemLang) {
				case "fr": this.language = Language.FR; break;
				case "en": this.language = Language.EN; break;
				case "nl": this.language = Language.NL; break;
				case "ja": this.language = Language.JA; break;
				case "es": this.language = Language.ES; break;
				case "da": this.language = Language.DA; break;
				case "de": this.language = Language.DE; break;
				case "zh": this.language = Language.ZH; break;
				default: this.language = Language.EN; break;
			}
			langCode = this.language.toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("language", langCode);
			editor.apply();
		}
		else {
			this.language = Language.fromCode(langCode);
		}

		NSDictionary productsPlist;
		// The bundled product list is required: failing to read it stops construction with a
		// RuntimeException.
		try (InputStream is = context.getResources().openRawResource(R.raw.readerprods)) {
			productsPlist = (NSDictionary) PropertyListParser.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to read products file");
		}
		
		NSDictionary statusPlist;

		String filesDir = String.valueOf(context.getFilesDir());
		File statusFile = new File(filesDir,"status.plist");
		// A missing or unparsable status file only means no saved state, so every product starts
		// from defaults.
		if (!statusFile.isFile()) {
			statusPlist = new NSDictionary();
			Log.i("ProductModel", "no statusFile (FIRST LAUNCH)");
		}
		else {
			try {
				statusPlist = (NSDictionary) PropertyListParser.parse(statusFile);
			} catch (Exception e) {
				e.printStackTrace();
				statusPlist = new NSDictionary();
			}
		}
		
		// Keys are product identifiers; each value holds that product's backend fields.
		for (String productID : productsPlist.allKeys()) {
			NSDictionary pp = (NSDictionary) productsPlist.get(productID);
			Product product = new Product();
			product.identifier = productID;
			
			// backend data
			product.type = (pp.get("type") != null) ? ProductType.fromCode(pp.get("type").toString()) : ProductType.UNKNOWN;

			// Cover lookup uses the "cover_" prefix for these three types and "gift_" for gifts;
			// getIdentifier returns 0 when no drawable has that name.
			if (product.type == ProductType.ALBUM || product.type == ProductType.COLLECTION || product.type == ProductType.VIDEO) {
				String resIdName = "cover_" + productID;
				product.coverResId = context.getResources().getIdentifier(resIdName, "drawable", context.getPackageName());
			}
			else if (product.type == ProductType.GIFT) {
				String resIdName = "gift_" + productID;
				product.coverResId = context.getResources().getIdentifier(resIdName, "drawable", context.getPackageName());
			}

			// Only these three types get catalogue fields and saved status; gifts and unknown
			// types keep defaults, stay NOT_BOUGHT, and are saved as "0".
			if (product.type == ProductType.ALBUM || product.type == ProductType.COLLECTION || product.type == ProductType.VIDEO) {
				product.title = (pp.get("title") != null) ? pp.get("title").toString() : "";
				product.idInDB = (pp.get("idInDB") != null) ? pp.get("idInDB").toString() : "";
				product.language = (pp.get("language") != null) ? Language.fromCode(pp.get("language").toString()) : Language.UNKNOWN;
				product.priceTier = (pp.get("priceTier") != null) ? PriceTier.fromCode(pp.get("priceTier").toString()) : PriceTier.UNKNOWN;
				product.description = (pp.get("description") != null) ? pp.get("description").toString() : "";
				product.nbPages = (pp.get("nbPages") != null) ? pp.get("nbPages").toString() : "";
				product.realNbPages = toInt(pp.get("realNbPages"));
				product.year = (pp.get("year") != null) ? pp.get("year").toString() : "";

				// hasLocales and locales are set together, so locales is non-null exactly when
				// hasLocales is true.
				product.hasLocales = pp.get("locales") != null;
				product.locales = (pp.get("locales") != null) ? (NSDictionary) pp.get("locales") : null;

				// display data
				int stringId = context.getResources().getIdentifier("prod_language_" + product.language, "string", context.getPackageName());
				// Album detail lines are built from localized labels plus the plist year and page
				// count; other types keep empty details unless locales override them.
				if (product.type == ProductType.ALBUM) {
					product.details1 = context.getString(R.string.text) + " " + context.getString(stringId);
					product.details2 = context.getString(R.string.drawing) + " " + product.year + " - " + context.getString(R.string.pages) + " " + product.nbPages;
				}

				// Products without saved state use an empty dictionary, so every lookup below
				// takes its default.
				NSDictionary st = (NSDictionary) statusPlist.get(productID);
				if (st == null) {
					st = new NSDictionary();
				}
				
				// The saved hash is checked against this product's own hashes, so it only gives
				// BOUGHT or DOWLOADED for the identifier it was made for.
				if (st.get("status") != null) {
					product.updateStatusFromHash(st.get("status").toString());
				}
				
				product.commentCount = 0;
				product.note = 0.0f;
				// Saved store prices win over the tier defaults; updatePrices later replaces them
				// with the tier's current values when they differ.
				product.price = (st.get("price") != null) ? st.get("price").toString() : product.priceTier.getPriceText();
				// Read through toInt, so a saved value that does not parse as an int becomes 0
				// instead of the tier default.
				product.priceMicros = (st.get("price_micros") != null) ? toInt(st.get("price_micros")) : product.priceTier.getDefaultPriceMicros();
				product.currencyCode = (st.get("currencyCode") != null) ? st.get("currencyCode").toString() : product.priceTier.getCurrencyCode();
				product.lastPageRead = toInt(st.get("lastPageRead"));
				if (st.get("weight") != null) {
					product.weight = st.get("weight").toString();
				}
				if (st.get("version") != null) {
					product.version = st.get("version").toString();
				}
				// Identifiers in this list stay in the catalogue but are flagged not available.
				List<String> release = Arrays.asList("19es","20es","21es","22es","23es","03zh","04zh","05zh","06zh","07zh","08zh","09zh","10zh","11zh","12zh","13zh","14zh","15zh","16zh","17zh","18zh","19zh","20zh","21zh","22zh","23zh");
				if (release.contains(productID)) {
					product.available = false;
				}
			}

			this.products.put(productID, product);
		}
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
		Log.i("ProductModel", "screenWidth:"+screenWidth+" density:"+density);
	}

	/**
	 * Turns a plist value into an int through its string form; null or unparsable values give 0.
	 */
	private int toInt(NSObject v) {
		if (v != null) {
			try {
				return Integer.parseInt(v.toString());
			} catch (Exception e) {
				return 0;
			}
		}
		else {
			return 0;
		}
	}

	/**
	 * Returns identifiers of one type in catalogue order, whatever their status.
	 */
	public List getProductIds(ProductType type) {
		List result = new ArrayList<>();
		for (Object o: this.products.entrySet()) {
			Map.Entry pair = (Map.Entry)o;
			Product product = (Product) pair.getValue();
			if (product.type == type) {
				result.add(product.identifier);
			}
		}
		return result;
	}

	/**
	 * Any status other than NOT_BOUGHT counts, so products that are buying or mid-download are
	 * included.
	 */
	public List getBoughtProductIds(ProductType type) {
		List result = new ArrayList<>();
		for (Object o: this.products.entrySet()) {
			Map.Entry pair = (Map.Entry)o;
			Product product = (Product) pair.getValue();
			if (product.type == type && product.status != DownloadStatus.NOT_BOUGHT) {
				result.add(product.identifier);
			}
		}
		return result;
	}
	

	/**
	 * Maps every gift not yet on the shelf to whether it should be shown. Gifts already shelved
	 * count against the number of bought albums: with 2 shelved gifts and 3 albums bought, the
	 * remaining gifts get true, true, then false, since 2+0 and 2+1 are at most 3 but 2+2 is not.
	 */
	public HashMap getGiftsToAdd(Language language) {
		int nbAlbumsBought = ProductModel.this.countBoughtAlbums();
		List<String> allGiftsIdentifier = new ArrayList<>();

		for (Object o: this.products.entrySet()) {
			Map.Entry pair = (Map.Entry)o;
			Product product = (Product) pair.getValue();
			if (product.type == ProductType.GIFT) {
				allGiftsIdentifier.add(product.identifier);
			}
		}
		Log.i("allGiftsIdentifier", allGiftsIdentifier.size()+"");

		List<String> productAlbums = new ArrayList<>();
		// Shelf positions run from 0 to n-1, so get(i) in the loop below walks the shelf in order;
		// getProduct throws if a shelved id is no longer in the catalogue.
		SparseArray<String> sparseProductAlbums = getRankedBookshelf(language);

		for (int i = 0; i < sparseProductAlbums.size(); i++) {
			Product product = ProductModel.this.getProduct(sparseProductAlbums.get(i));
			if (product.type == ProductType.GIFT	) {
				productAlbums.add(sparseProductAlbums.get(i));
			}
		}
		// What is left are the gifts not yet shelved, still in catalogue order.
		allGiftsIdentifier.removeAll(productAlbums);


		HashMap giftsToAdd = new LinkedHashMap();
		for (int i = 0; i < allGiftsIdentifier.size(); i++) {
			Boolean show = productAlbums.size() + i <= nbAlbumsBought;
			giftsToAdd.put(allGiftsIdentifier.get(i), show);
		}

		return giftsToAdd;
	}

	/**
	 * Counts albums in any state other than NOT_BOUGHT; getGiftsToAdd uses it to decide how many
	 * gifts to show.
	 */
	public int countBoughtAlbums() {
		int result = 0;
		for (Object o: this.products.entrySet()) {
			Map.Entry pair = (Map.Entry)o;
			Product product = (Product) pair.getValue();
			if (product.type == ProductType.ALBUM && product.status != DownloadStatus.NOT_BOUGHT) {
				result += 1;
			}
		}
		return result;
	}

	/**
	 * Each id must exist in the catalogue, because getProduct throws for unknown ids.
	 */
	private int countBought(List bundleProducts) {
		int result = 0;
		for (int i = 0; i < bundleProducts.size(); i++) {
			if (ProductModel.this.getProduct((String) bundleProducts.get(i)).getStatus() != DownloadStatus.NOT_BOUGHT) {
				result += 1;
			}
		}
		return result;
	}
	
	/**
	 * Turns stored ranks into consecutive positions: ranks 5, 9 and 2 sort, through SparseArray's
	 * ordered keys, into positions 0, 1 and 2 holding the products ranked 2, 5 and 9. Two products
	 * with the same rank keep only the one stored last, and entries without a rank are left out.
	 */
	public SparseArray<String> getRankedBookshelf(Language language) {
		SparseArray<String> result = new SparseArray<String>();
		
		NSDictionary bookshelf = getBookshelf(language);
		for (String productId : bookshelf.allKeys()) {
			NSDictionary prodRank = (NSDictionary) bookshelf.get(productId);
			if (prodRank.get("rank") != null) {
				result.put(toInt(prodRank.get("rank")), productId);
			}
		}
		
		// Packing into 0..n-1 removes gaps left by deleted items, so callers can index by
		// position.
		SparseArray<String> orderedResult = new SparseArray<String>();
		for (int i=0; i < result.size(); i++) {
			orderedResult.put(i, result.get(result.keyAt(i)));
		}
		
		return orderedResult;
	}
	
	/**
	 * Only albums and videos are shelved. A product with locales goes onto the shelf of each
	 * locale's language, not the one passed in. Changes stay in memory until a save method runs.
	 */
	public void addToBookshelf(String productId, Language language) {
        Product p = getProduct(productId);
		if (p.type != ProductModel.ProductType.ALBUM && p.type != ProductModel.ProductType.VIDEO) {
            return;
        }

        String[] langs;
        if (p.locales != null) {
            langs = p.locales.allKeys();
        }
        else {
            langs = new String[]{language.toString()};
        }

        for (String lang : langs) {
            language = ProductModel.Language.fromCode(lang);
            NSDictionary bookshelf = getBookshelf(language);

            // A product already on a shelf keeps its position, so repeated purchases or status
            // changes never move it.
            if (bookshelf.get(productId) != null) {
                continue;
            }

            String[] shelvedIds = bookshelf.allKeys();

            // Produces the highest existing rank plus one, whatever the order of the keys: ranks
            // 0, 2 and 1 give 3, so the new product goes last.
            int highestRank = 0;
            for (String shelvedId : shelvedIds) {
                NSDictionary prodRank = (NSDictionary) bookshelf.get(shelvedId);
                if (prodRank.get("rank") != null) {
                    int otherRank = toInt(prodRank.get("rank"));
                    if (otherRank >= highestRank) {
                        highestRank = otherRank + 1;
                    }
                }
            }

            NSDictionary prodRank = new NSDictionary();
            prodRank.put("rank", highestRank);
            Log.i("ProductModel", "addToBookshelf rank " + highestRank);
            bookshelf.put(productId, prodRank);
            bookshelves.put(language.toString(), bookshelf);
        }

	}
	
	/**
	 * Replaces one language's shelf with the given order, ranked 0, 1, 2 and so on, and writes all
	 * languages synchronously on the calling thread; a repeated id keeps its last position.
	 */
	public void saveBookshelf(ArrayList<String> newShelf, Language language) {
		if (bookshelves == null) {
			loadBookshelves();
		}
		NSDictionary bookshelf = new NSDictionary();
		int rank = 0;
		for (String productId : newShelf) {
			NSDictionary prodRank = new NSDictionary();
			prodRank.put("rank", rank);
			bookshelf.put(productId, prodRank);
			rank++;
		}
		bookshelves.put(language.toString(), bookshelf);

		String filesDir = String.valueOf(context.getFilesDir());
		try {
			PropertyListParser.saveAsXML(bookshelves, new File(filesDir,"bookshelves.plist"));
			Log.i("ProductModel", "bookshelf "+language.toString()+" saved");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies each product's tier label, current micros and currency into the product and
	 * broadcasts and saves once, only if at least one value changed.
	 */
	public void updatePrices() {
		Log.i("ProductModel", "updatePrices");

		Boolean needUpdate = false;
		for (Object o: this.products.entrySet()) {
			Map.Entry pair = (Map.Entry)o;
			Product product = (Product) pair.getValue();

			String price = product.priceTier.getLabel();
			if (! product.price.equals(price)) {
				product.price = price;
				needUpdate = true;
			}
			long priceMicros = product.priceTier.getCurrentPriceMicros();
			if (product.priceMicros != priceMicros) {
			    product.priceMicros = priceMicros;
			    needUpdate = true;
			}
			String currencyCode = product.priceTier.getCurrency();
			if (! product.currencyCode.equals(currencyCode)) {
				product.currencyCode = currencyCode;
				needUpdate = true;
			}
		}
		
		if (needUpdate) {
			notifyUpdate();
		}
	}

	/**
	 * Sends the "PRODUCT_UPDATE" broadcast first and then starts the background write of
	 * status.plist.
	 */
	private void notifyUpdate() {
		Log.i("ProductModel", "notifyUpdate");
		Intent intent = new Intent("PRODUCT_UPDATE");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		this.saveStatus();
	}
	
	/**
	 * Throws for unknown identifiers; use findProduct when null is acceptable.
	 */
	public Product getProduct(String productIdentifier) {
		Product result = (Product) this.products.get(productIdentifier);
		if (result == null) {
			throw new RuntimeException("product identifier "+productIdentifier+" not found");
		}
		
		return result;
	}

	public Product findProduct(String productIdentifier) {
		return (Product) this.products.get(productIdentifier);
	}
	
	/**
	 * Returns the first listed bundle that contains the product, or an empty string; bundles
	 * absent from this list, such as "00aes" and "00azh", are never returned.
	 */
	public String getBundleId(Product product) {
		String[] bundles = new String[] {"00afr", "105fr", "212fr", "00anl", "105nl", "212nl", "00aen", "00ajp", "00ada", "00ade", "700"};
		for (String bundle : bundles) {
			List<String> bundleProducts = new ArrayList<>(Arrays.asList(getBundleProducts(bundle)));
			if (bundleProducts.contains(product.identifier)) {
				return bundle;
			}
		}			
		
		return "";
	}
	
	/**
	 * Returns the product's bundle id when that bundle is not BOUGHT and fewer of its members are
	 * bought than the threshold given for that bundle; otherwise it returns an empty string.
	 */
	public String getNextFreeBundle(Product product) {
		String result = "";
		
		String bundle = getBundleId(product);
		if (! bundle.equals("")) {
			
			
			// si on a acheté le bundle, il n'y a pas de doublon à proposer
			Product bundleProduct = ProductModel.this.getProduct(bundle);
			if (bundleProduct.getStatus() == DownloadStatus.BOUGHT) {
				return "";
			}

			// Members are counted as bought in any state other than NOT_BOUGHT.
			List<String> bundleProducts = new ArrayList<>(Arrays.asList(getBundleProducts(bundle)));
			if (bundle.equals("00afr") && countBought(bundleProducts) < 17) {
				return "00afr";
			}

			if (bundle.equals("00aen") && countBought(bundleProducts) < 17) {
				return "00aen";
			}
			if (bundle.equals("00anl") && countBought(bundleProducts) < 17) {
				return "00anl";
			}

			if (bundle.equals("00ajp") && countBought(bundleProducts) < 17) {
				return "00ajp";
			}
			if (bundle.equals("00ada") && countBought(bundleProducts) < 17) {
				return "00ada";
			}
			if (bundle.equals("00ade") && countBought(bundleProducts) < 17) {
				return "00ade";
			}

			if (bundle.equals("105fr") && countBought(bundleProducts) < 2) { return "105fr"; }
			if (bundle.equals("105nl") && countBought(bundleProducts) < 2) { return "105nl"; }

			if (bundle.equals("212fr") && countBought(bundleProducts) < 2) { return "212fr"; }
			if (bundle.equals("212nl") && countBought(bundleProducts) < 2) { return "212nl"; }
			if (bundle.equals("700") && countBought(bundleProducts) < 8) { return "700"; }

		}
		
		return result;
	}

	/**
	 * Non-bundle names count as 1 because getBundleProducts returns them alone.
	 */
	public int getBundleProductCount(String bundleName) {
		return getBundleProducts(bundleName).length;
	}
	
	/**
	 * Expands a bundle identifier into its member identifiers; purchase and the category lists
	 * both rely on this mapping.
	 */
	public String[] getBundleProducts(String bundleName) {
		List<String> productIds;
		
		switch(bundleName) {
			case "00afr":
				productIds = Arrays.asList("01fr","02fr","03fr","04fr","05fr","06fr","07fr","08fr","09fr","10fr","11fr","12fr","13fr","14fr","15fr","16fr","17fr","18fr","19fr","20fr","21fr","22fr","23fr","00fr");
				return productIds.toArray(new String[0]);
			case "00aen":
				productIds = Arrays.asList("01en","02en","03en","04en","05en","06en","07en","08en","09en","10en","11en","12en","13en","14en","15en","16en","17en","18en","19en","20en","21en","22en","23en","00en");
				return productIds.toArray(new String[0]);
			case "00aes":
				productIds = Arrays.asList("01es","02es","03es","04es","05es","06es","07es","08es","09es","10es","11es","12es","13es","14es","15es","16es","17es","18es","19es","20es","21es","22es","23es","00es");
				return productIds.toArray(new String[0]);
			case "00anl":
				productIds = Arrays.asList("01nl","02nl","03nl","04nl","05nl","06nl","07nl","08nl","09nl","10nl","11nl","12nl","13nl","14nl","15nl","16nl","17nl","18nl","19nl","20nl","21nl","22nl","23nl","00nl");
				return productIds.toArray(new String[0]);
			case "00ajp":
				productIds = Arrays.asList("01jp","02jp","03jp","04jp","05jp","06jp","07jp","08jp","09jp","10jp","11jp","12jp","13jp","14jp","15jp","16jp","17jp","18jp","19jp","20jp","21jp","22jp","23jp","00jp");
				return productIds.toArray(new String[0]);
			case "00ade":
				productIds = Arrays.asList("01de","02de","03de","04de","05de","06de","07de","08de","09de","10de","11de","12de","13de","14de","15de","16de","17de","18de","19de","20de","21de","22de","23de","00de");
				return productIds.toArray(new String[0]);
			case "00ada":
				productIds = Arrays.asList("01da","02da","03da","04da","05da","06da","07da","08da","09da","10da","11da","12da","13da","14da","15da","16da","17da","18da","19da","20da","21da","22da","23da","00da");
				return productIds.toArray(new String[0]);
			case "00azh":
				productIds = Arrays.asList("01zh", "02zh", "03zh", "04zh", "05zh", "06zh", "07zh", "08zh", "09zh", "10zh", "11zh", "12zh", "13zh", "14zh", "15zh", "16zh", "17zh", "18zh", "19zh", "20zh", "21zh", "22zh", "23zh", "00zh");
				return productIds.toArray(new String[0]);
			case "105fr":
				productIds = Arrays.asList("100fr","101fr","102fr","103fr","104fr");
				return productIds.toArray(new String[0]);
			case "105nl":
				productIds = Arrays.asList("100nl","101nl","102nl","103nl","104nl");
				return productIds.toArray(new String[0]);
			case "212fr":
				productIds = Arrays.asList("200fr","201fr","202fr","203fr","204fr","205fr","206fr","207fr","208fr","209fr","210fr","211fr");
				return productIds.toArray(new String[0]);
			case "212nl":
				productIds = Arrays.asList("200nl","201nl","202nl","203nl","204nl","205nl","206nl","207nl","208nl","209nl","210nl");
				return productIds.toArray(new String[0]);
			case "700":
				productIds = Arrays.asList("702","703","704","705","706","707","708","709","710","711","712","713","714","715","716","717","718","719","720","721","722");
				return productIds.toArray(new String[0]);
			// Any other name maps to itself, which lets purchase treat a single product like a
			// one-item bundle.
			default:
				return new String[]{bundleName};
		}
	}
	
	/**
	 * Also overwrites the model's language field without saving it to preferences; setLanguage is
	 * the call that saves it. Language and category pairs not handled below return an empty array.
	 */
	public String[] getProductsForCategory(ProductCategory category, Language language) {
		this.language = language;
		
		if (this.language == Language.FR) {
			switch(category) {
				case ALBUMS:
					List<String> productIds = new ArrayList<>(Arrays.asList(getBundleProducts("00afr")));
					productIds.add("24fr");
					productIds.add("25fr");
					productIds.add("26fr");
					productIds.add("27fr");
					productIds.add("28fr");
					productIds.add("400fr");
					productIds.addAll(new ArrayList<>(Arrays.asList(getBundleProducts("105fr"))));
					productIds.addAll(new ArrayList<>(Arrays.asList(getBundleProducts("212fr"))));
					return productIds.toArray(new String[0]);

				case BOOKS:
					List<String> productIds2 = new ArrayList<>();
					// Here and for "300en" below, the product is listed only once bought, and it
					// must exist in the catalogue, since getProduct throws otherwise.
					if (ProductModel.this.getProduct("300fr").getStatus() != DownloadStatus.NOT_BOUGHT) {
						productIds2.add("300fr");
					}
					productIds2.add("301fr");
					productIds2.add("302fr");

					return productIds2.toArray(new String[0]);
				case VIDEOS:
					List <String> productIds3 = new ArrayList<>(Arrays.asList(getBundleProducts("700")));
					return productIds3.toArray(new String[productIds3.size()]);
			}
		}

 		if (this.language == Language.NL) {
 			switch(category) {
				case ALBUMS:
					List<String> productIds = new ArrayList<>(Arrays.asList(getBundleProducts("00anl")));
					productIds.add("24nl");
					productIds.add("25nl");
					productIds.add("26nl");
					productIds.add("27nl");
					productIds.add("28nl");
					productIds.add("400nl");
					productIds.addAll(new ArrayList<>(Arrays.asList(getBundleProducts("105nl"))));
					productIds.addAll(new ArrayList<>(Arrays.asList(getBundleProducts("212nl"))));
					return productIds.toArray(new String[productIds.size()]);
				case VIDEOS:
					List <String> productIds3 = new ArrayList<>(Arrays.asList(getBundleProducts("700")));
					return productIds3.toArray(new String[productIds3.size()]);
			}
		}

		if (this.language == Language.EN) {
			switch(category) {
				case ALBUMS:
					List<String> productIds = new ArrayList<>(Arrays.asList(getBundleProducts("00aen")));
					productIds.add("24en");
					productIds.add("25en");
					productIds.add("26en");
					productIds.add("27en");
					productIds.add("28en");
					if (ProductModel.this.getProduct("300en").getStatus() != DownloadStatus.NOT_BOUGHT) {
						productIds.add("300en");
					}
					productIds.add("302en");
					return productIds.toArray(new String[productIds.size()]);
				case VIDEOS:
					List <String> productIds3 = new ArrayList<>(Arrays.asList(getBundleProducts("700")));
					return productIds3.toArray(new String[productIds3.size()]);
			}
		}

		if (this.language == Language.JA) {
			switch(category) {
				case ALBUMS:
					List<String> productIds = new ArrayList<>(Arrays.asList(getBundleProducts("00ajp")));
					return productIds.toArray(new String[productIds.size()]);

			}
		}
		if (this.language == Language.ES) {
			switch(category) {
				case ALBUMS:
					List<String> productIds = new ArrayList<>(Arrays.asList(getBundleProducts("00aes")));
					productIds.add("24es");
					return productIds.toArray(new String[productIds.size()]);
				case VIDEOS:
					List<String> productIds3 = new ArrayList<>(Arrays.asList(getBundleProducts("700")));
					return productIds3.toArray(new String[productIds3.size()]);
			}
		}

		if (this.language == Language.DA) {
			switch(category) {
				case ALBUMS:
					List<String> productIds = new ArrayList<>(Arrays.asList(getBundleProducts("00ada")));
					productIds.add("24da");
					return productIds.toArray(new String[productIds.size()]);
			}
		}

		if (this.language == Language.DE) {
			switch(category) {
				case ALBUMS:
					List<String> productIds = new ArrayList<>(Arrays.asList(getBundleProducts("00ade")));
					productIds.add("24de");
					return productIds.toArray(new String[productIds.size()]);
				case VIDEOS:
					List<String> productIds3 = new ArrayList<>(Arrays.asList(getBundleProducts("700")));
					return productIds3.toArray(new String[productIds3.size()]);
			}
		}

		if (this.language == Language.ZH) {
			switch(category) {
				case ALBUMS:
					List<String> productIds = new ArrayList<>(Arrays.asList(getBundleProducts("00azh")));
					productIds.add("24zh");
					return productIds.toArray(new String[productIds.size()]);
			}
		}
		return new String[]{};
	}

	/**
	 * Builds a snapshot on the calling thread, so the writer thread never reads live Product
	 * fields. nbComs, note and lastVersion are written, but the constructor does not read them
	 * back.
	 */
	public void saveStatus() {
		final NSDictionary dic = new NSDictionary();
		Product product;
		for (Object o: this.products.entrySet()) {
			Map.Entry pair = (Map.Entry)o;
			product = (Product) pair.getValue();

			NSDictionary product_status = new NSDictionary();
			product_status.put("status", product.getStatusHash());
			product_status.put("nbComs", product.commentCount);
			product_status.put("note", product.note);
			product_status.put("price", product.price);
			product_status.put("lastPageRead", product.lastPageRead);
			product_status.put("version", product.version);
			product_status.put("weight", product.weight);
			product_status.put("lastVersion", product.lastVersion);
			product_status.put("price_micros", product.priceMicros);
			product_status.put("currencyCode", product.currencyCode);

			dic.put(product.identifier, product_status);
		}

		// Each call starts its own writer thread, and the file is written outside the caller's
		// flow.
		new Thread(){
			public void run(){
				String filesDir = String.valueOf(context.getFilesDir());
				try {
					PropertyListParser.saveAsXML(dic, new File(filesDir,"status.plist"));
					Log.i("ProductModel", "status saved");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();


	}

	public Language getLanguage() {
		return this.language;
	}

	/**
	 * Saves under the "language" preference, the same key the constructor and the Product locale
	 * getters read.
	 */
	public void setLanguage(Language language) {
		this.language = language;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String langCode = this.language.toString();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("language", langCode);
		editor.apply();

	}

	/**
	 * Marks each member of the bundle (or the product itself) BOUGHT, which shelves albums and
	 * videos and keeps DOWLOADED ones as they are. It then broadcasts, saves status and shelves,
	 * and shows the purchase alert.
	 */
	public void purchase(String identifier) {
		String[] productIds = getBundleProducts(identifier);

		for (String productId : productIds) {
			getProduct(productId).setStatusAndNotify(DownloadStatus.BOUGHT, false);
		}
		
		if (productIds.length > 0) {
			// Written directly instead of through setStatusAndNotify, because for a collection
			// that call would invoke purchase again.
			getProduct(identifier).status = DownloadStatus.BOUGHT;
			ProductModel.this.notifyUpdate();
			ProductModel.this.saveBookshelves();
			Alerter alerter = new Alerter(context);
			alerter.showResources(R.string.purchase_finished_title, R.string.purchase_finished, 0, Alerter.AlertStyle.NORMAL);
		}
	}
	
	/**
	 * Writes all shelves synchronously; a model that never loaded them writes whatever
	 * loadBookshelves finds.
	 */
	public void saveBookshelves() {
		if (bookshelves == null) {
			loadBookshelves();
		}
		String filesDir = String.valueOf(context.getFilesDir());
		try {
			PropertyListParser.saveAsXML(bookshelves, new File(filesDir,"bookshelves.plist"));
			Log.i("ProductModel", "bookshelves saved");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shelves every album and video not NOT_BOUGHT for its own language or locales; nothing is
	 * saved until a save method runs.
	 */
	public void addBoughtToBookshelves() {
		Product product;
		for (Object o: this.products.entrySet()) {
			Map.Entry pair = (Map.Entry)o;
			product = (Product) pair.getValue();
			if (product.type == ProductType.ALBUM || product.type == ProductType.VIDEO) {
				if (product.status != DownloadStatus.NOT_BOUGHT) {
					ProductModel.this.addToBookshelf(product.identifier, product.language);
				}
			}
		}
	}

}
