package com.zentaro.tracking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zentaro.main.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

public class TrackAppMainActivity extends AppCompatActivity {
    private static TrackAppMainActivity mSingleton = null;

    private List<TrackRoute> mTrackRouteList = null;

    public static final String TRACK_ROUTE_DISPLAY_MODE = "com.app.jec.trackapp.TRACK_ROUTE_DISPLAY_MODE";
    public static final String TRACK_ROUTE_SELECTED = "com.app.jec.trackapp.TRACK_ROUTE_SELECTED";

    public static TrackAppMainActivity getSingleton() {
        return mSingleton;
    }

    /**
     * It restores the list of TrackRoutes from trackAppMainData.dat in the external files directory and puts
     * them into the mTrackRouteList.
     * If it could not find the file, or it could not properly deserialize the contained object, a new instance of
     * the mTrackRouteList is created.
     */
    private void restoreTrackRoutes() {

        Log.i("TrackAppMainActivity", "on restoreTrackRoutes");

        List<TrackRoute> trackAppMainData = null;
        try {

            //Testing for listing files of the application

            String[] listFiles = getFilesDir().list();
            if (listFiles != null && listFiles.length > 0)
                Log.i("TrackAppMainActivity", "DIR:" + listFiles[0]);


            File externalDir = getExternalFilesDir(null);
            Log.i("TrackAppMainActivity", "DIR2:" + externalDir);

            File file = new File(externalDir, "trackAppMainData.dat");

            Log.i("TrackAppMainActivity", "DIR:" + getFilesDir());

            Log.i("TrackAppMainActivity", "CACHE:" + getCacheDir());

            //We open the file

            FileInputStream fis = new FileInputStream(file);

            //We create the input stream for the serialized object. It reads only the classes
            //that a saved track list is made of, so a file of any other objects is not restored

            ObjectInputStream ois = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!desc.getName().matches("(com\\.zentaro\\.tracking|java\\.util|sun\\.util\\.calendar|libcore\\.util)\\.\\w+|java\\.lang\\.(Number|Double)|\\[[IJZB]")) {
                        throw new InvalidClassException(desc.getName(), "not part of a track list");
                    }
                    return super.resolveClass(desc);
                }
            };

            //We try to deserialize the object

            trackAppMainData = (List<TrackRoute>) ois.readObject();

            //We close the object input stream

            ois.close();

            Toast.makeText(getBaseContext(), "Tracks restored successfully!", Toast.LENGTH_SHORT).show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mTrackRouteList = trackAppMainData;

        if (mTrackRouteList == null) {

            //If it does not exists we create one

            mTrackRouteList = new ArrayList<TrackRoute>();
        }
    }


    /**
     * It saves the mTrackRouteList into trackAppMainData.dat in the external files directory
     * if the mTrackRouteList is not null.
     */
    private void saveTrackRoutes() {

        Log.i("TrackAppMainActivity", "on saveTrackRoutes");

        //If the mTrackRouteList exists

        if (mTrackRouteList != null) {

            try {
                //Testing for listing files of the application

                String[] listFiles = getFilesDir().list();

                if (listFiles != null && listFiles.length > 0)
                    Log.i("TrackAppMainActivity", "DIR:" + listFiles[0]);

                File externalDir = getExternalFilesDir(null);

                Log.i("TrackAppMainActivity", "DIR2:" + externalDir);


                File file = new File(externalDir, "trackAppMainData.dat");

                Log.i("TrackAppMainActivity", "DIR:" + getFilesDir());

                Log.i("TrackAppMainActivity", "CACHE:" + getCacheDir());

                //We open the file

                FileOutputStream fos = new FileOutputStream(file);


                //We create the output stream to serialize the object

                ObjectOutputStream oos = new ObjectOutputStream(fos);

                //We try to serialize the object

                oos.writeObject(mTrackRouteList);

                //We flush open streams

                oos.flush();

                //We close the object output stream

                oos.close();

                Toast.makeText(getBaseContext(), "Tracks saved successfully!", Toast.LENGTH_SHORT).show();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public List<TrackRoute> getTrackRouteList() {
        return mTrackRouteList;
    }

    public void newTrackRoute(View view) {

        Intent i = new Intent(this, TrackRouteActivity.class);

        i.putExtra(TRACK_ROUTE_DISPLAY_MODE, "NEW");

        startActivity(i);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i("TrackAppMainActivity", "START!");

        if (mSingleton == null) {

            mSingleton = this;

        } else {

            Log.i("TrackAppMainActivity", "NO-REENTRANT!");

            System.exit(0);
        }

        restoreTrackRoutes();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_track_app_main);

        ListView list = (ListView) findViewById(R.id.track_routes);
        list.setAdapter(new TrackRouteAdapter(this, (ArrayList<TrackRoute>) mTrackRouteList));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackRoute(mTrackRouteList.get(position));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated screen (a rotation) is then let in by onCreate.
        if (mSingleton == this) {
            mSingleton = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A route recorded in TrackRouteActivity has joined the list: keep it and show it.
        saveTrackRoutes();
        ((TrackRouteAdapter) ((ListView) findViewById(R.id.track_routes)).getAdapter()).notifyDataSetChanged();
    }

    public void showTrackRoute(TrackRoute trackRoute) {
        Intent i = new Intent(this, TrackRouteActivity.class);

        i.putExtra(TRACK_ROUTE_DISPLAY_MODE, "SHOW");

        int index = mTrackRouteList.indexOf(trackRoute);

        Log.i("TrackAppMainActivity", "INDEX:" + index);

        i.putExtra(TRACK_ROUTE_SELECTED, index);

        startActivity(i);
    }
}
