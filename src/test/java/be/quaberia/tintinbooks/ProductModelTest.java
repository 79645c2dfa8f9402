/*
 * Robolectric tests of ProductModel, the catalogue singleton. They cover its language choice,
 * categories, bundles, purchase handling, saved status and bookshelf files, gift list and prices.
 * restart() resets the singletons mid-test, so getInstance reads preferences and the files in
 * getFilesDir() as a new app start would. A local receiver collects every PRODUCT_UPDATE broadcast
 * into updates. Saves and broadcasts that finish later are awaited with TestSupport.idleUntil
 * instead of being read at once.
 */
package be.quaberia.tintinbooks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import be.quaberia.tintinbooks.ProductModel.DownloadStatus;
import be.quaberia.tintinbooks.ProductModel.Language;
import be.quaberia.tintinbooks.ProductModel.PriceTier;
import be.quaberia.tintinbooks.ProductModel.ProductCategory;
import be.quaberia.tintinbooks.ProductModel.ProductType;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductModelTest {

    private Context context;
    /**
     * Filled on the main thread by the receiver registered in setUp; a non-empty list shows that a
     * product update was broadcast.
     */
    private final List<Intent> updates = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("PRODUCT_UPDATE"));
    }

    private ProductModel restart() throws Exception {
        TestSupport.resetSingletons();
        return ProductModel.getInstance(context);
    }

    private List<String> ranked(ProductModel model, Language language) {
        // The shelf is keyed by rank, so reading keys 0 to size-1 in turn lists the ids
        // best-ranked first. This relies on the ranks running from 0 without gaps.
        SparseArray<String> shelf = model.getRankedBookshelf(language);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < shelf.size(); i++) {
            ids.add(shelf.get(i));
        }
        return ids;
    }

    private void buy(ProductModel model, String... ids) {
        for (String id : ids) {
            model.getProduct(id).setStatus(DownloadStatus.BOUGHT);
        }
    }

    // The catalogue, its language, categories, bundles and localized texts.
    @Test
    public void catalogueReadsLanguageCategoriesAndBundles() throws Exception {
        Locale system = Locale.getDefault();
        try {
            // With no saved preference the language follows the default locale, and the choice is
            // written to the "language" preference as "fr".
            Locale.setDefault(Locale.FRENCH);
            ProductModel model = ProductModel.getInstance(context);
            assertEquals(Language.FR, model.getLanguage());
            assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(context).getString("language", null));
        } finally {
            Locale.setDefault(system);
        }
        // At the next start the saved "nl" gives NL, whatever the locale has been restored to.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language", "nl").commit();
        ProductModel model = restart();
        assertEquals(Language.NL, model.getLanguage());

        assertTrue(model.getProductIds(ProductType.COLLECTION).contains("00afr"));
        assertTrue(model.getProductIds(ProductType.VIDEO).contains("702"));
        String[] albums = model.getProductsForCategory(ProductCategory.ALBUMS, Language.FR);
        // French albums: 24 + 6 + 5 + 12 = 47 ids, from 01fr to 211fr.
        assertEquals(24 + 6 + 5 + 12, albums.length);
        assertEquals("01fr", albums[0]);
        assertEquals("211fr", albums[albums.length - 1]);
        assertArrayEquals(new String[] {"301fr", "302fr"}, model.getProductsForCategory(ProductCategory.BOOKS, Language.FR));
        // 300fr is left out of the books until it is bought; once bought it heads the list.
        buy(model, "300fr");
        assertArrayEquals(new String[] {"300fr", "301fr", "302fr"}, model.getProductsForCategory(ProductCategory.BOOKS, Language.FR));
        // Each category's private name field is read by reflection, to check that fromName maps
        // every stored name back to its own constant.
        Field storedName = ProductCategory.class.getDeclaredField("name");
        storedName.setAccessible(true);
        for (ProductCategory category : ProductCategory.values()) {
            assertEquals(category, ProductCategory.fromName((String) storedName.get(category)));
        }

        ProductModel.Product album = model.getProduct("05fr");
        // 05fr belongs to bundle 00afr of 24 products, which is still offered as its next free
        // bundle.
        assertEquals("00afr", model.getBundleId(album));
        assertEquals(24, model.getBundleProductCount("00afr"));
        assertEquals("00afr", model.getNextFreeBundle(album));
        // After the first 17 of the 24 members are bought, getNextFreeBundle answers "" for 05fr.
        // The bought count is 18 because 300fr was bought above.
        buy(model, Arrays.copyOfRange(model.getBundleProducts("00afr"), 0, 17));
        assertEquals("", model.getNextFreeBundle(album));
        assertEquals(18, model.countBoughtAlbums());
        assertTrue(model.getBoughtProductIds(ProductType.ALBUM).containsAll(Arrays.asList("01fr", "17fr", "300fr")));
        // 24fr is in no bundle, so getBundleId gives "".
        assertEquals("", model.getBundleId(model.getProduct("24fr")));

        assertEquals("Text: French", album.getDetails1());
        // After switching to EN, the video's title comes in English while the album keeps "Album
        // 05".
        model.setLanguage(Language.EN);
        assertEquals("Video 1 EN", model.getProduct("702").getTitle());
        assertEquals("Album 05", album.getTitle());
    }

    // Buying a collection buys its members, shelves them, notifies, saves and alerts.
    @Test
    public void purchasingACollectionBuysItsMembers() throws Exception {
        ProductModel model = ProductModel.getInstance(context);
        // Marking the collection 105fr bought through setStatusAndNotify marks each of its bundle
        // members bought as well.
        model.getProduct("105fr").setStatusAndNotify(DownloadStatus.BOUGHT, false);

        for (String id : model.getBundleProducts("105fr")) {
            assertEquals(DownloadStatus.BOUGHT, model.getProduct(id).getStatus());
        }
        assertEquals(DownloadStatus.BOUGHT, model.getProduct("105fr").getStatus());
        // Only the five members, 100fr to 104fr, go on the French shelf in that order; the
        // collection id itself is not shelved.
        assertEquals(Arrays.asList("100fr", "101fr", "102fr", "103fr", "104fr"), ranked(model, Language.FR));
        // The update broadcast, the alert and the saved file arrive asynchronously, so the test
        // waits for the broadcast before checking the rest.
        assertTrue(TestSupport.idleUntil(() -> !updates.isEmpty()));
        assertEquals(context.getString(R.string.purchase_finished), TestSupport.alertMessage());
        assertTrue(new File(context.getFilesDir(), "bookshelves.plist").isFile());
        // With its collection bought, a member has no free bundle left to offer.
        assertEquals("", model.getNextFreeBundle(model.getProduct("101fr")));
    }

    // Saved statuses come back; a hash that matches nothing reads NOT_BOUGHT.
    @Test
    public void statusIsKeptAcrossStarts() throws Exception {
        ProductModel model = ProductModel.getInstance(context);
        model.getProduct("01en").setStatus(DownloadStatus.BOUGHT);
        model.getProduct("702").setStatus(DownloadStatus.DOWLOADED);
        model.getProduct("02en").setStatus(DownloadStatus.BOUGHT);
        // The saved status is a hash string rather than the enum name; this copy of 02en's BOUGHT
        // hash is used below to alter the file.
        String boughtHash = model.getProduct("02en").getStatusHash();
        model.saveStatus();
        File statusFile = new File(context.getFilesDir(), "status.plist");
        // saveStatus writes in the background, so the test waits until the file parses and holds
        // the key 702.
        assertTrue(TestSupport.idleUntil(() -> {
            try {
                return ((NSDictionary) PropertyListParser.parse(statusFile)).containsKey("702");
            } catch (Exception e) {
                return false;
            }
        }));
        // 02en gets its own hash with a 0 appended, and 03en gets 02en's exact hash. Both read
        // back NOT_BOUGHT, so a hash counts only when it matches exactly and only for the product
        // it was made for.
        NSDictionary saved = (NSDictionary) PropertyListParser.parse(statusFile);
        ((NSDictionary) saved.get("02en")).put("status", boughtHash + "0");
        ((NSDictionary) saved.get("03en")).put("status", boughtHash);
        PropertyListParser.saveAsXML(saved, statusFile);

        model = restart();
        assertEquals(DownloadStatus.BOUGHT, model.getProduct("01en").getStatus());
        assertEquals(DownloadStatus.DOWLOADED, model.getProduct("702").getStatus());
        assertEquals(DownloadStatus.NOT_BOUGHT, model.getProduct("02en").getStatus());
        assertEquals(DownloadStatus.NOT_BOUGHT, model.getProduct("03en").getStatus());
        // 04en was never set and stays NOT_BOUGHT.
        assertEquals(DownloadStatus.NOT_BOUGHT, model.getProduct("04en").getStatus());

        // Both the bought album and the downloaded video go on the English shelf, and the video
        // also reaches the German one.
        model.addBoughtToBookshelves();
        assertEquals(Arrays.asList("01en", "702"), ranked(model, Language.EN));
        assertTrue(ranked(model, Language.DE).contains("702"));
    }

    // Ranked shelves per language, kept in bookshelves.plist, and the gifts to show.
    @Test
    public void bookshelvesKeepTheirOrder() throws Exception {
        ProductModel model = ProductModel.getInstance(context);
        // Adding 03fr a second time changes nothing: it keeps its first rank, and the shelf holds
        // each id once.
        model.addToBookshelf("03fr", Language.FR);
        model.addToBookshelf("01fr", Language.FR);
        model.addToBookshelf("03fr", Language.FR);
        assertEquals(Arrays.asList("03fr", "01fr"), ranked(model, Language.FR));
        // The video already stands on the French shelf: it still lands on each of its other locales' shelves.
        model.saveBookshelf(new ArrayList<>(Arrays.asList("702", "01fr", "03fr")), Language.FR);
        model.addToBookshelf("702", Language.FR);
        for (Language language : new Language[] {Language.EN, Language.NL, Language.ES, Language.DE}) {
            assertEquals(Arrays.asList("702"), ranked(model, language));
        }
        // A locale the video does not list gets nothing.
        assertTrue(ranked(model, Language.JA).isEmpty());

        model.saveBookshelves();
        // restart drops the shelves held in memory; loadBookshelves reads them back from
        // bookshelves.plist in the saved order.
        model = restart();
        model.loadBookshelves();
        assertEquals(Arrays.asList("702", "01fr", "03fr"), ranked(model, Language.FR));
        assertEquals(Arrays.asList("702"), ranked(model, Language.NL));

        // Five gifts, in map order gift01 to gift05; with nothing bought, only the first is true.
        HashMap gifts = model.getGiftsToAdd(Language.FR);
        assertEquals(Arrays.asList(true, false, false, false, false), new ArrayList<>(gifts.values()));
        // With two albums bought, the first three gifts are true: in both cases that is one more
        // than the bought count.
        buy(model, "01fr", "02fr");
        gifts = model.getGiftsToAdd(Language.FR);
        assertEquals(Arrays.asList(true, true, true, false, false), new ArrayList<>(gifts.values()));
        // A gift already on the shelf drops out of the map: gift02 is gone, and the other four
        // keep their flags.
        model.saveBookshelf(new ArrayList<>(Arrays.asList("gift02", "01fr")), Language.FR);
        gifts = model.getGiftsToAdd(Language.FR);
        assertEquals(Arrays.asList("gift01", "gift03", "gift04", "gift05"), new ArrayList<>(gifts.keySet()));
        assertEquals(Arrays.asList(true, true, false, false), new ArrayList<>(gifts.values()));
    }

    // A price tier's new label, micros and currency reach its products.
    @Test
    public void pricesFollowTheirTier() throws Exception {
        ProductModel model = ProductModel.getInstance(context);
        // The test changes a shared enum constant whose state outlives this test, so finally puts
        // back its empty label, default micros and EUR.
        PriceTier tier = PriceTier.TINTIN_PLUS;
        try {
            tier.setLabel("5,49 $");
            tier.setCurrentPriceMicros(5490000);
            tier.setCurrency("USD");
            // updatePrices copies the tier's label, micros and currency onto its products. 01en
            // follows the changed tier, while 01fr keeps TINTIN_NORMAL's micros.
            model.updatePrices();
            ProductModel.Product album = model.getProduct("01en");
            assertEquals("5,49 $", album.price);
            assertEquals(5490000, album.priceMicros);
            assertEquals("USD", album.currencyCode);
            assertEquals(PriceTier.TINTIN_NORMAL.getCurrentPriceMicros(), model.getProduct("01fr").priceMicros);
            assertTrue(TestSupport.idleUntil(() -> !updates.isEmpty()));
            File statusFile = new File(context.getFilesDir(), "status.plist");
            // The new currency must reach status.plist; the restart below then gives back the same
            // label, micros and currency.
            assertTrue(TestSupport.idleUntil(() -> {
                try {
                    return "USD".equals(((NSDictionary) ((NSDictionary) PropertyListParser.parse(statusFile)).get("01en")).get("currencyCode").toString());
                } catch (Exception e) {
                    return false;
                }
            }));
            album = restart().getProduct("01en");
            assertEquals("5,49 $", album.price);
            assertEquals(5490000, album.priceMicros);
            assertEquals("USD", album.currencyCode);
        } finally {
            tier.setLabel("");
            tier.setCurrentPriceMicros(tier.getDefaultPriceMicros());
            tier.setCurrency("EUR");
        }
    }

    // The chosen language is read by the next start.
    @Test
    public void languageIsKept() throws Exception {
        // setLanguage stores the choice, so a fresh instance after restart starts in DE.
        ProductModel.getInstance(context).setLanguage(Language.DE);
        assertEquals(Language.DE, restart().getLanguage());
    }
}
