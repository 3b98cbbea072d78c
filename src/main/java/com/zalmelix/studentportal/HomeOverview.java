/*
 * Shows a scrolling list of overview entries in a fragment, backed by a JSON file cached on the
 * device. On first view it loads that file when one exists, or else fetches from the server, and a
 * swipe always forces a fetch. FetchOverviewTask posts the account id, saves the returned array to
 * the file and hands over to CacheLoadTask. CacheLoadTask merges the file into the list by id,
 * drops missing ids, reorders the list and may start a silent fetch. The adapter draws each entry
 * with an optional picture and file attachment, or a placeholder row when the list would be empty.
 * All tasks share one snackbar and the swipe flag.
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
import com.zalmelix.studentportal.classes.Overview;
import com.zalmelix.studentportal.classes.Student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeOverview extends Fragment {

    /**
     * Set once from getContext() in onCreateView; the tasks and the adapter all use this one
     * context.
     */
    public Context cActivity;
    public View vRoot;
    public Student objStudent;
    public LinearLayoutManager llManager;

    /**
     * The same list instance is handed to the adapter as its items, so sorting or reading it here
     * changes or reads exactly what the adapter shows.
     */
    public ArrayList<Overview> alOverview;
    public RecyclerView rvOverview;
    public OverviewAdapter objAdapter;

    public SwipeRefreshLayout srLayout;
    public Snackbar objSnackbar;
    public boolean bSwipeRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the view already built, so the list, listeners and load tasks are set
        // up once per fragment instance, not each time the view is recreated.
        if (vRoot != null) return vRoot;

        vRoot = inflater.inflate(R.layout.home_overview, container, false);

        // The fragment must be created with an arguments bundle holding a serialized Student under
        // "Student"; without a bundle this line throws.
        objStudent = (Student) getArguments().getSerializable("Student");
        cActivity = getContext();

        srLayout = vRoot.findViewById(R.id.srlOverview);
        srLayout.setColorSchemeColors(Color.parseColor("#bb0000"),
                Color.parseColor("#ff9900"),
                Color.parseColor("#00bb00"),
                Color.parseColor("#0000bb"));
        // This one snackbar is shared by every task below. Each task restyles it in its
        // constructor because the error paths change its colour.
        objSnackbar = Snackbar.make(srLayout, "Refreshing ...", Snackbar.LENGTH_LONG);
        srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The flag keeps the progress box hidden during a swipe. The fetch clears it and
                // stops the spinner.
                bSwipeRefresh = true;
                new FetchOverviewTask(true).execute();
            }
        });

        rvOverview = vRoot.findViewById(R.id.rvOverview);
        alOverview = new ArrayList<Overview>();
        objAdapter = new OverviewAdapter(cActivity, alOverview);
        rvOverview.setHasFixedSize(false);
        rvOverview.setAdapter(objAdapter);
        llManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        llManager.setStackFromEnd(true);
        // With reverseLayout, adapter position 0 is laid out at the bottom of the vertical list
        // and higher positions above it.
        llManager.setReverseLayout(true);
        llManager.scrollToPosition(0);
        rvOverview.setLayoutManager(llManager);

        //  Cached data older than two minutes is re-fetched after loading
        long lLastRefreshTimestamp = Common.getModifiedTime(cActivity, "overview.json");
        // A positive modified time is taken as a cached file; anything else means nothing is
        // cached, so a visible, non-silent fetch runs. Example: file written at time T, so once
        // the clock passes T + App.CACHE_TIME the cache is shown first and then refreshed
        // silently.
        if (lLastRefreshTimestamp > 0) {
            boolean bRefetchAfter = System.currentTimeMillis() > lLastRefreshTimestamp + App.CACHE_TIME;

            new CacheLoadTask(bRefetchAfter).execute();
        } else
            new FetchOverviewTask(false).execute();

        return vRoot;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (objSnackbar != null)
            objSnackbar.dismiss();
    }

    /**
     * Only the first load with no cached file runs non-silent; swipes and refreshes after a stale
     * cache pass true, so they never show the progress box.
     */
    public class FetchOverviewTask extends AsyncTask<Void, Void, String> {
        /**
         * Built when the task object is created, on the calling thread, even for silent runs that
         * never show it.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        public boolean silent = false;

        public FetchOverviewTask(boolean isForSilentExecution) {
            silent = isForSilentExecution;

            objSnackbar.getView().setBackgroundColor(cActivity.getResources().getColor(R.color.colorRed));
            TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (!bSwipeRefresh && !silent)
                progressBox.show();
        }

        @Override
        public String doInBackground(final Void... args) {
            ContentValues cv = new ContentValues();
            cv.put("AccountId", App.sAccountId);

            // Runs off the main thread and returns the raw reply text for onPostExecute to parse.
            return API.POST("weekly-overview.php", cv);
        }

        @Override
        public void onPostExecute(final String sJson) {
            try {
                JSONObject jo = new JSONObject(sJson);

                // Success needs Status "OK" in any case plus an "Overview" array, which is saved
                // as is and shown through CacheLoadTask(false), so a successful fetch never starts
                // another fetch. If the write returns false, the list stays unchanged and no
                // message appears.
                if (jo.getString("Status").equalsIgnoreCase("OK")) {
                    if (Common.writeFile(cActivity, "overview.json", jo.getJSONArray("Overview").toString()))
                        new CacheLoadTask(false).execute();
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

            //  Close Progress Box
            if (!silent)
                if (progressBox != null)
                    if (progressBox.isShowing())
                        progressBox.dismiss();
        }
    }

    /**
     * Reads the cached file off the main thread and merges it on the main thread. Ids not in the
     * file are removed by walking from the end so earlier indexes stay valid: list ids [5, 3, 9]
     * and file ids [5, 9] remove only index 1.
     */
    public class CacheLoadTask extends AsyncTask<Void, Void, String> {
        public boolean refetchAfter = false;

        public CacheLoadTask(boolean refetchOnPostExecute) {
            refetchAfter = refetchOnPostExecute;

            objSnackbar.getView().setBackgroundColor(cActivity.getResources().getColor(R.color.colorRed));
            TextView tvSnackbar = objSnackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(final Void... args) {
            return Common.readFile(cActivity, "overview.json");
        }

        @Override
        public void onPostExecute(final String sContents) {
            try {
                // Null or empty contents skip the merge entirely, leaving the list as it was
                // before the empty check below.
                if ((sContents != null) && !sContents.equalsIgnoreCase("")) {
                    JSONArray jaOverview = new JSONArray(sContents);
                    ArrayList<Integer> alIds = new ArrayList<>();

                    // Each entry needs Id, Title, Date, Notice, Picture and File; a missing key
                    // throws, and entries merged before it stay in the list.
                    for (int iCounter = 0; iCounter < jaOverview.length(); iCounter++) {
                        int iOverview = jaOverview.getJSONObject(iCounter).getInt("Id");
                        alIds.add(iOverview);
                        String sTitle = jaOverview.getJSONObject(iCounter).getString("Title");
                        String sDate = jaOverview.getJSONObject(iCounter).getString("Date");
                        String sNotice = jaOverview.getJSONObject(iCounter).getString("Notice");
                        String sPicture = jaOverview.getJSONObject(iCounter).getString("Picture");
                        String sFile = jaOverview.getJSONObject(iCounter).getString("File");

                        Overview objOverview = new Overview(iOverview, sTitle, sNotice, sDate, sPicture, sFile);
                        // Entries are matched by Id: a new Id is inserted at the top of the list,
                        // and a known one has its fields overwritten in place.
                        if (!objAdapter.exists(objOverview)) {
                            // An entry with iOverview 0 is treated as the empty-state placeholder;
                            // when it is the only item, it is removed before the first real entry
                            // goes in.
                            if ((objAdapter.getItemCount() == 1) && (alOverview.get(0).iOverview == 0))
                                objAdapter.remove(0);

                            objAdapter.add(objOverview);
                        } else
                        {
                            objAdapter.update(objOverview);
                        }

                    }
                    //  Dropping entries no longer in the file
                    for (int iCounter = alOverview.size() - 1; iCounter >= 0; iCounter--)
                        if (!alIds.contains(alOverview.get(iCounter).iOverview))
                            objAdapter.remove(iCounter);

                    //  Sorting the List
                    Collections.sort(alOverview);

                    // The sort uses Overview's own ordering and the reverse flips it; both act on
                    // the shared list directly.
                    Collections.reverse(alOverview);

                    // Scrolls to the last adapter position, which the reversed layout set in
                    // onCreateView places at the far end from position 0.
                    rvOverview.scrollToPosition(objAdapter.getItemCount() - 1);
                }
            } catch (final Exception ex) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            //  Check for Empty Results
            if (objAdapter.getItemCount() == 0)
                objAdapter.add(new Overview());

            // A swipe's spinner is also stopped once a cache load finishes.
            if (bSwipeRefresh) {
                srLayout.setRefreshing(false);

                bSwipeRefresh = false;
            }

            // refetchAfter is true only for a stale cache on first view, so this chain runs at
            // most once per load: the fetch it starts ends with CacheLoadTask(false).
            if (refetchAfter)
                new FetchOverviewTask(true).execute();
        }
    }

    /**
     * Positions serve as item ids, view types and click tags, so every lookup here goes through
     * the current index in items.
     */
    public class OverviewAdapter extends RecyclerView.Adapter<OverviewAdapter.ViewHolder> {
        public Context context;
        public List<Overview> items;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvTitle;
            public TextView tvDate;
            public TextView tvNotice;
            public LinearLayout llSeparator;
            public LinearLayout llAttachments;

            public ViewHolder(View v) {
                super(v);

                tvTitle = v.findViewById(R.id.tvTitle);
                tvDate = v.findViewById(R.id.tvDate);
                tvNotice = v.findViewById(R.id.tvNotice);
                llSeparator = v.findViewById(R.id.llSeparator);
                llAttachments = v.findViewById(R.id.llAttachments);
            }
        }

        public OverviewAdapter(Context context, List<Overview> items) {
            this.items = items;
            this.context = context;
        }

        @Override
        public OverviewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            int iLayoutResource = R.layout.home_overview_item;
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View vContent = inflater.inflate(iLayoutResource, viewGroup, false);

            // The layout is chosen from the fragment's list, not the view type: while the
            // placeholder is the only item, the empty layout replaces the item layout that was
            // already inflated.
            if ((alOverview.size() == 1) && (alOverview.get(0).iOverview == 0)) {
                iLayoutResource = R.layout.home_overview_empty;
                vContent = inflater.inflate(iLayoutResource, viewGroup, false);
            }

            return new OverviewAdapter.ViewHolder(vContent);
        }

        @Override
        public void onBindViewHolder(final OverviewAdapter.ViewHolder vh, final int iItemPosition) {
            final Overview objItem = items.get(iItemPosition);

            // Placeholder rows and holders without a title view get nothing bound.
            if ((objItem == null) || (objItem.iOverview == 0) || (vh == null) || (vh.tvTitle == null))
                return;

            vh.tvTitle.setText(objItem.sTitle);
            vh.tvNotice.setText(objItem.sNotice);
            vh.tvDate.setText(Common.getFormattedDate(objItem.sDate));

            if (objItem.sNotice.equalsIgnoreCase(""))
                vh.tvNotice.setVisibility(View.GONE);
            else
                vh.tvNotice.setVisibility(View.VISIBLE);

            // The separator is hidden only when there is no notice but there is a file: notice ""
            // and file "a.pdf" give GONE, while notice "" and file "" give VISIBLE.
            if ((objItem.sNotice.equalsIgnoreCase("")) && !objItem.sFile.equalsIgnoreCase(""))
                vh.llSeparator.setVisibility(View.GONE);
            else
                vh.llSeparator.setVisibility(View.VISIBLE);

            //  Setup Dynamic Attachments
            LinearLayout llAttachments = vh.llAttachments;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Clearing first matters because a holder rebound at the same position, as after
            // notifyItemChanged from update, would otherwise keep its old attachments and add new
            // ones.
            llAttachments.removeAllViews();
            // So are the text views' listeners, which only an entry with a picture or file sets.
            vh.tvTitle.setOnClickListener(null);
            vh.tvDate.setOnClickListener(null);
            vh.tvNotice.setOnClickListener(null);

            //  For Picture ...
            if (!objItem.sPicture.equalsIgnoreCase("")) {
                LinearLayout llView = (LinearLayout) inflater.inflate(R.layout.global_picture_single, null);
                llAttachments.addView(llView);

                //  Assign Appropriate Picture URL
                final ImageView ivPicture = llView.findViewById(R.id.ivPicture);
                // The signature ties the cached image to the URL string, thumbnail(0.2f) first
                // shows a version at a fifth of the size, and the placeholder mipmap shows until
                // loading ends.
                GlideApp.with(cActivity)
                        .load(objItem.sPicture)
                        .signature(new ObjectKey(objItem.sPicture))
                        .thumbnail(0.2f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivPicture);

                //  View Picture
                ivPicture.setContentDescription(String.valueOf(iItemPosition));
                // The row position is stored as text in the content description, and the click
                // listener parses it back to find the entry.
                ivPicture.setOnClickListener(pictureClickListener);
                vh.tvTitle.setContentDescription(String.valueOf(iItemPosition));
                vh.tvTitle.setOnClickListener(pictureClickListener);
                vh.tvDate.setContentDescription(String.valueOf(iItemPosition));
                vh.tvDate.setOnClickListener(pictureClickListener);
                vh.tvNotice.setContentDescription(String.valueOf(iItemPosition));
                vh.tvNotice.setOnClickListener(pictureClickListener);
            }

            //  For File ...
            if (!objItem.sFile.equalsIgnoreCase("")) {
                LinearLayout llView = (LinearLayout) inflater.inflate(R.layout.global_file_attachment, null);
                llAttachments.addView(llView);
                ((ImageView) llView.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);

                // The icon is the pdf mipmap for every file, whatever the URL.
                llView.findViewById(R.id.ivIcon).setContentDescription(String.valueOf(iItemPosition));
                llView.findViewById(R.id.ivIcon).setOnClickListener(fileClickListener);
                ((TextView) llView.findViewById(R.id.tvTitle)).setText(objItem.sTitle);
                llView.findViewById(R.id.tvTitle).setContentDescription(String.valueOf(iItemPosition));
                llView.findViewById(R.id.tvTitle).setOnClickListener(fileClickListener);

                vh.tvTitle.setContentDescription(String.valueOf(iItemPosition));
                vh.tvTitle.setOnClickListener(fileClickListener);
                vh.tvDate.setContentDescription(String.valueOf(iItemPosition));
                vh.tvDate.setOnClickListener(fileClickListener);
                vh.tvNotice.setContentDescription(String.valueOf(iItemPosition));
                vh.tvNotice.setOnClickListener(fileClickListener);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Ids and view types both equal the position, so each position gets its own view type, and
         * holders are never shared between positions. The placeholder has a type of its own, so
         * its holder never serves an entry.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public int getItemViewType(int position) { return (items.get(position).iOverview == 0) ? -1 : position; }

        /**
         * Linear scan by id, called once per file entry, so merging n entries into m items makes
         * up to n times m comparisons.
         */
        public boolean exists(Overview objOverview) {
            boolean bFound = false;

            for (int ix = 0; ix < items.size(); ix++)
                if (items.get(ix).iOverview == objOverview.iOverview)
                {
                    bFound = true;
                    break;
                }

            return bFound;
        }

        /**
         * Inserts at index 0, so entries added one after another end up in reverse order: adding A
         * then B gives [B, A].
         */
        public void add(Overview item) {
            items.add(0, item);
            notifyItemInserted(0);
        }

        public void add(int position, Overview item) {
            items.add(position, item);
            notifyItemInserted(position);
        }

        public void remove(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        public void remove(Overview item) {
            int position = items.indexOf(item);
            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Copies the new fields into the existing object, so it keeps its identity and position,
         * then refreshes that row.
         */
        public void update(Overview item) {
            int position = 0;

            for (int ix = 0; ix < items.size(); ix++)
                if (items.get(ix).iOverview == item.iOverview)
                {
                    items.get(ix).sTitle = item.sTitle;
                    items.get(ix).sDate = item.sDate;
                    items.get(ix).sNotice = item.sNotice;
                    items.get(ix).sPicture = item.sPicture;
                    items.get(ix).sFile = item.sFile;

                    position = ix;
                    break;
                }

            notifyItemChanged(position);
        }

        public View.OnClickListener pictureClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The description must be a number set during binding. Anything else makes
                // Integer.parseInt throw.
                int iPosition = Integer.parseInt(view.getContentDescription().toString());
                Overview objOverview = items.get(iPosition);

                // Opens PictureViewer with the entry's title and picture URL as extras.
                Intent objIntent = new Intent(getActivity(), PictureViewer.class);
                objIntent.putExtra("Title", objOverview.sTitle);
                objIntent.putExtra("Picture", objOverview.sPicture);
                startActivity(objIntent);
            }
        };

        public View.OnClickListener fileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same parsing rule as the picture listener; opens PdfViewer with the title and
                // the file URL under "URL".
                int iPosition = Integer.parseInt(view.getContentDescription().toString());
                Overview objOverview = items.get(iPosition);

                Intent objIntent = new Intent(getActivity(), PdfViewer.class);
                objIntent.putExtra("Title", objOverview.sTitle);
                objIntent.putExtra("URL", objOverview.sFile);
                startActivity(objIntent);
            }
        };
    }
}
