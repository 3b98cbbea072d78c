/*
 * Shows a feed of posts in a fragment's RecyclerView, backed by a JSON file cached on disk. When
 * the view is first created, it either loads the cached file (and refetches afterwards if the file
 * is stale) or fetches from the server at once; a swipe also starts a fetch. NewsfeedFetcher posts
 * the account id to the server, writes the returned Posts array to the cache file and then starts
 * a NewsfeedLoader. The loader parses that file and merges the posts by Id into the list it shares
 * with the adapter, drops posts that are gone, sorts the list and adds a placeholder when it is
 * empty. Both tasks share bSwipeRefresh to decide between the swipe spinner and a progress box,
 * and tapping a post opens the detail screen.
 */
package com.zalmelix.studentportal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.studentportal.classes.FbPost;
import com.zalmelix.studentportal.classes.Student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeNewsfeed extends Fragment {

    /**
     * Set by the swipe listener and cleared by whichever task finishes first; while it is true, a
     * fetch shows no progress box because the swipe spinner is already visible.
     */
    public boolean bSwipeRefresh = false;
    public Context cActivity;
    public View vRoot;
    public SwipeRefreshLayout srLayout;
    public RecyclerView rvActivities;
    public LinearLayoutManager llManager;
    /**
     * This same list object is handed to the adapter as its items, so the sort and index reads
     * here act on the list the adapter displays.
     */
    public ArrayList<FbPost> alActivities;
    public ActivitiesAdapter objAdapter;
    public Snackbar objSnackbar;
    public Student objStudent;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is built once per fragment instance and returned as-is afterwards, so
        // recreating the view does not reset the list or start another load.
        if (vRoot != null)
            return vRoot;

        vRoot = inflater.inflate(R.layout.home_newsfeed, container, false);

        // The arguments must carry a Serializable under "Student"; with no arguments bundle,
        // getArguments() returns null and this line throws.
        objStudent = (Student) getArguments().getSerializable("Student");

        cActivity = getContext();

        srLayout = vRoot.findViewById(R.id.srlActivities);
        srLayout.setColorSchemeColors(
                Color.parseColor("#bb0000"),
                Color.parseColor("#ff9900"),
                Color.parseColor("#00bb00"),
                Color.parseColor("#0000bb")
        );

        // One Snackbar is shared by every task for its error text, and each task constructor
        // restyles it, so no task may be created before this line.
        objSnackbar = Snackbar.make(srLayout, "Refreshing ...", Snackbar.LENGTH_LONG);

        srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                bSwipeRefresh = true;
                new NewsfeedFetcher(true).execute();
            }
        });

        rvActivities = vRoot.findViewById(R.id.rvActivities);

        alActivities= new ArrayList<>();
        objAdapter = new ActivitiesAdapter(cActivity, alActivities);

        rvActivities.setHasFixedSize(false);
        rvActivities.setAdapter(objAdapter);

        // With reverseLayout, index 0 is drawn at the bottom and the last index at the top; the
        // loader's scroll to the last index therefore shows the top of the feed.
        llManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        llManager.setStackFromEnd(true);
        llManager.setReverseLayout(true);
        llManager.scrollToPosition(0);

        rvActivities.setLayoutManager(llManager);

        // A positive time is taken to mean a cached feed file exists.
        long lModifiedTime = Common.getModifiedTime(cActivity, "newsfeed.json");
        if (lModifiedTime > 0) {

            // A cache older than App.CACHE_TIME (two minutes) is shown first and then
            // refetched; for example, a file written three minutes ago triggers a refetch.
            new NewsfeedLoader(System.currentTimeMillis() > (lModifiedTime + App.CACHE_TIME)).execute();
        } else {
            // With no cached file, fetch straight away, and show the progress box because
            // the fetch is not silent.
            new NewsfeedFetcher(false).execute();
        }

        return vRoot;
    }

    @Override
    public void onPause() {

        super.onPause();

        // Dismissed on pause so an error message does not linger after the user leaves the screen.
        if (objSnackbar != null) objSnackbar.dismiss();
    }

    /**
     * Runs the server request off the main thread; on success it saves the posts and hands off to
     * a loader, so the list is only ever filled from the file.
     */
    public class NewsfeedFetcher extends AsyncTask<Void, Void, String> {

        public boolean silent = false;
        /**
         * Built in the field initializer at construction, even for silent fetches, so cActivity
         * must already be set.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);

        public NewsfeedFetcher(boolean silent) {

            this.silent = silent;

            // Every new task paints the shared snackbar red with white text before any message is
            // shown.
            objSnackbar.getView().setBackgroundColor(cActivity.getResources().getColor(R.color.colorRed));
            ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));

        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();

            // The box appears only for a fetch that is neither silent nor swipe-driven, which is
            // the first load when no cache exists.
            if (!bSwipeRefresh && !silent) {
                progressBox.show();
            }
        }

        @Override
        public String doInBackground(Void... voids) {

            ContentValues cvParams = new ContentValues();
            cvParams.put("AccountId", App.sAccountId);

            // Sends the account id as the "AccountId" form field; the response text is parsed on
            // the main thread in onPostExecute.
            return API.POST("facebook.php", cvParams);
        }

        @Override
        public void onPostExecute(String sContent) {

            try {

                JSONObject objContent = new JSONObject(sContent);
                // The status is compared case-insensitively, so "ok" passes as well; any response
                // that is not a JSON object with a Status string ends up in the catch.
                if (objContent.getString("Status").equalsIgnoreCase("OK")) {

                    //Save the newsfeed from the server to the disk.
                    if (Common.writeFile(cActivity, "newsfeed.json", objContent.getJSONArray("Posts").toString())) {
                        // The loader is told not to refetch because this data has just come from
                        // the server; passing true would loop fetch, load, fetch.
                        new NewsfeedLoader(false).execute();
                    }
                } else {

                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.show();
                }
            } catch (Exception ex) {

                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // The fetch stops a swipe's spinner itself, as a failed one loads nothing after it.
            srLayout.setRefreshing(false);
            bSwipeRefresh = false;

            // The isShowing check keeps a swipe-driven fetch, whose box was never shown, from
            // dismissing it.
            if (!silent) {
                if (progressBox != null && progressBox.isShowing()) progressBox.dismiss();
            }
        }
    }

    /**
     * Reads the cached file on a background thread and merges it into the list; with refetch set,
     * it chains a silent fetch so the cached feed appears first and is refreshed afterwards.
     */
    public class NewsfeedLoader extends AsyncTask<Void, Void, String> {

        public boolean refetch = false;
        public NewsfeedLoader(boolean refetch) {

            this.refetch = refetch;

            objSnackbar.getView().setBackgroundColor(cActivity.getResources().getColor(R.color.colorRed));
            ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Void... voids) {

            return Common.readFile(cActivity, "newsfeed.json");
        }

        @Override
        public void onPostExecute(String sContent) {

            try {

                // An empty or missing file leaves the list untouched, apart from the placeholder
                // added below.
                if ((sContent != null) && !sContent.equalsIgnoreCase("")) {

                    // The file holds the bare Posts array that the fetcher wrote, not the whole
                    // response object.
                    JSONArray objPosts = new JSONArray(sContent);
                    ArrayList<String> alIds = new ArrayList<>();
                    for (int i = 0; i < objPosts.length(); i++) {

                        // getInt and getString throw on a missing key, which stops the loop at
                        // that post; posts already merged stay, but the removal pass and the sort
                        // are skipped.
                        FbPost objPost = new FbPost(
                                objPosts.getJSONObject(i).getInt("Index"), objPosts.getJSONObject(i).getString("Id"), objPosts.getJSONObject(i).getString("Title"),
                                objPosts.getJSONObject(i).getString("Details"), objPosts.getJSONObject(i).getString("DateTime"),
                                objPosts.getJSONObject(i).getString("Picture"), objPosts.getJSONObject(i).getString("Picture"),
                                objPosts.getJSONObject(i).getString("Attachments")
                        );

                        // Every Id in the file is recorded so the pass below can tell which listed
                        // posts are gone.
                        alIds.add(objPost.sId);
                        // Posts are matched by Id: a known one is updated in place, a new one added.
                        if (!objAdapter.exists(objPost)) {

                            // The lone entry with an empty Id is the placeholder, so it is removed
                            // before the first real post goes in.
                            if (objAdapter.getItemCount() == 1 && alActivities.get(0).sId.equalsIgnoreCase("")) {
                                objAdapter.remove(0);
                            }

                            objAdapter.add(objPost);
                        } else {

                            objAdapter.update(objPost);
                        }
                    }

                    // Posts no longer in the file are dropped.
                    for (int i = alActivities.size() - 1; i >= 0; i--) {
                        // The loop runs backwards so a removal does not shift the indices still to
                        // visit; removing index 1 of three moves index 2 down to 1, which a
                        // forward loop would skip.
                        if (!alIds.contains(alActivities.get(i).sId)) objAdapter.remove(i);
                    }

                    // The order comes from FbPost's own comparison.
                    Collections.sort(alActivities);
                    // The last index is the one the reversed layout draws at the top.
                    rvActivities.scrollToPosition(objAdapter.getItemCount() - 1);
                }
            } catch (Exception ex) {

                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Whether the merge succeeded or failed, an empty list gets a default FbPost so the
            // adapter has the single entry it treats as the empty-state placeholder.
            if (objAdapter.getItemCount() == 0) {
                objAdapter.add(new FbPost());
            }

            // Stops the spinner for a swipe still pending when this loader finishes.
            if (bSwipeRefresh) {
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }

            // The chained fetch is silent, so the cached posts stay on screen with no progress
            // box.
            if (refetch) {
                new NewsfeedFetcher(true).execute();
            }
        }
    }

    /**
     * Binds FbPost entries to rows; all changes go through add, remove and update so that each
     * change notifies the RecyclerView.
     */
    public class ActivitiesAdapter extends RecyclerView.Adapter<ActivitiesAdapter.ViewHolder> {

        public List<FbPost> items;
        public Context context;

        public ActivitiesAdapter(Context context, List<FbPost> items) {
            this.items= items;
            this.context= context;
        }

        @Override
        public ActivitiesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View vContent;
            LayoutInflater liInflater = LayoutInflater.from(parent.getContext());

            // A lone entry with an empty Id is the empty-list placeholder, so it gets the empty
            // layout; every other holder gets the item layout.
            if (alActivities.size() == 1 && alActivities.get(0).sId.equalsIgnoreCase("")) {
                vContent = liInflater.inflate(R.layout.home_newsfeed_empty, parent, false);
            } else {
                vContent = liInflater.inflate(R.layout.home_newsfeed_item, parent, false);
            }
            return new ViewHolder(vContent);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {

            FbPost objItem = items.get(position);

            // Skips the placeholder and any holder whose layout has no tvTitle, such as one
            // inflated from the empty layout.
            if ((objItem != null) && !objItem.sId.equalsIgnoreCase("") && (viewHolder != null) && (viewHolder.tvTitle != null)) {

                viewHolder.tvTitle.setText(objItem.sTitle);

                viewHolder.tvDetails.setText(objItem.sDetails);
                viewHolder.tvDateTime.setText(Common.getFormattedDate(objItem.sDateTime));

                // The bound position is stored as the content description so the single shared
                // click listener can find the item again.
                viewHolder.tvTitle.setContentDescription(String.valueOf(position));
                viewHolder.tvTitle.setOnClickListener(onItemClickListener);

                viewHolder.tvDateTime.setContentDescription(String.valueOf(position));
                viewHolder.tvDateTime.setOnClickListener(onItemClickListener);

                viewHolder.tvDetails.setContentDescription(String.valueOf(position));
                viewHolder.tvDetails.setOnClickListener(onItemClickListener);

                try {

                    LinearLayout llAttachments = viewHolder.llAttachments;
                    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Clears pictures from an earlier bind; without this, rebinding a holder would
                    // stack a further picture on each pass.
                    llAttachments.removeAllViews();

                    if (!objItem.sPicture.equalsIgnoreCase("")) {

                        LinearLayout llPicture = (LinearLayout) layoutInflater.inflate(R.layout.global_picture_single, null);
                        llAttachments.addView(llPicture);

                        ImageView ivPicture = llPicture.findViewById(R.id.ivPicture);
                        // The URL serves as the cache signature; a 20% thumbnail and the
                        // placeholder mipmap show while the full image loads.
                        GlideApp.with(cActivity).load(objItem.sPicture).signature(new ObjectKey(objItem.sPicture))
                                .thumbnail(0.2f).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into(ivPicture);

                        ivPicture.setContentDescription(String.valueOf(position));
                        ivPicture.setOnClickListener(onItemClickListener);
                    }
                } catch (Exception e) {
                    //The picture is optional; a failure here leaves the item without it.
                }
            }
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the position, so it changes whenever items shift.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a holder is never recycled into another
            // position, and the placeholder has a type of its own, so its holder never serves a
            // post; onCreateViewHolder can pick its layout from the list state instead of from
            // viewType.
            return items.get(position).sId.equalsIgnoreCase("") ? -1 : position;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void add(FbPost objItem) {
            // New posts go in at index 0, which the reversed layout draws at the bottom; the
            // loader's later sort sets the final order.
            items.add(0, objItem);
            notifyItemInserted(0);
        }

        public void add(int iPosition, FbPost objItem) {
            items.add(iPosition, objItem);
            notifyItemInserted(iPosition);
        }

        public void remove(int iIndex) {
            items.remove(iIndex);
            notifyItemRemoved(iIndex);
        }

        public void remove(FbPost objItem) {
            int iPosition = items.indexOf(objItem);
            items.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        /**
         * Matches Ids case-insensitively and stops at the first hit.
         */
        public boolean exists(FbPost objPost) {

            boolean bFound = false;

            for (int iIndex = 0; iIndex < items.size(); iIndex++) {

                if (items.get(iIndex).sId.equalsIgnoreCase(objPost.sId)) {

                    bFound = true;
                    break;
                }
            }

            return bFound;
        }

        /**
         * Copies the new values into the object already in the list instead of replacing it, then
         * notifies the index it changed.
         */
        public void update(FbPost objPost) {

            int iChanged = 0;
            for (int iIndex = 0; iIndex < items.size(); iIndex++) {

                if (items.get(iIndex).sId.equalsIgnoreCase(objPost.sId)) {

                    items.get(iIndex).iIndex = objPost.iIndex;
                    items.get(iIndex).sTitle = objPost.sTitle;
                    items.get(iIndex).sDateTime = objPost.sDateTime;
                    items.get(iIndex).sDetails = objPost.sDetails;
                    items.get(iIndex).sThumbnail = objPost.sThumbnail;

                    items.get(iIndex).sPicture = objPost.sPicture;
                    items.get(iIndex).sAttachments = objPost.sAttachments;
                    iChanged = iIndex;
                    break;
                }
            }

            notifyItemChanged(iChanged);
        }

        public View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The content description holds the position written in onBindViewHolder; parseInt
                // throws if it is not a number.
                int iIndex = Integer.parseInt(view.getContentDescription().toString());
                FbPost objItem = items.get(iIndex);

                Intent intent = new Intent(getActivity(), HomeNewsfeedDetail.class);
                // The detail screen reads this back with getSerializableExtra, so FbPost must be
                // Serializable.
                intent.putExtra("FbPost", objItem);
                startActivity(intent);
            }
        };

        /**
         * findViewById returns null for any id the inflated layout lacks, so these fields can be
         * null, which onBindViewHolder checks for tvTitle.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView tvTitle;
            public TextView tvDetails;
            public TextView tvDateTime;
            public LinearLayout llAttachments;

            public ViewHolder(View vContent) {

                super(vContent);

                tvTitle = vContent.findViewById(R.id.tvTitle);
                tvDateTime = vContent.findViewById(R.id.tvDateTime);
                tvDetails = vContent.findViewById(R.id.tvDetails);
                llAttachments = vContent.findViewById(R.id.llAttachments);
            }
        }
    }
}
