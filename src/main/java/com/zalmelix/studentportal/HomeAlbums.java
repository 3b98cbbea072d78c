/*
 * Shows a two-column grid of photo albums of one type, read from a per-type JSON cache file and
 * refreshed from the server. onCreateView builds the views once. It then starts either
 * CacheLoadTask (when a cache file exists) or a visible FetchAlbumsTask. FetchAlbumsTask posts to
 * gallery-albums.php, writes the returned Albums array to the cache file and hands off to
 * CacheLoadTask, which merges the file into the list by Id. The adapter reads the same list as
 * alAlbums. An album with iAlbum 0 stands for "no albums" and switches the grid to one column.
 * Tapping an album opens HomeAlbumItems with the student, the album and the type.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.studentportal.classes.Album;
import com.zalmelix.studentportal.classes.Student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeAlbums extends Fragment {

    /**
     * Context captured in onCreateView; the tasks, the adapter and Glide all use it.
     */
    public Context        cActivity;
    /**
     * Root view kept after the first inflate so later onCreateView calls return it unchanged.
     */
    public View           vRoot;
    public ViewGroup      vGroup;
    public Student        objStudent;
    public String         sType;
    public RecyclerView   rvAlbums;
    /**
     * Backing list shared with objAdapter.items; the tasks and the adapter both mutate and read
     * it.
     */
    public ArrayList<Album> alAlbums;
    public AlbumsAdapter  objAdapter;
    public LinearLayoutManager llManager;
    public SwipeRefreshLayout srLayout;
    /**
     * True only while a swipe started the current load; it stops the tasks from showing the
     * progress box on top of the spinner.
     */
    public boolean        bSwipeRefresh = false;
    /**
     * One snackbar reused by every task; each task restyles it before showing an error.
     */
    public Snackbar       objSnackbar;

    /**
     * Type stays empty until onCreateView reads the "Type" argument.
     */
    public HomeAlbums() {
        this.sType = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the kept view skips re-inflating and starting a new load each time the view is
        // recreated, so the loaded list survives.
        if (this.vRoot != null) {
            return this.vRoot;
        }

        this.vGroup   = container;
        this.vRoot    = inflater.inflate(R.layout.home_albums, container, false);
        // The fragment must be created with a "Student" Serializable and a "Type" string in its
        // arguments.
        this.objStudent = (Student) getArguments().getSerializable("Student");
        this.sType    = getArguments().getString("Type");
        this.cActivity = getContext();

        this.srLayout = this.vRoot.findViewById(R.id.srlAlbums);
        // The refresh spinner cycles through these four colors.
        this.srLayout.setColorSchemeColors(
                Color.parseColor("#bb0000"),
                Color.parseColor("#ff9900"),
                Color.parseColor("#00bb00"),
                Color.parseColor("#0000bb")
        );
        // The bar only ever shows errors, for Snackbar.LENGTH_LONG; onPause dismisses it.
        this.objSnackbar = Snackbar.make(this.srLayout, "Refreshing ...", Snackbar.LENGTH_LONG);
        this.srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Flags the swipe; FetchAlbumsTask stops the spinner when it ends, whatever the
                // result.
                bSwipeRefresh = true;
                new FetchAlbumsTask(true).execute();
            }
        });

        this.rvAlbums  = this.vRoot.findViewById(R.id.rvAlbums);
        this.alAlbums  = new ArrayList<>();
        this.objAdapter = new AlbumsAdapter(cActivity, alAlbums);
        this.rvAlbums.setHasFixedSize(false);
        this.rvAlbums.setAdapter(this.objAdapter);
        // Spacing of 40 px with 2 columns and no outer edges: column 0 gets left 0 and right 40 -
        // 20 = 20, and column 1 gets left 20 and right 40 - 40 = 0, so the gap between the columns
        // adds up to 40.
        this.rvAlbums.addItemDecoration(new GridSpacingItemDecoration(2, 40, false));

        // Starts at two columns; CacheLoadTask switches to one column while only the placeholder
        // is shown.
        this.llManager = new GridLayoutManager(getContext(), 2);
        this.llManager.scrollToPosition(0);
        this.rvAlbums.setLayoutManager(this.llManager);

        // Show the cached albums first; refresh from the server if the cache is older than two minutes
        long lModifiedTime = Common.getModifiedTime(cActivity, this.sType.toLowerCase() + "-albums.json");
        // A modified time above zero means the cache file exists. It is shown at once, and a
        // silent fetch follows only when the file is older than App.CACHE_TIME milliseconds.
        // Without a cache, the fetch runs with the progress box.
        if (lModifiedTime > 0) {
            new CacheLoadTask((System.currentTimeMillis() > (lModifiedTime + App.CACHE_TIME))).execute();
        }
        else {
            new FetchAlbumsTask(false).execute();
        }

        return this.vRoot;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (objSnackbar != null) {
            objSnackbar.dismiss();
        }
    }

    /**
     * Reads the cached albums file on a worker thread and merges it into the adapter on the main
     * thread. When bRefresh is set, it then starts a silent network fetch.
     */
    public class CacheLoadTask extends AsyncTask<Void, Void, String> {
        public boolean bRefresh;

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Runs on the thread that creates the task and touches views, so it must be created on the
         * main thread.
         */
        public CacheLoadTask(boolean bRefresh) {
            this.bRefresh = bRefresh;
            objSnackbar.getView().setBackgroundColor(cActivity.getResources().getColor(R.color.colorRed));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... params) {
            return Common.readFile(cActivity, sType.toLowerCase() + "-albums.json");
        }

        @Override
        public void onPostExecute(String sData)
        {
            try {
                // A missing or empty file leaves the list untouched; the placeholder check below
                // still runs.
                if (sData != null && !sData.equalsIgnoreCase("")) {
                    JSONArray jArray = new JSONArray(sData);
                    ArrayList<Integer> alIds = new ArrayList<>();
                    for (int i = 0; i < jArray.length(); i++) {
                        // Each entry needs Id, Title, Date, Details and Picture. A missing key
                        // throws, which jumps to the error snackbar, and the rows merged before it
                        // stay in place.
                        int iAlbum = jArray.getJSONObject(i).getInt("Id");
                        alIds.add(iAlbum);
                        String sTitle = jArray.getJSONObject(i).getString("Title");
                        String sDate = jArray.getJSONObject(i).getString("Date");
                        String sDetails = jArray.getJSONObject(i).getString("Details");
                        String sPicture = jArray.getJSONObject(i).getString("Picture");
                        Album objAlbum = new Album(iAlbum, sTitle, sDetails, sDate, sPicture);
                        // Merging by Id stops repeated loads from duplicating rows. Albums absent
                        // from the file are removed after the loop.
                        if (objAdapter.exists(objAlbum)) {
                            objAdapter.update(objAlbum);
                        }
                        else {
                            // The placeholder row is dropped just before the first real album goes
                            // in. add inserts at index 0, so new rows arrive in reverse file order
                            // until the sort.
                            if (objAdapter.getItemCount() == 1 && alAlbums.get(0).iAlbum == 0) {
                                objAdapter.remove(0);
                            }
                            objAdapter.add(objAlbum);
                        }
                    }
                    // Walks backwards so removing a row does not shift the indices still to visit;
                    // for example, with ids [5, 9, 7] and a file holding only 5, index 2 and then
                    // index 1 are removed.
                    for (int i = alAlbums.size() - 1; i >= 0; i--) {
                        if (!alIds.contains(alAlbums.get(i).iAlbum)) objAdapter.remove(i);
                    }
                    // Sorts the adapter's list in place by Album's own ordering.
                    Collections.sort(alAlbums);
                }
            }
            catch (Exception e) {
                // Any parse error, including a malformed file, ends here and shows the shared red
                // snackbar.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // An empty list becomes a single blank Album in a one-column grid, so the empty layout
            // fills the width.
            if (objAdapter.getItemCount() == 0) {
                llManager = new GridLayoutManager(getContext(), 1);
                rvAlbums.setLayoutManager(llManager);
                objAdapter.add(new Album());
            }
            else if (objAdapter.getItemCount() != 1 || objAdapter.items.get(0).iAlbum != 0) {
                llManager = new GridLayoutManager(getContext(), 2);
                rvAlbums.setLayoutManager(llManager);
            }

            // Stops the swipe spinner only when a swipe started this load.
            if (bSwipeRefresh) {
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }

            // Chained fetch is silent because cached rows are already on screen.
            if (bRefresh)
            {
                new FetchAlbumsTask(true).execute();
            }
        }
    }

    /**
     * Posts the account and type to the server. On an OK status, it caches the Albums array and
     * reloads through CacheLoadTask(false). silent suppresses the progress box.
     */
    public class FetchAlbumsTask extends AsyncTask<Void, Void, String> {
        /**
         * Progress box is built when the task is constructed, using the fragment's context.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        public boolean silent;

        public FetchAlbumsTask(boolean silent) {
            this.silent = silent;
            objSnackbar.getView().setBackgroundColor(cActivity.getResources().getColor(R.color.colorRed));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... params) {
            ContentValues data = new ContentValues();
            data.put("AccountId", App.sAccountId);
            data.put("Type", sType);
            // Returns the raw response text; anything that is not a JSON object makes the parse
            // below throw.
            return API.POST("gallery-albums.php", data);
        }

        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject jObject = new JSONObject(result);
                if (jObject.getString("Status").equalsIgnoreCase("OK")) {
                    String sData = jObject.getJSONArray("Albums").toString();
                    // Only the Albums array is cached, which is the shape CacheLoadTask parses. If
                    // the write fails, the list is not reloaded.
                    if (Common.writeFile(cActivity, sType.toLowerCase() + "-albums.json", sData)) {
                        new CacheLoadTask(false).execute();
                    }
                }
                else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.show();
                }
            }
            catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // Spinner and swipe flag are reset after every fetch, whatever the outcome.
            srLayout.setRefreshing(false);
            bSwipeRefresh = false;
            // Silent fetches never showed the box, so there is nothing to dismiss.
            if (silent) return;
            if (progressBox != null && progressBox.isShowing()) {
                progressBox.dismiss();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // A swipe already shows its own spinner, and a silent fetch shows nothing.
            if (bSwipeRefresh || silent) return;
            progressBox.show();
        }
    }

    /**
     * Sets only left and right offsets per column, so rows get no vertical spacing. The column is
     * taken as adapter position mod spanCount.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        public int spanCount;
        public int spacing;
        public boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount   = spanCount;
            this.spacing     = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view) % this.spanCount;
            if (this.includeEdge) {
                // With edges included, spacing 40 and 2 columns: column 0 gets left 40 and right
                // 20, and column 1 gets left 20 and right 40.
                outRect.left  = this.spacing - position * this.spacing / this.spanCount;
                outRect.right = (position + 1) * this.spacing / this.spanCount;
            }
            else {
                outRect.left  = position * this.spacing / this.spanCount;
                outRect.right = this.spacing - (position + 1) * this.spacing / this.spanCount;
            }
        }
    }

    /**
     * Adapter over the fragment's album list; items is the same list object as alAlbums.
     */
    public class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.ViewHolder> {
        public List<Album> items;

        public AlbumsAdapter(Context context, List<Album> items) {
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater objInflater = LayoutInflater.from(parent.getContext());
            View v = objInflater.inflate(R.layout.home_albums_item, parent, false);
            // The layout is picked when the holder is created, from the list state at that moment.
            // getItemViewType returns the position, so holders are never shared between positions,
            // and -1 for the placeholder, so its holder never serves an album.
            if (alAlbums.size() == 1 && alAlbums.get(0).iAlbum == 0) {
                v = objInflater.inflate(R.layout.home_albums_empty, parent, false);
            }
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Album objAlbum = this.items.get(position);
            // Skips the placeholder (iAlbum 0) and any holder whose layout has no title view.
            if (objAlbum == null || holder == null || holder.tvTitle == null || objAlbum.iAlbum == 0) return;

            holder.tvTitle.setText(objAlbum.sTitle);
            // Glide loads the picture URL with the URL itself as the cache signature. It shows a
            // 20%-size thumbnail and the placeholder while loading, then cross-fades in.
            GlideApp
                    .with(cActivity)
                    .load(objAlbum.sPicture)
                    .signature(new ObjectKey(objAlbum.sPicture))
                    .thumbnail(0.2f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.ivPicture);
            // The bound position is stored as text in the content description so the shared
            // clickListener can find the album.
            holder.ivPicture.setContentDescription(String.valueOf(position));
            holder.ivPicture.setOnClickListener(clickListener);
        }

        /**
         * Inserts at the top; CacheLoadTask relies on its later sort for the final order.
         */
        public void add(Album objAlbum) {
            items.add(0, objAlbum);
            notifyItemInserted(0);
        }

        public void add(int position, Album objAlbum) {
            items.add(position, objAlbum);
            notifyItemInserted(position);
        }

        /**
         * Matches by iAlbum only, with a linear scan.
         */
        public boolean exists(Album objAlbum)
        {
            boolean bFound = false;
            for (int i = 0; i < this.items.size(); i++)
            {
                if (items.get(i).iAlbum == objAlbum.iAlbum)
                {
                    bFound = true;
                    break;
                }
            }
            return bFound;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The placeholder gets type -1 and every album its own position, so
            // onCreateViewHolder's layout choice stays tied to that type.
            return (items.get(position).iAlbum == 0) ? -1 : position;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        public void remove(int position) {
            this.items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Finds the row with Album.equals. An album not in the list gives -1, and removing at -1
         * throws.
         */
        public void remove(Album objAlbum) {
            int position = this.items.indexOf(objAlbum);
            this.items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Copies the fields into the existing object, keeping its identity in the list. With no
         * matching id, position stays 0 and row 0 is refreshed.
         */
        public void update(Album objAlbum) {
            int position = 0;
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).iAlbum == objAlbum.iAlbum) {
                    this.items.get(i).sTitle = objAlbum.sTitle;
                    this.items.get(i).sDate = objAlbum.sDate;
                    this.items.get(i).sDetails = objAlbum.sDetails;
                    this.items.get(i).sPicture = objAlbum.sPicture;
                    position = i;
                    break;
                }
            }
            notifyItemChanged(position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvTitle;
            public ImageView ivPicture;

            public ViewHolder(View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tvTitle);
                ivPicture = v.findViewById(R.id.ivPicture);
            }
        }

        /**
         * One listener for every picture. It parses the position from the content description and
         * passes the student, the album and the type to HomeAlbumItems.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = Integer.parseInt(v.getContentDescription().toString());
                Album objAlbum = items.get(position);
                Intent intent = new Intent(getActivity(), HomeAlbumItems.class);
                intent.putExtra("Student", objStudent);
                intent.putExtra("Album", objAlbum);
                intent.putExtra("Type", sType);
                startActivity(intent);
            }
        };
    }
}
