/*
 * Shows the entries of one album in a two-column picture grid and keeps them in step with a
 * per-album JSON cache file and the server. onCreate reads its intent extras, then either loads
 * the cache (asking for a silent refresh when the file is stale) or, with no cache, runs a visible
 * server sync. A successful sync writes the server's item array to the cache file and reloads it
 * through the cache loader, so both paths merge data into the display by the same code. The loader
 * edits alItems, which the adapter holds as its own list, and uses a placeholder item with iItem 0
 * to show an empty state in one column. Tapping a picture opens a video player or a picture
 * viewer.
 */
package com.zalmelix.studentportal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.studentportal.classes.Album;
import com.zalmelix.studentportal.classes.AlbumItem;
import com.zalmelix.studentportal.classes.Student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// ##################################################################################################

public class HomeAlbumItems extends AppCompatActivity
{
    // Declaration
    public Student objStudent;
    /**
     * Supplies iAlbum for the cache file name and the server request, and sTitle for the toolbar;
     * it must be present in the intent, or onCreate fails on first use.
     */
    public Album objAlbum;
    /**
     * Its lowercase form prefixes the cache file name and its first five characters are sent to
     * the server, so it must hold at least five characters.
     */
    public String sType;

    // Declaration
    public ItemsAdapter objAdapter;
    public LinearLayoutManager llManager;
    public RecyclerView rvItems;
    /**
     * The same list object is given to the adapter as its items, so edits made here or through the
     * adapter are seen by both; only the adapter methods send change notifications.
     */
    public ArrayList<AlbumItem> alItems;

    // Declaration
    public Snackbar objSnackbar;

    // ----------------------------------------------------------------------------------------------
    /*  override */ public void onCreate (Bundle icicle)
    {
        // Call the super implementation
        super.onCreate(icicle);

        // Set the layout
        setContentView(R.layout.home_album_items);

        // Enable Crashlytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Tags crash reports with the signed-in account id and username held in App.
        FirebaseCrashlytics.getInstance().setUserId(App.sAccountId);
        FirebaseCrashlytics.getInstance().setCustomKey("Username", App.sUsername);

        // Retrieve the dataset from the caller's intent
        this.objStudent = (Student)getIntent().getSerializableExtra("Student");
        this.objAlbum = (Album)getIntent().getSerializableExtra("Album");
        this.sType = getIntent().getStringExtra("Type");

        // To setup the action bar
        Toolbar objToolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(objToolbar);
        // getSupportActionBar returns the toolbar here only because it was installed on the line
        // above.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // To set-up the action bar
        this.getSupportActionBar().setTitle(this.objAlbum.sTitle);

        // Setup the Snackbar
        this.objSnackbar = Snackbar.make(findViewById(R.id.llContents), "Refreshing ...", Snackbar.LENGTH_LONG);

        // Setup the items grid
        this.rvItems = findViewById(R.id.rvItems);
        this.alItems = new ArrayList<>();
        this.objAdapter = new ItemsAdapter(HomeAlbumItems.this, alItems);
        this.rvItems.setHasFixedSize(false);
        this.rvItems.setAdapter(this.objAdapter);
        // Two columns, 40 px of horizontal spacing and no outer margins; getItemOffsets shows how
        // the spacing is split.
        this.rvItems.addItemDecoration(new GridSpacingItemDecoration(2, 40, false));
        // Starts at two columns; each cache load replaces the manager with one or two columns
        // depending on whether any real item exists.
        this.llManager = new GridLayoutManager(this, 2);
        this.llManager.scrollToPosition(0);
        this.rvItems.setLayoutManager(this.llManager);

        // Check if file exists
        long iModifiedTime = Common.getModifiedTime(this, this.sType.toLowerCase() + "-album-items-" + this.objAlbum.iAlbum + ".json");
        // Example name: a type of "Photos" and album 12 give "photos-album-items-12.json"; a
        // modified time of 0 or less takes the no-cache branch.
        if (iModifiedTime > 0)
        {
            // Load the cached items, refreshing from the server if older than two minutes
            boolean bSync = (System.currentTimeMillis() > (iModifiedTime + App.CACHE_TIME));
            // The cache is shown in both cases; the flag only decides whether a silent server sync
            // follows, and it is set once the current time passes the file time plus
            // App.CACHE_TIME.
            new CachedItemsLoadTask(bSync).execute();
        }
        else
        {
            // Execute the sync task
            new ServerItemsSyncTask(false).execute();
        }

    }
    // ----------------------------------------------------------------------------------------------
    public class CachedItemsLoadTask extends AsyncTask<Void, Void, String>
    {
        // Declaration(s)
        public boolean bRefreshRequested;

