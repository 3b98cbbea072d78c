/*
 * Shows a list of home work items in a swipe-to-refresh RecyclerView. The list is filled from a
 * saved homework.json file and refreshed from the server. onCreateView builds the views once, then
 * starts LoadCachedHomeworkTask when the file has a modification time, or FetchHomeworkTask when
 * it has none. The fetch posts the account id, writes the returned Homework array to the file and
 * then runs the loader, so the screen is filled only from the file. The loader merges items by id
 * into alHomeworks, a list the adapter also holds, drops items the file no longer has, sorts them,
 * and adds a placeholder to an empty list. Both tasks share the Snackbar and the bSwipeRefresh
 * flag.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.studentportal.classes.Homework;
import com.zalmelix.studentportal.classes.Student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeHomework extends Fragment
{

    /******************** **********************/
    /********************** Views ***********************/
    /******************** **********************/

    public View                         vRoot;


    /******************** **********************/
    /********************** Defaults ***********************/
    /******************** **********************/

    public Context                      cActivity;
    /**
     * The same list object is handed to the adapter, so the loader's sort, reverse and direct
     * reads on alHomeworks act on exactly what the adapter displays.
     */
    public ArrayList<Homework>          alHomeworks;

    public SwipeRefreshLayout           srLayout;
    /**
     * Set by a swipe and cleared when a fetch or load ends; while it is set, a fetch shows no
     * progress box.
     */
    public boolean                      bSwipeRefresh = false;
    public HomeworkAdapter              objAdapter;
    /**
     * Created once per view and shared by both tasks, so any error from either task reuses this
     * one bar.
     */
    public Snackbar                     objSnackbar;

    public RecyclerView                 rvHomework;


    /**
     * Class constructor

     */
    public HomeHomework()
    {

    }


    @Override
    public void onCreate (@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Fragments caching
        if (vRoot != null) {
            // Returning the kept view skips all the set-up below, so no new list, adapter or task
            // is made and the list keeps its items.
            return vRoot;
        }
        vRoot = inflater.inflate (R.layout.home_homework, container, false);

        // Get context and context-based activity
        cActivity = getContext ();

        //Retrieve arguments
        Student objStudent = (Student) getArguments().getSerializable("Student");

        // Bind to the views
        // Views

        srLayout = vRoot.findViewById (R.id.srlHomework);
        srLayout.setColorSchemeColors (Color.parseColor("#bb0000"), Color.parseColor("#ff9900"), Color.parseColor("#00bb00"), Color.parseColor("#0000bb"));
        objSnackbar = Snackbar.make(srLayout, "Refreshing ...", Snackbar.LENGTH_LONG);
        srLayout.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh ()
            {
                bSwipeRefresh = true;
                // Silent, because the swipe spinner already shows progress. The fetch clears
                // bSwipeRefresh when it ends.
                new FetchHomeworkTask(true).execute ();
            }
        });

        // RecyclerView set-up
        rvHomework = vRoot.findViewById (R.id.rvHomework);
        alHomeworks = new ArrayList<>();
        objAdapter = new HomeworkAdapter(cActivity, alHomeworks);
        rvHomework.setHasFixedSize(false);
        rvHomework.setAdapter(objAdapter);

        // RecyclerView layout manager
        LinearLayoutManager objLayoutManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        // Reverse layout draws positions from the bottom upward, so position 0 is the lowest item
        // and the last position is the topmost.
        objLayoutManager.setStackFromEnd(true);
        objLayoutManager.setReverseLayout(true);
        objLayoutManager.scrollToPosition(0);
        rvHomework.setLayoutManager(objLayoutManager);

        // Read and display cached home work, or fetch data online (if no file exists)
        long lDate = Common.getModifiedTime(cActivity, "homework.json");
        // A time of 0 or less is taken as no saved file, so the first open goes straight to the
        // server with the progress box shown.
        if (lDate > 0)
        {
            // Refresh online as well, if the last modification is more than 2 minutes ago
            boolean bRefresh = System.currentTimeMillis() > lDate + App.CACHE_TIME;
            // For example, with a cache time of two minutes, a file written five minutes ago gives
            // true: the saved items show at once and a silent fetch follows. A file written one
            // minute ago shows with no fetch.
            new LoadCachedHomeworkTask(bRefresh).execute ();
        }
        else
        {
            new FetchHomeworkTask(false).execute ();
        }

        return vRoot;
    }


    @Override
    public void onPause ()
    {
        super.onPause ();
        // An error bar still showing is dismissed when leaving the fragment.
        if (objSnackbar != null)
        {
            objSnackbar.dismiss ();
        }
    }


    /**
     * RecyclerView homework adapter, to display/update list of homework
     */
    public class HomeworkAdapter extends RecyclerView.Adapter<HomeworkAdapter.ViewHolder>
    {
        public List<Homework>       homeworks;
        public Context              context;

        public HomeworkAdapter (Context context, List < Homework > homeworks)
        {
            this.homeworks = homeworks;
            this.context = context;
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView             tvTitle;
            public TextView             tvDate;
            public TextView             tvDescription;
            public LinearLayout         llSeparator;
            public LinearLayout         llAttachments;

            public ViewHolder (View itemView)
            {
                super(itemView);

                tvTitle = itemView.findViewById (R.id.tvTitle);
                tvDate = itemView.findViewById (R.id.tvDate);
                tvDescription = itemView.findViewById (R.id.tvDescription);

                llSeparator = itemView.findViewById (R.id.llSeparator);
                llAttachments = itemView.findViewById (R.id.llAttachments);
            }
        }

        @Override
        public HomeworkAdapter.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
        {
            // Layout inflater
            LayoutInflater layoutInflater = LayoutInflater.from (parent.getContext());

            View view = layoutInflater.inflate (R.layout.home_homework_item, parent, false);
            // The empty layout is chosen only when the whole list is a single placeholder, judged
            // by alHomeworks at the moment the holder is made. Because getItemViewType gives the
            // placeholder type -1, that holder is not reused for a real home work.
            if (alHomeworks.size() == 1 && alHomeworks.get(0).iHomework == 0)
            {
                view = layoutInflater.inflate (R.layout.home_homework_empty, parent, false);
            }

            return new ViewHolder (view);
        }

        @Override
        public void onBindViewHolder (@NonNull ViewHolder holder, int position)
        {
            // Retrieve specific homework object, from a pre-defined list of homework objects
            Homework homework = homeworks.get (position);

            // Validate homework single row item
            if (homework != null && homework.iHomework != 0 && holder != null && holder.tvTitle != null)
            {
                holder.tvTitle.setText (homework.sTitle);
                holder.tvDate.setText (Common.getFormattedDate (homework.sDate));

                holder.tvDescription.setText (homework.sNotice);
                holder.tvDescription.setVisibility ( (homework.sNotice.equalsIgnoreCase("")) ? View.GONE : View.VISIBLE );

                // The separator hides only for an item with no notice but with a file. An empty
                // notice with a file gives GONE, while a notice without a file, or neither, gives
                // VISIBLE.
                holder.llSeparator.setVisibility ( (homework.sNotice.equalsIgnoreCase("") && ( ! homework.sFile.equalsIgnoreCase("")) ) ? View.GONE : View.VISIBLE );


                // Attachments
                LinearLayout llAttachments = holder.llAttachments;
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Clear all existing views, and the text views' listeners, which only a home work
                // with a picture or file sets
                llAttachments.removeAllViews();
                holder.tvTitle.setOnClickListener (null);
                holder.tvDate.setOnClickListener (null);
                holder.tvDescription.setOnClickListener (null);

                // Picture attachment
                if ( ! homework.sPicture.equalsIgnoreCase(""))
                {
                    LinearLayout llItem = (LinearLayout)inflater.inflate(R.layout.global_picture_single, null);
                    llAttachments.addView (llItem);

                    ImageView ivPicture = llItem.findViewById (R.id.ivPicture);
                    // Keying the cache signature on the picture URL makes a changed URL load anew,
                    // while the same URL reuses the cached image. A thumbnail at 20 percent of the
                    // size shows first.
                    GlideApp.with(HomeHomework.this.cActivity).load (homework.sPicture)
                            .signature (new ObjectKey (homework.sPicture))
                            .thumbnail (0.2f)
                            .placeholder (R.mipmap.placeholder)
                            .transition (DrawableTransitionOptions.withCrossFade())
                            .into (ivPicture);

                    // The position is stored as text in the content description, and the click
                    // listeners parse it back to find the home work.
                    ivPicture.setContentDescription (String.valueOf(position));
                    ivPicture.setOnClickListener (pictureClickListener);

                    // Repeat actions for parent views as well
                    holder.tvTitle.setContentDescription (String.valueOf(position));
                    // Tapping the title, date or description then opens the picture as well.
                    holder.tvTitle.setOnClickListener (pictureClickListener);

                    holder.tvDate.setContentDescription (String.valueOf(position));
                    holder.tvDate.setOnClickListener (pictureClickListener);

                    holder.tvDescription.setContentDescription (String.valueOf(position));
                    holder.tvDescription.setOnClickListener (pictureClickListener);
                }

                // PDF file attachment
                if ( ! homework.sFile.equalsIgnoreCase(""))
                {
                    LinearLayout llAttachment = (LinearLayout)inflater.inflate (R.layout.global_file_attachment, null);
                    llAttachments.addView (llAttachment);

                    ((ImageView) llAttachment.findViewById (R.id.ivIcon)).setImageResource (R.mipmap.pdf);
                    llAttachment.findViewById (R.id.ivIcon).setContentDescription (String.valueOf(position));
                    llAttachment.findViewById (R.id.ivIcon).setOnClickListener (fileClickListener);
                    ((TextView) llAttachment.findViewById (R.id.tvTitle)).setText (homework.sTitle);
                    llAttachment.findViewById (R.id.tvTitle).setContentDescription (String.valueOf(position));
                    llAttachment.findViewById (R.id.tvTitle).setOnClickListener (fileClickListener);

                    // Repeat actions for parent views as well
                    holder.tvTitle.setContentDescription (String.valueOf(position));
                    // These are set after the picture branch and replace its listeners. With both
                    // a picture and a file, the text views open the PDF, and only the image itself
                    // opens the picture.
                    holder.tvTitle.setOnClickListener (fileClickListener);

                    holder.tvDate.setContentDescription (String.valueOf(position));
                    holder.tvDate.setOnClickListener (fileClickListener);

                    holder.tvDescription.setContentDescription (String.valueOf(position));
                    holder.tvDescription.setOnClickListener (fileClickListener);
                }
            }
        }

        /**
         * One listener serves every row, since the clicked view carries its own index.
         */
        public View.OnClickListener pictureClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                // Get index of the item clicked
                int iPosition = Integer.parseInt (view.getContentDescription().toString());

                // Fetch relevant homework
                Homework homework = homeworks.get (iPosition);

                // Launch picture viewer
                Intent intent = new Intent (HomeHomework.this.getActivity(), PictureViewer.class);
                intent.putExtra ("Title", homework.sTitle);
                intent.putExtra ("Picture", homework.sPicture);
                HomeHomework.this.startActivity (intent);
            }
        };

        public View.OnClickListener fileClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                // Get index of the item clicked
                int iPosition = Integer.parseInt (view.getContentDescription().toString());

                // Fetch relevant homework
                Homework homework = homeworks.get (iPosition);

                // Launch PDF viewer
                Intent intent = new Intent (HomeHomework.this.getActivity(), PdfViewer.class);
                intent.putExtra ("Title", homework.sTitle);
                intent.putExtra ("URL", homework.sFile);
                HomeHomework.this.startActivity (intent);
            }
        };

        @Override
        public int getItemCount ()
        {
            return homeworks.size();
        }

        public void add (Homework objHomework)
        {
            // Always inserts at index 0, so with the reverse layout each new item appears at the
            // bottom until the loader sorts the list.
            homeworks.add (0, objHomework);
            notifyItemInserted (0);
        }

        public void add (int iPosition, Homework objHomework)
        {
            homeworks.add (iPosition, objHomework);
            notifyItemInserted (iPosition);
        }

        public void remove (int iPosition)
        {
            homeworks.remove (iPosition);
            notifyItemRemoved (iPosition);
        }

        public void remove (Homework objHomework)
        {
            int iPosition = homeworks.indexOf (objHomework);
            homeworks.remove (iPosition);
            notifyItemRemoved (iPosition);
        }

        public void update (Homework source)
        {
            // If no id matches, no field is copied and position 0 is still notified.
            int iPosition = 0;
            for (int idx = 0; idx < homeworks.size(); idx++)
            {
                // Matching is by id only: the existing object is kept and its fields are
                // overwritten, so it keeps its place in the list.
                if (homeworks.get (idx).iHomework == source.iHomework)
                {
                    iPosition = idx;

                    homeworks.get (idx).sTitle = source.sTitle;
                    homeworks.get (idx).sDate = source.sDate;
                    homeworks.get (idx).sNotice = source.sNotice;
                    homeworks.get (idx).sDescription = source.sDescription;
                    homeworks.get (idx).sPicture = source.sPicture;
                    homeworks.get (idx).sFile = source.sFile;
                    break;
                }
            }
            notifyItemChanged (iPosition);
        }

        public boolean exists (Homework objHomework)
        {
            boolean bFound = false;

            for (int idx = 0; idx < homeworks.size(); idx++)
            {
                // A linear scan by id, so the loader's check for each file entry costs one pass
                // over the list.
                if (homeworks.get (idx).iHomework == objHomework.iHomework)
                {
                    bFound = true;
                    break;
                }
            }
            return bFound;
        }

        @Override
        public long getItemId (int position) {
            // Ids here are just positions, so an item's id changes when items are inserted before
            // it.
            return position;
        }

        /**
         * Each position gets its own view type, so onCreateViewHolder runs once per position and
         * can choose its layout from the list's state at that moment, and holders are not shared
         * between positions. The placeholder has a type of its own, so its holder never serves a
         * home work.
         */
        @Override
        public int getItemViewType (int position) {
            // For example, items with ids 7 and 9 at positions 0 and 1 get types 0 and 1, while a
            // placeholder gets -1.
            return (homeworks.get(position).iHomework == 0) ? -1 : position;
        }
    }


    /**
     * Fetches all home works from the server
     */
    public class FetchHomeworkTask extends AsyncTask<Void, Void, String>
    {
        /**
         * When true, no progress box shows; swipes and follow-ups after a cached load pass true.
         */
        public boolean          silent;
        /**
         * Built when the task is constructed, so cActivity must already be set, which onCreateView
         * does before it creates any task.
         */
        public ProgressBox      progressBox = ProgressBox.setup (cActivity);

        public FetchHomeworkTask (boolean silent)
        {
            this.silent = silent;
            // Restyling the shared bar here means a later error shows red with white text,
            // whichever task raises it.
            objSnackbar.getView().setBackgroundColor (cActivity.getResources().getColor(R.color.colorRed));
            TextView tvText = objSnackbar.getView().findViewById (R.id.snackbar_text);
            tvText.setTextColor (Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute ()
        {
            super.onPreExecute ();
            // A swipe already spins its own indicator, so the box shows only for a fetch that is
            // neither silent nor a swipe, which is the first load without a saved file.
            if ( ! bSwipeRefresh && ! silent)
            {
                progressBox.show();
            }
        }

        @Override
        public String doInBackground (Void... voids)
        {
            // Preparing post parameters
            ContentValues dataToSend = new ContentValues();
            // The server is asked only by account id; the reply comes back as a string and is
            // parsed on the main thread in onPostExecute.
            dataToSend.put ("AccountId", App.sAccountId);

            // Perform POST call
            return API.POST ("homework.php", dataToSend);
        }

        @Override
        public void onPostExecute (String response)
        {
            // Handle results
            try
            {
                // A null or non-JSON response, or a missing Status or Homework key, throws and
                // lands in the catch below, which shows the same error as a status other than OK.
                JSONObject object = new JSONObject (response);
                if (object.getString ("Status").equalsIgnoreCase ("OK"))
                {
                    // Write response to file
                    String sHomework = object.getJSONArray ("Homework").toString();
                    // The array is stored as text, and the screen is refreshed only by reading the
                    // saved file, so if the write fails nothing from this response is shown.
                    boolean bSaved = Common.writeFile (cActivity, "homework.json", sHomework);

                    // If file was saved successfully, then display data from it anyway!
                    if (bSaved)
                    {
                        // Passing false ends the chain, because this load does not start another
                        // fetch.
                        new LoadCachedHomeworkTask (false).execute();
                    }
                }
                else
                {
                    objSnackbar.setText ("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor (Color.parseColor("#cc0000"));
                    objSnackbar.show();
                }
            }
            catch (Exception ex)
            {
                // Problem with JSON response!
                objSnackbar.setText ("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor (Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // The fetch stops a swipe's spinner itself, as a failed one loads nothing after it
            srLayout.setRefreshing (false);
            bSwipeRefresh = false;

            // Dismiss
            if ( ! silent && progressBox != null && progressBox.isShowing() )
            {
                progressBox.dismiss();
            }
        }
    }


    /**
     * Loads saved home works file, and displays it on the home page

     */
    public class LoadCachedHomeworkTask extends AsyncTask<Void, Void, String>
    {
        public boolean          refreshAfterLoad;

        public LoadCachedHomeworkTask (boolean refreshAfterLoad)
        {
            this.refreshAfterLoad = refreshAfterLoad;
            objSnackbar.getView().setBackgroundColor (cActivity.getResources().getColor(R.color.colorRed));
            TextView tvText = objSnackbar.getView().findViewById (R.id.snackbar_text);
            tvText.setTextColor (Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute ()
        {
            super.onPreExecute ();
        }

        @Override
        public String doInBackground (Void... voids)
        {
            // Runs on a worker thread; parsing and list changes wait for onPostExecute on the main
            // thread.
            return Common.readFile (cActivity, "homework.json");
        }

        @Override
        public void onPostExecute (String response)
        {
            try
            {
                // Null or empty file content skips the merge, leaving the current items and adding
                // only a placeholder if the list is empty.
                if (response != null && ! response.equalsIgnoreCase (""))
                {
                    // JSON response
                    // May contain garbage, so validate it
                    JSONArray arrHomework = new JSONArray (response);
                    // Ids seen in the file, used after the loop to drop items the file no longer
                    // lists.
                    ArrayList<Integer> alIds = new ArrayList<>();

                    for (int i = 0; i < arrHomework.length(); i++)
                    {
                        // Each getter throws when its key is missing, so one bad entry ends the
                        // loop with earlier entries already merged, and the error bar shows.
                        int iHomework = arrHomework.getJSONObject (i).getInt ("Id");
                        alIds.add (iHomework);
                        String sTitle = arrHomework.getJSONObject (i).getString ("Title");
                        String sDate = arrHomework.getJSONObject (i).getString ("Date");
                        String sNotice = arrHomework.getJSONObject (i).getString ("Notice");
                        String sDescription = arrHomework.getJSONObject (i).getString ("Description");
                        String sPicture = arrHomework.getJSONObject (i).getString ("Picture");
                        String sFile = arrHomework.getJSONObject (i).getString ("File");

                        Homework objHomework = new Homework(iHomework, sTitle, sDate, sNotice, sDescription, sPicture, sFile);

                        // Push home work to recycler view, or update if it exists
                        if ( ! objAdapter.exists (objHomework))
                        {
                            // In case there are no home works available,
                            // then clear first and then add to the top of the list
                            if (objAdapter.getItemCount() == 1 && alHomeworks.get(0).iHomework == 0)
                            {
                                // The placeholder must go before the first real item, or the list
                                // would hold both and the placeholder row would stay on screen.
                                objAdapter.remove (0);
                            }

                            // New items enter at index 0; their final order comes from the sort
                            // below.
                            objAdapter.add (objHomework);
                        }
                        else
                        {
                            objAdapter.update (objHomework);
                        }
                    }

                    // Drop home works no longer in the file
                    for (int i = alHomeworks.size() - 1; i >= 0; i--)
                        if ( ! alIds.contains (alHomeworks.get(i).iHomework))
                            objAdapter.remove (i);

                    // Sort, then reverse the order
                    Collections.sort (alHomeworks);
                    // The order comes from Homework's own comparison, then the reverse flips it;
                    // with the reverse layout, this decides which end of the screen each item
                    // lands on.
                    Collections.reverse (alHomeworks);

                    // Scroll to the last position
                    rvHomework.scrollToPosition (objAdapter.getItemCount() - 1);
                }
            }
            catch (Exception ex) {
                objSnackbar.setText ("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor (Color.parseColor("#cc0000"));
                objSnackbar.show();
            }


            // Place a blank homework
            if (objAdapter.getItemCount() == 0)
            {
                objAdapter.add (new Homework());
            }


            // Stop refresh, if refreshing
            if (bSwipeRefresh)
            {
                srLayout.setRefreshing (false);
                bSwipeRefresh = false;
            }


            // Refreshes after loading saved home works
            if (refreshAfterLoad)
            {
                // Reached only for a stale cache at start-up; the silent fetch it starts runs its
                // own load with false, so the chain stops there.
                new FetchHomeworkTask(true).execute();
            }
        }
    }


}
