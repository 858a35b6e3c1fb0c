/*
 * Holds one process-wide table of product items, keyed by integer number and read from the
 * products_db.xml asset. init must run before tryGetItem finds anything. It streams the XML with a
 * pull parser and keeps the latest text event. That text is assigned when a Number, Description or
 * ModelRef element closes, and the item is stored under the latest number when its Item element
 * closes. Read or parse errors are printed and end loading, leaving the items stored before the
 * failure.
 */
package tv.lanvalix.unicableclient.db;

import android.content.Context;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProductDb {

    /**
     * Holder for one parsed Item; either field stays null if its element is absent.
     */
    static public class ProductItem {
        public String itemDescription;
        public String modelReference;
    }

    /**
     * Created eagerly when the class loads; every caller shares this one table.
     */
    private static final ProductDb ourInstance = new ProductDb();

    private SparseArray<ProductItem> mProductsList = new SparseArray<>();

    public static ProductDb getInstance() {
        return ourInstance;
    }

    private ProductDb() {

    }

    /**
     * A null context loads nothing, so every lookup returns null. Calling init again parses the
     * file again and overwrites entries that have the same numbers.
     */
    public void init(Context appContext) {
        if(appContext == null)
            return;
        loadProducts(appContext);
    }

    private void loadProducts(Context context) {
        try (InputStream xmlFile = context.getResources().getAssets().open("products_db.xml")) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(xmlFile, "UTF-8");
            // Advances past the start-document event before the loop reads the first event type.
            parser.next();
            int eventType = parser.getEventType();
            ProductItem currentItem = null;
            // Holds the last parsed Number and is not reset for each Item, so an Item without its
            // own Number is stored under the previous one's key.
            Integer itemNumber = 0;
            String itemText = "";

            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if(parser.getName().equals("Item")) {
                            currentItem = new ProductItem();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if(parser.getName().equals("Item")) {
                            // The key is the last Number seen, so Number must close before its
                            // Item does. A later Item with the same number replaces the earlier
                            // one.
                            mProductsList.put(itemNumber, currentItem);
                        }
                        else if(parser.getName().equals("Number")) {
                            // Non-numeric text throws NumberFormatException, which the outer catch
                            // handles by stopping the parse.
                            itemNumber = Integer.parseInt(itemText);
                        }
                        else if(parser.getName().equals("Description")) {
                            if(currentItem != null) {
                                currentItem.itemDescription = itemText;
                            }
                        }
                        else if(parser.getName().equals("ModelRef")) {
                            if(currentItem != null) {
                                currentItem.modelReference = itemText;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Overwritten by every text event, including whitespace between tags, so
                        // each field takes the text most recently read before its closing tag.
                        itemText = parser.getText();
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ProductItem tryGetItem(int itemNumber) {
        // Returns null for a number that was never loaded.
        return mProductsList.get(itemNumber);
    }
}