        // ROUTINE: Constructor
        public CachedItemsLoadTask(boolean bRefresh)
        {
            // Save the caller's preference
            this.bRefreshRequested = bRefresh;

            // Change the displayed text color to white
            objSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            // Runs in the constructor on the calling thread, so the snackbar is styled before the
            // background read starts.
            TextView tvSnackbarText = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbarText.setTextColor(Color.parseColor("#ffffff"));
        }
        /* override */ public void onPreExecute()
        {
            // Call the super implementation
            super.onPreExecute();
        }
        /* override */ public String doInBackground (Void... params)
        {
            // Read the *.json file content
            return Common.readFile(getBaseContext(), sType.toLowerCase() + "-album-items-" + objAlbum.iAlbum + ".json");
        }
        /* override */ public void onPostExecute (String sResponse)
        {
            // Runs on the UI thread after the file read; a null or empty read leaves the list as
            // it is and falls through to the empty-state check.
            try
            {
                // Skip an empty data file
                if ((sResponse != null) && (sResponse.equalsIgnoreCase("") == false))
                {
                    // Get the array from the JSONObject
                    JSONArray jaItems = new JSONArray(sResponse);
                    // Collects every Id in the file so the pruning pass below can tell which
                    // displayed items have disappeared.
                    ArrayList<Integer> alIds = new ArrayList<>();

                    // Items are matched by Id: an unknown Id is inserted after the lone
                    // placeholder is dropped, and a known Id has its fields overwritten in place.
                    // Each object needs Id, Title, Date, Details and Picture, or the getter throws
                    // and the catch shows the error bar.
                    for (int c = 0; c < jaItems.length(); c++)
                    {
                        // Create a new object
                        int iItem = jaItems.getJSONObject(c).getInt("Id");
                        alIds.add(iItem);
                        String sTitle = jaItems.getJSONObject(c).getString("Title");
                        String sDate = jaItems.getJSONObject(c).getString("Date");
                        String sDetails = jaItems.getJSONObject(c).getString("Details");
                        String sPicture = jaItems.getJSONObject(c).getString("Picture");
                        // Video is optional; a missing key becomes an empty string, which the
                        // click handler reads as a picture-only item.
                        String sVideo = jaItems.getJSONObject(c).has("Video") ? jaItems.getJSONObject(c).getString("Video") : "";

                        // Create a new object
                        AlbumItem objItem = new AlbumItem(iItem, sTitle, sDetails, sDate, sPicture, sVideo);

                        // Add the new entry on the top of the list
                        if (objAdapter.exists(objItem) == false)
                        {
                            // Check if the first entry and it is the "Empty" block
                            if ((objAdapter.getItemCount() == 1) && (alItems.get(0).iItem == 0))
                            {
                                // Remove this entry
                                objAdapter.remove(0);
                            }

                            // Add the new item
                            objAdapter.add(objItem);
                        }
                        else
                        {
                            // Just update the existing item
                            objAdapter.update(objItem);
                        }
                    }

                    // Remove the items no longer in the file
                    for (int c = alItems.size() - 1; c >= 0; c--)
                    {
                        // Walks backwards so removing index c never shifts indices still to be
                        // checked; this also drops the placeholder unless the file itself contains
                        // Id 0.
                        if (alIds.contains(alItems.get(c).iItem) == false)
                        {
                            objAdapter.remove(c);
                        }
                    }

                    // To sort the items
                    Collections.sort(alItems);
                    // Sorting then reversing leaves the list in the reverse of AlbumItem's natural
                    // order.
                    Collections.reverse(alItems);

                    // Scroll to the last item
                    rvItems.scrollToPosition(objAdapter.getItemCount() - 1);
                }
            }
            catch (Exception e)
            {
                // Reached after a partial merge as well; items already added or updated before the
                // failure stay displayed.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Set the layout manager appropriately
            if (objAdapter.getItemCount() == 0)
            {
                // Setup the data display
                llManager = new GridLayoutManager(HomeAlbumItems.this, 1);
                // One column, so the single placeholder entry takes the whole row.
                rvItems.setLayoutManager(llManager);

                // Add the empty block entry
                objAdapter.add(new AlbumItem());
            }
            else
            {
                // Setup the data display
                llManager = new GridLayoutManager(HomeAlbumItems.this, 2);
                rvItems.setLayoutManager(llManager);
            }

            // Read server data if requested
            if (this.bRefreshRequested)
            {
                // Started only after the cached items are on screen, and silent so no progress box
                // covers them; the sync's own reload passes false, so this chain never loops.
                new ServerItemsSyncTask(true).execute();
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    public class ServerItemsSyncTask extends AsyncTask<Void, Void, String>
    {
        // Declaration
        public ProgressBox progressBox;
        /**
         * True for background refreshes: no progress box is shown or dismissed, though errors
         * still raise the snackbar.
         */
        public boolean bSilentSync;

        // Constructor
        public ServerItemsSyncTask(boolean bSilent)
        {
            // Initialize the progress box
            progressBox = ProgressBox.setup(HomeAlbumItems.this);

            // Save an instance of the caller data
            bSilentSync = bSilent;

            // Change the displayed text color to white
            objSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorRed));
            TextView tvSnackbarText = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbarText.setTextColor(Color.parseColor("#ffffff"));
        }
        /* override */ public void onPreExecute()
        {
            // Call the super implementation
            super.onPreExecute();

            // If this is not a silent run
            if (bSilentSync == false)
            {
                // To show the updating progress dialog
                progressBox.show();
            }
        }
        /* override */ public String doInBackground(Void... params)
        {
            // Prepare query parameters
            ContentValues cvData = new ContentValues();
            // substring(0, 5) sends only the first five characters of the type, so a type of
            // "Events" is sent as "Event".
            cvData.put("AccountId", App.sAccountId);
            cvData.put("Album", objAlbum.iAlbum);
            cvData.put("Type", sType.substring(0, 5));

            // Return the response
            return API.POST("gallery-items.php", cvData);
        }
        /* override */ public void onPostExecute (String sResponse)
        {
            try
            {
                // Save the response data
                JSONObject jsonResponse = new JSONObject(sResponse);
                // A response that is not a JSON object throws in the line above and reaches the
                // catch, showing the same error bar as a status other than OK.
                String sStatus = jsonResponse.getString("Status");

                // Determine the data validity and sync
                if (sStatus.equalsIgnoreCase("OK"))
                {
                    // Save this data locally
                    String sItemsData = jsonResponse.getJSONArray("Items").toString();

                    // Only the Items array is cached, which is exactly what CachedItemsLoadTask
                    // parses; the reload asks for no further refresh. If the write fails, nothing
                    // is reloaded and no error is shown.
                    if (Common.writeFile(getBaseContext(), sType.toLowerCase() + "-album-items-" + objAlbum.iAlbum + ".json", sItemsData))
                    {
                        // To read from the locally saved file
                        new CachedItemsLoadTask(false).execute();
                    }
                }
                else
                {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.show();
                }
            }
            catch (Exception e)
            {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Close the wait dialog
            if ((bSilentSync == false) && (progressBox != null) && (progressBox.isShowing()))
            {
                // Mirrors onPreExecute: only a run that was not silent showed the box.
                progressBox.dismiss();
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder>
    {
        // Declaration(s)
        public Context context;
        /**
         * The activity's alItems list itself, so getItemCount and binding reflect the tasks' edits
         * directly.
         */
        public List<AlbumItem> items;

        /**
         * Holds the title and picture views looked up once per inflated cell, so binding does not
         * search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView tvTitle;
            public ImageView ivPicture;

            public ViewHolder (View v)
            {
                super(v);
                tvTitle = v.findViewById(R.id.tvTitle);
                ivPicture = v.findViewById(R.id.ivPicture);
            }
        }
        public ItemsAdapter (Context context, List<AlbumItem> items)
        {
            this.items = items;
            this.context = context;
        }

        /**
         * Shared by every picture; the tapped position is read back from the content description
         * that onBindViewHolder stores on the ImageView.
         */
        public View.OnClickListener onItemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int iPosition = Integer.parseInt(view.getContentDescription().toString());
                AlbumItem objItem = items.get(iPosition);
                // A non-empty Video value opens VideoPlayer, otherwise PictureViewer; both receive
                // the picture and video strings.
                Class classToLoad = (objItem.sVideo.equalsIgnoreCase("") == false) ? VideoPlayer.class : PictureViewer.class;

                Intent intent = new Intent(context, classToLoad);
                intent.putExtra("Picture", objItem.sPicture);
                intent.putExtra("Video", objItem.sVideo);
                startActivity(intent);
            }
        };
        /**
         * Each position gets its own view type, so onCreateViewHolder is asked per position and
         * can choose between the entry and empty layouts; the placeholder has a type of its own,
         * so its holder never serves an item.
         */
        @Override
        public int getItemViewType (int position)
        {
            return (items.get(position).iItem == 0) ? -1 : position;
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        /* override */ public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Declaration
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Select to show the appropriate template
            View listItem = inflater.inflate(R.layout.home_album_items_entry, parent, false);
            // Decided by the list contents rather than viewType: the empty layout is used only
            // while the placeholder is the sole item.
            if ((alItems.size() == 1) && (alItems.get(0).iItem == 0))
            {
                listItem = inflater.inflate(R.layout.home_album_items_empty, parent, false);
            }

            return new ViewHolder(listItem);
        }
        /* override */ public void onBindViewHolder(final ViewHolder holder, int position)
        {
            // Get the current list item's data
            AlbumItem objItem = items.get(position);

            // Populate the layout with data
            if ((objItem != null) && (holder != null) && (holder.tvTitle != null))
            {
                // The placeholder has iItem 0 and is left unbound, showing its layout as inflated.
                if (objItem.iItem != 0)
                {
                    holder.tvTitle.setText(objItem.sTitle);
                    // The ObjectKey on the picture string ties cached images to that string, the
                    // 0.2 thumbnail first shows a copy at one fifth of the target size, and the
                    // placeholder mipmap shows until either arrives, with a cross-fade at the end.
                    GlideApp.with(context).load(objItem.sPicture).signature(new ObjectKey(objItem.sPicture)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(holder.ivPicture);

                    // Attach an event handler
                    holder.ivPicture.setContentDescription(String.valueOf(position));
                    // The position is stored as text so the shared listener can parse it back.
                    holder.ivPicture.setOnClickListener(onItemClickListener);
                }
            }
        }
        @Override
        public int getItemCount()
        {
            return items.size();
        }
        public void add(int position, AlbumItem item)
        {
            items.add(position, item);
            notifyItemInserted(position);
        }
        /**
         * Inserts at the front, so items read from the file appear in reverse file order until the
         * loader sorts the list.
         */
        public void add(AlbumItem item)
        {
            items.add(0, item);
            notifyItemInserted(0);
        }
        /**
         * Linear scan that compares iItem only, so an item whose title or picture changed still
         * counts as existing.
         */
        public boolean exists(AlbumItem objItem)
        {
            // Declaration
            boolean bExists = false;

            for (int i = 0; i < this.items.size(); i ++)
            {
                if (this.items.get(i).iItem == objItem.iItem)
                {
                    bExists = true;
                    break;
                }
            }

            return bExists;
        }
        public void update(AlbumItem item)
        {
            // Stays 0 when no Id matches, in which case position 0 is notified without any data
            // change.
            int position = 0;

            for (int i = 0; i < this.items.size(); i++)
            {
                if (this.items.get(i).iItem == item.iItem)
                {
                    this.items.get(i).sTitle = item.sTitle;
                    this.items.get(i).sDate = item.sDate;
                    this.items.get(i).sDetails = item.sDetails;
                    this.items.get(i).sPicture = item.sPicture;
                    this.items.get(i).sVideo = item.sVideo;
                    position = i;
                    break;
                }
            }

            notifyItemChanged(position);
        }
        public void remove(AlbumItem item)
        {
            // indexOf uses AlbumItem's equals; the item must be in the list, since a missing one
            // gives -1 and remove(-1) throws.
            int position = this.items.indexOf(item);
            this.items.remove(position);
            notifyItemRemoved(position);
        }
        public void remove(int position)
        {
            this.items.remove(position);
            notifyItemRemoved(position);
        }
    }

    // ----------------------------------------------------------------------------------------------
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration
    {
        public int spanCount;
        public int spacing;
        public boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge)
        {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        /**
         * Sets only the left and right offsets, so this decoration adds no gap between rows.
         * Example with spanCount 2, spacing 40 and no edges: column 0 gets left 0 and right 40 -
         * 40/2 = 20, column 1 gets left 40/2 = 20 and right 40 - 80/2 = 0, which leaves a 40 px
         * gap between cells and none at the outer edges.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // Declaration(s)
            int position = parent.getChildAdapterPosition(view); // item position
            // The span count is fixed at construction and does not follow the switch to a
            // one-column manager, so the lone placeholder at position 0 still gets left 0 and
            // right 20.
            int column = position % spanCount; // item column

            if (includeEdge)
            {
                // With edges, the same case gives column 0 left 40 and right 20, and column 1 left
                // 20 and right 40, so the outer margins match the inner gap.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
            }
            else
            {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
            }
        }
    }
    // ----------------------------------------------------------------------------------------------
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Declaration
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            // The toolbar's up arrow, enabled in onCreate, behaves like the back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    // ----------------------------------------------------------------------------------------------
    /*  override */ public void onPause()
    {
        // Call the super implementation
        super.onPause();

        // For a smooth close
        if (objSnackbar != null)
        {
            // An error bar still showing is dismissed when the screen pauses instead of
            // lingering.
            objSnackbar.dismiss();
        }
    }
}
