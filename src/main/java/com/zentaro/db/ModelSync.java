/*
 * Pre-fetches a category tree for offline use. Each category is requested with full sync over a
 * date window, its image, gallery items and child icons are queued into the image cache, and leaf
 * lists have their items' images queued too. A SynchroNode per category carries the category,
 * counts of pending images and children, the shared image callback and a finish listener. sync
 * recurses down the tree, syncList handles leaf categories, and downloadAssets queues one
 * category's images.
 */
package com.zentaro.db;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zentaro.datamodel.Category;
import com.zentaro.datamodel.Gallery;
import com.zentaro.datamodel.Item;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.fragments.GenericListFragment;
import com.zentaro.utils.ActionListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public class ModelSync {

    public static final String TAG = "ModelSync";

    /**
     * Adds every image it is about to request to node.pendingImages before starting any load; for
     * example, an image, a gallery of 3 items and 2 children add 1 + 3 + 2 = 6.
     */
    public static void downloadAssets(Context context, SynchroNode node) {
        Category cat = node.category;

        String id = cat.getName();

        Gallery g = cat.getGallery();
        String image = cat.getImage();
        cat.getImage();
        ArrayList<Category> childs = cat.getChilds();

        if (image != null) {
            node.pendingImages++;
        }

        if (g != null) {
            node.pendingImages += g.getItemCount();
        }

        if (childs != null) {
            node.pendingImages += childs.size();
        }

        // The Gallery queues its own items with the same node, after their count has already been
        // added above.
        if (g != null) {
            Log.d(TAG, "Loading sync gallery for: " + id);
            g.downloadAssets(context, node);
        }

        if (image != null) {
            ImageLoader.loadImageCache(image, context, node.imageCallback);
            Log.d(TAG, "Loading sync image for: " + id);
        }

        if (childs != null) {
            // One icon load per child, each sharing the node's image callback.
            for (Category child : childs) {
                ImageLoader.loadImageCache(child.getIcon(), context, node.imageCallback);
                Log.d(TAG, "Loading sync icon for : " + id);
            }
        }
    }

    /**
     * Starts a sync of cat over a window from now to seven days ahead; the finish listener logs
     * the elapsed time since node.createdAt and shows a toast.
     */
    public static void sync(final Activity activity, Category cat) {
        Calendar todayTime = Calendar.getInstance();
        Calendar todayTimeTmr = Calendar.getInstance();
        todayTimeTmr.add(Calendar.DAY_OF_YEAR, 7);
        final SynchroNode node = new SynchroNode();
        node.category = cat;
        node.finishListener = new ActionListener() {
            @Override
            public void actionPerformed() {
                long time = System.currentTimeMillis() - node.createdAt;
                Log.d(TAG, "Sync Finish !!!!!!!! in:  "+ time + " ms");
                Toast.makeText(activity, "Sync Finished", Toast.LENGTH_LONG).show();
            }

            @Override
            public void actionCanceled() {
                Log.d(TAG, "Sync Cancelled");

            }
        };
        sync(activity, todayTime.getTime(), todayTimeTmr.getTime(), node);
    }
    /**
     * Requests node.category with createTree true and tracking off, and passes offline true, so
     * while connected no cached copy is delivered before the network result.
     */
    public static void sync(final Activity activity, final Date startDate, final Date endDate, final SynchroNode node) {
        Log.d(TAG, "Sync category: "+node.category.getName());
        // The URL comes from CategoryProvider, built from the node's category id and the given
        // window.
        GenericEntityProvider.getEntity(activity, NoSQLDatabase.DB_TYPE_CATEGORY, node.category.getId(), CategoryProvider.getLoadURL(activity.getResources(), node.category.getId(), true, startDate, endDate, false), new EntityListener() {
            @Override
            public void loaded(EntityMap body) {

                Category cat = Category.parseChild(body);
                // Assets are queued from node.category, the category passed in, while the children
                // walked below come from the parsed response.
                downloadAssets(activity, node);

                if (cat.getChilds() != null) {
                    for (Category child : cat.getChilds()) {
                        SynchroNode childNode = new SynchroNode();
                        childNode.category = child;
                        if (!child.isWidget() || (child.getChilds() != null && child.getChilds().size() > 0)) node.addChild(childNode);
                        Log.d(TAG, "Sync add Node " + child.getName() + " with childs: " + child.getChilds());
                        // Children that have their own children recurse. Leaf children that are
                        // not widgets get their item lists synced. Leaf widgets have no further
                        // work, so they are not counted as pending children.
                        if (child.getChilds() != null && child.getChilds().size() > 0) {
                            // Recursion keeps the same window; childNode becomes the node whose
                            // checkChildren runs when its own response or failure arrives.
                            sync(activity, startDate, endDate, childNode);
                        } else {
                            if (!child.isWidget()) {
                                // A leaf child that is not a widget is synced as a list into its
                                // own childNode, not into this node.
                                syncList(activity, startDate, endDate, child.getId(), childNode);
                            }
                        }
                    }
                }
                // Called once all children have been added and their requests issued.
                node.checkChildren();
            }

            @Override
            public void loadedFail(String err) {
                // Failure is logged and the node is checked with no children added, so it still finishes.
                Log.e(TAG, err);
                node.checkChildren();
            }
        }, true);

    }

    /**
     * Issues two list loads for the same category and window that differ only in the argument 0 or
     * 1. Both count as pending on the node, and each one finishes on success, parse error or
     * failure, so the node reports once, after both lists and their images.
     */
    public static void syncList(final Activity activity, final Date start, final Date end, String id, final SynchroNode node) {
        node.pendingChildren += 2;
        GenericListFragment.loadItems(activity, id, 0, false, start, end, null, 0, 0, 0, null, false, new EntityListener() {
            @Override
            public void loaded(EntityMap body) {
                try {
                    // A RuntimeException from parsing or from queuing stops the remaining items;
                    // images already queued keep their counts.
                    java.util.List<Item> items = GenericListFragment.loadedList(body, false);
                    for (Item it : items) {
                        // Each image is counted before its load starts, as in downloadAssets.
                        node.pendingImages++;
                        ImageLoader.loadImageCache(it.getImage(), activity, node.imageCallback);
                        Log.d(TAG, "Loading sync image for: " + it.getImage());
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Sync List", e);
                }
                node.childFinished();
            }

            @Override
            public void loadedFail(String err) {
                Log.e(TAG, "Loaded Fail" + err);
                node.childFinished();
            }
        });
        // Same handling as the first load, with 1 in place of 0.
        GenericListFragment.loadItems(activity, id, 0, false, start, end, null, 1, 0, 0, null, false, new EntityListener() {
            @Override
            public void loaded(EntityMap body) {
                try {
                    java.util.List<Item> items = GenericListFragment.loadedList(body, false);
                    for (Item it : items) {
                        node.pendingImages++;
                        ImageLoader.loadImageCache(it.getImage(), activity, node.imageCallback);
                        Log.d(TAG, "Loading sync image for: " + it.getImage());
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Sync List", e);
                }
                node.childFinished();
            }

            @Override
            public void loadedFail(String err) {
                Log.e(TAG, "Loaded Fail" + err);
                node.childFinished();
            }
        });
    }
}
