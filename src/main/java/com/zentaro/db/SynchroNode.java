/*
 * Tracks completion of a tree of category syncs with two counters per node, one for children still
 * syncing and one for images still loading, which imageCallback settles on success or on error. A
 * node that reaches zero on both reports to its parent, and the root instead runs finishListener,
 * so every child and image must be registered before any of them finishes.
 */
package com.zentaro.db;

import android.util.Log;

import com.zentaro.datamodel.Category;
import com.zentaro.utils.ActionListener;
import com.squareup.picasso.Callback;

public class SynchroNode {

    public static final String TAG = "SyncNode";

    long createdAt = System.currentTimeMillis();
    int pendingChildren = 0;
    int pendingImages = 0;
    SynchroNode parent = null;
    ActionListener finishListener = null;
    Category category = null;


    synchronized void checkFinished() {
        Log.d(TAG, "Sync check finish child: "+pendingChildren+" imag: "+pendingImages+" childImg: "+pendingImages);
        if (pendingChildren == 0 && pendingImages == 0) {

            finishListener.actionPerformed();
        }
    }

    public synchronized void addChild(SynchroNode synchroNode) {
        pendingChildren++;
        synchroNode.parent = this;
    }

    public synchronized void addImage() {
        pendingImages++;
    }



    public Callback imageCallback = new Callback() {
        @Override
        public void onSuccess() {
            imageFinished();
            Log.d(TAG, "imageCallback Succedd. ");
        }

        @Override
        public void onError() {
            imageFinished();
            Log.e(TAG, "imageCallback with error. ");
        }
    };

    /**
     * Example: a root has two children with one image each; each image callback drops its child to
     * 0/0, which takes the root from 2 to 1 and then to 0, and the root, with no images of its own
     * pending, fires the listener.
     */
    synchronized void checkChildren(){
        Log.d(TAG, "Sync childs "+category.getName()+" Pending: "+pendingChildren);
        if (pendingChildren == 0 && pendingImages == 0) {
            if (parent == null) {
                checkFinished();
            } else {
                parent.childFinished();
            }

        }
    }
    synchronized void childFinished() {
        pendingChildren--;
        Log.d(TAG, "Sync childs "+category.getName()+" Pending: "+pendingChildren);
        checkChildren();
    }

    synchronized void imageFinished() {
        pendingImages--;
        Log.d(TAG, "Sync image "+category.getName()+" Pending: "+pendingImages);
        checkChildren();
    }
}
